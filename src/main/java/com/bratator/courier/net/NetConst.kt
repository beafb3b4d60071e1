package com.bratator.courier.net

/**
 * Server addresses and keys. The addresses are settings (system properties) read on each use, so a
 * run or a test can point them at another server; each defaults to the address given here.
 */
object NetConst {

    private const val BASE_URL = "http://api.courier.example/app/"

    private const val IXVORO_BASE_URL = "http://api.courier.example/ixvoro/"

    /** Retrofit base URL of the app's API; ends with "/". */
    val baseUrl: String
        get() = System.getProperty("courier.baseUrl", BASE_URL)

    private val ixvoroBaseUrl: String
        get() = System.getProperty("ixvoro.baseUrl", IXVORO_BASE_URL)

    /** App update check (AppUpdate.setApiUrl). */
    val updateUrl: String
        get() = ixvoroBaseUrl + "api/app/update"

    /** Slide captcha service; must end with "/" (the captcha client appends "api/captcha/..."). */
    val captchaUrl: String
        get() = ixvoroBaseUrl

    const val verifyAppKey = "YOUR_VERIFY_APP_KEY"
}
