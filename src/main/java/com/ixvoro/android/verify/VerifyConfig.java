/*
 * Fluent settings for a verification dialog: app key, verify type, failure limit, debug and
 * logging switches, placeholder drawable and server base URL. Each setter returns this, so calls
 * can be chained. The same instance is passed by reference to Verify.show and to the dialogs.
 */
package com.ixvoro.android.verify;

import android.text.TextUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class VerifyConfig {

    /**
     * SOURCE retention means nothing is enforced at run time. setVerifyType accepts any string,
     * but Verify.show and VerifyDialog act only on these four values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER})
    public @interface VERIFY_TYPE {
        String ROTATE = "rotate_pic"; // 旋转
        String SLIDE = "slide_pic"; // 拼图
        String TEXT_SEL = "textSel_pic"; // 语序点选
        String INFERENCE = "inference_pic"; // 智能推理
    }

    /**
     * With the empty default, Verify.show throws until setAppKey is given a non-empty key.
     */
    private String appKey = ""; /*验证 key*/
    /**
     * Set through setMaxErrorLimits, whose name differs from the field's.
     */
    private int verifyErrorTimes = 10; /* 用户最大验证失败数 */
    private boolean debug = false; /*  测试环境开关 */
    private int placeholder = R.drawable.verify_lib_placeholder;
    private boolean loggable = false; /*  日志开关  */
    private String baseUrl;
    /**
     * VerifyDialog overwrites this value when the server switches the verification type.
     */
    private String verifyType = VERIFY_TYPE.ROTATE;

    public VerifyConfig() {
    }

    public VerifyConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public VerifyConfig setVerifyType(String verifyType) {
        this.verifyType = verifyType;
        return this;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public int getVerifyErrorTimes() {
        return verifyErrorTimes;
    }

    public VerifyConfig setMaxErrorLimits(int verifyErrorTimes) {
        this.verifyErrorTimes = verifyErrorTimes;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public VerifyConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isLoggable() {
        return loggable;
    }

    public VerifyConfig setLoggable(boolean loggable) {
        this.loggable = loggable;
        return this;
    }


    public int getPlaceholder() {
        return placeholder;
    }

    public VerifyConfig setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public VerifyConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        if (TextUtils.isEmpty(baseUrl)) {
            // A null or empty baseUrl falls back by the debug flag, read on every call, so
            // setDebug must come before the URL is used.
            // setting ixvoro.baseUrl (system property) points both at another server
            return System.getProperty("ixvoro.baseUrl", isDebug() ? "http://verify-test.example/" : "https://verify.example/");
        } else {
            // A non-empty value set through setBaseUrl is returned unchanged and takes precedence
            // over both the debug flag and the system property.
            return baseUrl;
        }
    }
}
