/*
 * Handles phone-and-password sign-in and locks the login button for five minutes after three
 * failed attempts. onStartLogin checks the input and shows the agreement dialog on the first
 * login. onLoginRequest then passes the request, with the password encrypted, to the presenter,
 * which answers through loginSuccess, loginFail or onFail. The fail count, lock start time, phone,
 * password and first-login flag go through Preference, so onResume recomputes the remaining lock
 * from the stored start time. A Handler ticks countDownTime down once a second and restores the
 * button when it reaches zero.
 */
package com.bratator.courier.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.bratator.courier.R
import com.bratator.courier.bean.request.LoginRequest
import com.bratator.courier.bean.response.LoginResponse
import com.bratator.courier.common.ActivityManager
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.main.MainActivity
import com.bratator.courier.ui.register.RegisterActivity
import com.bratator.courier.ui.update.AppUpdateView
import com.bratator.courier.util.checkMobile
import com.bratator.courier.util.checkPassword
import com.bratator.courier.util.getUser
import com.bratator.courier.util.logI
import com.bratator.courier.util.passwordEncryption
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.util.toWebActivity
import com.bratator.courier.widget.UserAgreeDialog
import com.hyb.library.PreventKeyboardBlockUtil
import kotlinx.android.synthetic.main.activity_login.*

/**
 * @des 登录界面
 */
class LoginActivity : BaseActivity(), LoginContract.View, View.OnFocusChangeListener {

    // Seconds left in the current lock; 0 or below lets login through even when the fail count is
    // 3 or more.
    private var countDownTime = 0

    // Whether the password is shown as plain text; the eye icon toggles it.
    private var isEyeOpen = false

    private val activityName = "登录"

    // Read and written through Preference under the given keys; onResume and loginFail use the
    // fail count and lock time to rebuild or expire a lock.
    private var user by Preference("user", "")
    private var loginFailCount by Preference("login_fail_count", 0)
    private var lastLockTimeMillis by Preference("login_lock_time", 0L)

    //锁定时长（分钟）
    private val lockMinTime: Int = 5

    //锁定时长（秒）
    private val lockSecondTime: Int = lockMinTime * 60

    // Cleared once the user accepts the agreement dialog, so later logins skip the dialog.
    private var isFirstLogin by Preference("first_login", true)
    // Prefill the inputs in initView and hold what onLoginRequest sends.
    private var mobile by Preference("mobile", "")
    private var password by Preference("password", "")

    private val loginPresenter: LoginContract.Presenter by lazy { LoginPresenter(this) }

    private var agreeDialog: UserAgreeDialog? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_login
    }

    // initView runs first because it creates agreeDialog, and initListener attaches the agree
    // listener only when agreeDialog is non-null.
    override fun onInitView(savedInstanceState: Bundle?) {
        initView()
        initListener()
    }

    override fun onResume() {
        super.onResume()
        // 清空已保存的用户信息
        user = ""

        // 输入框处于屏幕最下方点击键盘识别框不上移解决
        PreventKeyboardBlockUtil.getInstance(this)
            .setBtnView(login_password_ll).register()

        // Fewer than three failures means no lock; otherwise the lock is rebuilt from the stored
        // start time.
        if (loginFailCount < 3) {
            login_in_btn.setBackgroundResource(R.drawable.bg_border_orange_20r)
        } else {
            // Seconds since the lock began. For example, resuming 100 s after locking gives 100,
            // which is within 300, so countDownTime becomes 200 and the countdown resumes.
            val time = ((System.currentTimeMillis() - lastLockTimeMillis) / 1000).toInt()
            // The lock expired while the screen was away, so the button is unlocked and the
            // counters are reset.
            if (time > lockSecondTime) {
                login_in_btn.setBackgroundResource(R.drawable.bg_border_orange_20r)
                loginFailCount = 0
                countDownTime = 0
            } else {
                login_in_btn.setBackgroundResource(R.drawable.bg_border_gray_20r)
                countDownTime = lockSecondTime - time
                onPostDelayed()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        PreventKeyboardBlockUtil.getInstance(this).unRegister()
    }

    private fun initListener() {
        login_phone_et.onFocusChangeListener = this
        login_password_et.onFocusChangeListener = this

        login_phone_et.addTextChangedListener(object : TextWatcher {

            // Keeps the stored phone number in step with every edit, trimmed.
            override fun afterTextChanged(s: Editable?) {
                mobile = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // 密码显示隐藏点击事件
        login_eye_iv.setOnClickListener {
            UILog.clickEvent(activityName, "密码显隐")
            changeEyeStatus(!isEyeOpen)
        }
        // 登录事件
        login_in_btn.setOnClickListener {
            UILog.clickEvent(activityName, "账号登录")
            // With three or more failures, login goes through only once the countdown has run out.
            // Otherwise the remaining time is shown in whole minutes, or in seconds when under a
            // minute.
            if (loginFailCount < 3) {
                onStartLogin()
            } else {
                if (countDownTime <= 0) {
                    loginFailCount = 0
                    countDownTime = 0
                    onStartLogin()
                } else {
                    // For example, 125 s left gives 2 minutes; 45 s left gives 0 minutes, so the
                    // message falls back to 45 seconds.
                    val minutes = countDownTime / 60
                    if (minutes > 0) {
                        showShort("账号输入错误多次，请${minutes}分钟后再试！")
                        return@setOnClickListener
                    } else {
                        val seconds = countDownTime % 60
                        showShort("账号输入错误多次，请${seconds}秒后再试！")
                        return@setOnClickListener
                    }
                }
            }
        }
        // Accepting clears the first-login flag and sends the request; declining quits the app
        // through ActivityManager.
        agreeDialog?.setOnClickAgreeListener(object : UserAgreeDialog.OnClickAgreeListener {
            override fun onAgreeClick() {
                isFirstLogin = false
                onLoginRequest()
            }

            override fun onDisAgreeClick() {
                ActivityManager.getInstance().appQuit()
            }
        })
        // 注册点击事件
        register_tv.setOnClickListener {
            UILog.clickEvent(activityName, "注册账号")
            val intent = Intent(this, RegisterActivity::class.java).apply {
                putExtra("register_password_forgot", "register")
            }
            startActivity(intent)
        }
        // 忘记密码点击事件
        forgot_password_tv.setOnClickListener {
            UILog.clickEvent(activityName, "忘记密码")
            val intent = Intent(this, RegisterActivity::class.java).apply {
                putExtra("register_password_forgot", "forgetPwd")
            }
            startActivity(intent)
        }
        //检查更新
        login_update_tv.setOnClickListener {
            UILog.clickEvent(activityName, "检查更新")
            AppUpdateView.getInstance().update(this)
        }

        login_agreement_tv.setOnClickListener {
            UILog.clickEvent(activityName, "用户服务协议")
            toWebActivity(this, "http://doc.app.example/discoverweb/article/getdraftarticle/6061b1b345a143023a98a331")
        }

        login_privacy_tv.setOnClickListener {
            UILog.clickEvent(activityName, "隐私政策")
            toWebActivity(this, "http://doc.app.example/discoverweb/article/getdraftarticle/6061b38b71897f040904ecc3")
        }
    }

    // Reads and stores both fields, and stops at the first one that fails its check.
    private fun onStartLogin() {
        mobile = login_phone_et.text.toString().trim()

        if (!checkMobile(this, mobile)) {
            return
        }
        password = login_password_et.text.toString().trim()
        if (!checkPassword(this, true, password)) {
            return
        }
        // 首次登录需先同意用户协议和隐私政策
        if (isFirstLogin) {
            agreeDialog?.show()
        } else {
            onLoginRequest()
        }
    }

    // Shows the loading dialog, which every presenter callback dismisses, and sends the password
    // only after passwordEncryption.
    private fun onLoginRequest() {
        LoadingDialog.showLoading(this, "登录中")
        loginPresenter.loginRequest(LoginRequest(mobile, password.passwordEncryption()))
    }

    // Switches between plain and masked password display and puts the cursor at the end of the
    // trimmed text.
    @Suppress("DEPRECATION")
    private fun changeEyeStatus(open: Boolean) {
        isEyeOpen = open
        login_eye_iv.setImageResource(if (open) R.drawable.ic_eye_visible else R.drawable.ic_eye_invisible)
        login_password_et.transformationMethod =
            if (open) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod
                .getInstance()
        login_password_et.setSelection(login_password_et.text.toString().trim().length)
    }

    // Fills the inputs from the stored phone number and password.
    private fun initView() {
        agreeDialog = UserAgreeDialog(this)
        login_phone_et.setText(mobile)
        login_password_et.setText(password)

        login_version_tv.text = "当前版本号：v1.0.3"
    }

    override fun loginSuccess(response: LoginResponse) {
        LoadingDialog.dismissLoading()
        loginFailCount = 0

        // A missing or empty token only shows an error, and the screen stays open.
        val data = response.result?.token

        if (data.isNullOrEmpty()) {
            showLong("获取用户信息异常[token为空]")
        } else {
            // Stores the result as JSON and reads it back via getUser. If that gives a user, it is
            // marked logged in and stored again before MainActivity opens.
            user = response.result!!.toJson()

            val result = com.bratator.courier.util.getUser()

            if (result != null) {
                result.isLogin = true
                user = result.toJson()
            }

            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    // If an earlier lock started more than five minutes (300000 ms) ago, the fail count is reset
    // first, so old failures do not add to a new series.
    override fun loginFail(code: Int, message: String?) {
        LoadingDialog.dismissLoading()
        val currentTimeMillis = System.currentTimeMillis()
        if (lastLockTimeMillis != 0L && currentTimeMillis - lastLockTimeMillis > lockSecondTime * 1000L) {
            loginFailCount = 0
            lastLockTimeMillis = 0L
        }
        // The third failure in a series shows the lock message, greys the button, records the lock
        // start and starts the 300 s countdown.
        loginFailCount++
        if (loginFailCount < 3) {
            showShort(message)
        } else {
            showShort("账号输入错误多次，请${lockMinTime}分钟后再试！")
            login_in_btn.setBackgroundResource(R.drawable.bg_border_gray_20r)
            lastLockTimeMillis = System.currentTimeMillis()
            countDownTime = lockSecondTime
            onPostDelayed()
        }
    }

    // Errors without a code only show the message and never count toward the lock.
    override fun onFail(message: String?) {
        LoadingDialog.dismissLoading()
        showShort(message)
    }

    private var handler: Handler = Handler()

    // Runs once per second: it decrements the countdown and reposts itself until it hits 0, then
    // clears the fail count and restores the orange button.
    private var runnable: Runnable = object : Runnable {
        override fun run() {
            countDownTime--
            logI("TIME_LOG", countDownTime.toString())
            if (countDownTime == 0) {
                loginFailCount = 0
                login_in_btn.setBackgroundResource(R.drawable.bg_border_orange_20r)
            } else {
                onPostDelayed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tick so the runnable does not touch views after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    private fun onPostDelayed() {
        // 保证同一时间只有一个倒计时在运行
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 1000)
    }

    // Gives the container of the focused input an orange border and reverts it when focus leaves.
    override fun onFocusChange(v: View?, isFocus: Boolean) {
        when (v) {
            login_phone_et -> login_phone_ll.setBackgroundResource(
                if (isFocus) R.drawable.bg_border_orange_in_white_20r else R.drawable.bg_border_ce_in_white_20r
            )
            login_password_et -> login_password_ll.setBackgroundResource(
                if (isFocus) R.drawable.bg_border_orange_in_white_20r else R.drawable.bg_border_ce_in_white_20r
            )
        }
    }
}
