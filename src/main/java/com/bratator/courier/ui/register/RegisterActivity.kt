/*
 * Drives one screen that serves both account registration and password reset, chosen by the
 * "register_password_forgot" intent extra read in onInitView. The user enters a phone number and
 * passes a slide-image check. Only after that is an SMS code requested, and the request also
 * starts a one-second Handler loop that counts the resend label down from 60. On submit,
 * checkParameter validates all four fields and copies them into the activity's fields. The MD5 of
 * the password then goes to the register presenter or the forgot-password presenter, depending on
 * the mode. Presenter callbacks close the loading dialog and either show the error or finish the
 * screen.
 */
package com.bratator.courier.ui.register

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixvoro.android.verify.Verify
import com.ixvoro.android.verify.VerifyConfig
import com.bratator.courier.R
import com.bratator.courier.bean.request.ForgetPwdRequest
import com.bratator.courier.bean.request.RegisterRequest
import com.bratator.courier.bean.request.SmsCaptchaRequest
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetConst
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.captcha.SmsCaptchaContract
import com.bratator.courier.ui.captcha.SmsCaptchaPresenter
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.password.forgot.PasswordForgotContract
import com.bratator.courier.ui.password.forgot.PasswordForgotPresenter
import com.bratator.courier.util.checkMobile
import com.bratator.courier.util.checkPassword
import com.bratator.courier.util.encryptMD5
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toWebActivity
import com.bratator.courier.util.Title
import com.hyb.library.PreventKeyboardBlockUtil

/**
 * Acts as the view for three presenters and as the focus listener for the four input fields, so
 * each callback below comes from one of those sources.
 */
class RegisterActivity : BaseActivity(),RegisterContract.View,SmsCaptchaContract.View,
    PasswordForgotContract.View, View.OnFocusChangeListener {
    /**
     * 页面类型：注册或忘记密码
     */
    private var type: String = ""

    /**
     * 创建滑动图片验证码配置类
     */
    private var mVerifyConfig: VerifyConfig? = null

    /**
     * 密码显隐状态
     */
    private var isEyeOpen01 = false
    /**
     * Each flag changes only through changeEyeStatus, which also swaps the icon and the
     * transformation method, so the flag, icon and field always match.
     */
    private var isEyeOpen02 = false

    /**
     * 当前界面名称
     */
    private var activityName:String = ""

    /**
     * 设置当前是否可以发送验证码标志
     */
    private var isCanSendMsg = true

    /**
     * 手机号
     */
    private var mobile: String by Preference("mobile", "")

    /**
     * 验证码
     */
    private var verCode = ""

    /**
     * 密码
     */
    private var password01 = ""
    /**
     * Filled by checkParameter and used only for the match check, because both requests send the
     * hash of password01 twice.
     */
    private var password02 = ""

    /**
     * Presenter声明
     */
    private val registerPresenter: RegisterContract.Presenter by lazy {
        // Each presenter is built on first use and receives this activity as the view it reports
        // back to.
        RegisterPresenter(this)
    }
    private val captchaPresenter: SmsCaptchaContract.Presenter by lazy {
        SmsCaptchaPresenter(this)
    }
    private val forgotPresenter: PasswordForgotContract.Presenter by lazy {
        PasswordForgotPresenter(this)
    }

    /**
     * 60s计时
     */
    private var time: Int = 60
    /**
     * onDestroy clears every pending callback on this handler, which stops the countdown from
     * updating views after the screen is gone.
     */
    private var handler: Handler = Handler()
    /**
     * Each run takes one second off time, shows the new value, then either resets or posts itself
     * again. For example, the first tick after a request shows 59s, and the sixtieth tick brings
     * time to 0, restores the clickable label and sets time back to 60 for the next request.
     */
    private var runnable: Runnable = Runnable {
        findViewById<TextView>(R.id.register_verification_code_tv).text =
            "${--time}s后重新发送"
        // At zero no further post is made, so the runnable stays idle until getVerificationCode
        // posts it again.
        if (time == 0) {
            isCanSendMsg = true
            time = 60
            findViewById<TextView>(R.id.register_verification_code_tv).isClickable = true
            findViewById<TextView>(R.id.register_verification_code_tv).text = "获取验证码"
        } else {
            isCanSendMsg = false
            onPostDelayed()
        }
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        // The extra must be present, because the non-null assertion throws when it is missing. Any
        // value other than "register" selects the forgot-password mode.
        type = intent.getStringExtra("register_password_forgot")!!
        activityName = if (type == "register") "账号注册" else "忘记密码"
        // 设置头部控件
        Title.setBack(this)
        Title.setTitle(this, activityName)
        // 初始化控件
        initView()
        // initView must run before initListener is used, because it sets the mode-dependent views
        // and the slide-check config that getVerifyCode needs.
        initListener()
    }

    override fun onResume() {
        super.onResume()
        // The helper is registered on every resume and released on every pause, so it is active
        // only while the screen is in the foreground. The second password row is passed to it as
        // its button view.
        PreventKeyboardBlockUtil.getInstance(this@RegisterActivity)
            .setBtnView(findViewById<LinearLayout>(R.id.register_password_02_ll))
            .register()
    }

    override fun onPause() {
        super.onPause()
        PreventKeyboardBlockUtil.getInstance(this@RegisterActivity).unRegister()
    }

    /**
     * 初始化监听控件
     */
    private fun initListener() {
        // 输入框获取焦点时改变下方线条颜色
        findViewById<EditText>(R.id.register_phone_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.register_verification_code_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.register_password_01_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.register_password_02_et).onFocusChangeListener = this

        // 手机号
        findViewById<EditText>(R.id.register_phone_et).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every keystroke writes the trimmed number into mobile, which initView reads to
                // prefill the phone field.
                mobile = s.toString().trim()
            }
        })

        // 获取验证码
        findViewById<TextView>(R.id.register_verification_code_tv).setOnClickListener {
            // 点击事件打点
            UILog.clickEvent(activityName, "获取验证码")

            // The number is read again from the field instead of relying on the watcher.
            // checkMobile receives the activity, and on failure this listener just returns without
            // a message of its own.
            mobile = findViewById<EditText>(R.id.register_phone_et).text.toString().trim()
            if (!checkMobile(this, mobile)) {
                return@setOnClickListener
            }
            // The SMS request is not sent here. It waits until the slide check passes.
            getVerifyCode()
        }
        // 密码01显隐
        findViewById<ImageView>(R.id.register_password_01_eye_iv).setOnClickListener {
            changeEyeStatus(1, !isEyeOpen01)
        }

        // 密码02显隐
        findViewById<ImageView>(R.id.register_password_02_eye_iv).setOnClickListener {
            changeEyeStatus(2, !isEyeOpen02)
        }

        // 注册
        findViewById<TextView>(R.id.register_password_submit_btn).setOnClickListener {
            // 注册事件打点
            UILog.clickEvent(activityName, "注册")

            // checkParameter also stores mobile, verCode, password01 and password02, so the
            // request below uses exactly the values it just validated.
            if (checkParameter()){
                // 展示正在加载
                LoadingDialog.showLoading(this, "提交中")

                // Both branches hash password01 and send it as both password fields; only the
                // request class and the presenter differ.
                if (type == "register") {
                    // 密码操作
                    val md5Pwd = password01.encryptMD5()
                    // 注册
                    registerPresenter.register(RegisterRequest(mobile, verCode, md5Pwd, md5Pwd))
                }else{
                    // 密码操作
                    val md5Pwd = password01.encryptMD5()
                    // 忘记密码
                    forgotPresenter.forgotPwd(ForgetPwdRequest(mobile, verCode, md5Pwd, md5Pwd))
                }
            }
        }

        // 用户服务协议
        findViewById<TextView>(R.id.register_agreement_tv).setOnClickListener {
            // 用户服务协议事件打点
            UILog.clickEvent(activityName, "用户服务协议")
            toWebActivity(this@RegisterActivity, "http://docs.example/discoverweb/article/getdraftarticle/6061b1b345a143023a98a331")
        }

        // 隐私政策协议
        findViewById<TextView>(R.id.register_privacy_tv).setOnClickListener {
            // 隐私政策事件打点
            UILog.clickEvent(activityName, "隐私政策")
            toWebActivity(this@RegisterActivity, "http://docs.example/discoverweb/article/getdraftarticle/6061b38b71897f040904ecc3")
        }
    }

    /**
     * 校验参数
     */
    private fun checkParameter(): Boolean {
        // 校验手机号 长度
        mobile = findViewById<EditText>(R.id.register_phone_et).text.toString().trim()
        // Checks run in screen order and stop at the first failure: phone, code, password,
        // password format, confirmation, then match. Fields after a failing check are not read, so
        // their stored values stay as they were.
        if (!checkMobile(this, mobile)) {
            return false
        }
        // 校验 验证码
        verCode = findViewById<EditText>(R.id.register_verification_code_et).text.toString().trim()
        if (verCode.isEmpty()) {
            this.showShort("请输入验证码")
            return false
        }
        // 校验 密码 长度
        password01 = findViewById<EditText>(R.id.register_password_01_et).text.toString().trim()
        if (password01.isEmpty()) {
            this.showShort("请输入密码")
            return false
        }

        // 校验密码格式合法性
        if (!checkPassword(this, false, password01)) {
            return false
        }

        // 校验 密码 长度
        password02 = findViewById<EditText>(R.id.register_password_02_et).text.toString().trim()
        if (password02.isEmpty()) {
            this.showShort("请再次输入密码")
            return false
        }

        // 判定密码设置是否一致
        if (password01 != password02) {
            this.showShort("两次密码输入不一致")
            return false
        }

        return true
    }

    /**
     * 改变密码眼睛显隐状态,1 密码01   2 密码02
     */
    private fun changeEyeStatus(position: Int, flag: Boolean) {
        // 密码显隐事件打点
        UILog.clickEvent(activityName, "密码显隐")
        // Positions 1 and 2 map to the first and second password rows. Any other value changes
        // nothing, but the click is still logged.
        when (position) {
            1 -> {
                // After the transformation method changes, the cursor is moved to the trimmed
                // length. For example, the text "abc  " puts the cursor at 3, not 5, and the
                // trimmed length can never exceed the real one.
                isEyeOpen01 = flag
                findViewById<ImageView>(R.id.register_password_01_eye_iv).setImageResource(
                    if (flag) {
                        R.drawable.ic_eye_visible
                    } else {
                        R.drawable.ic_eye_invisible
                    }
                )
                // 是否显示密码
                findViewById<EditText>(R.id.register_password_01_et).transformationMethod =
                    if (flag) {
                        // 显示密码
                        HideReturnsTransformationMethod.getInstance()
                    } else {
                        // 隐藏密码
                        PasswordTransformationMethod.getInstance()
                    }
                // 设置编辑框光标位置
                findViewById<EditText>(R.id.register_password_01_et).setSelection(
                    findViewById<EditText>(
                        R.id.register_password_01_et
                    ).text.toString().trim().length
                )
            }

            2 -> {
                isEyeOpen02 = flag
                findViewById<ImageView>(R.id.register_password_02_eye_iv).setImageResource(
                    if (flag) {
                        R.drawable.ic_eye_visible
                    } else {
                        R.drawable.ic_eye_invisible
                    }
                )
                // 是否显示密码
                findViewById<EditText>(R.id.register_password_02_et).transformationMethod =
                    if (flag) {
                        // 显示密码
                        HideReturnsTransformationMethod.getInstance()
                    } else {
                        // 隐藏密码
                        PasswordTransformationMethod.getInstance()
                    }
                // 设置编辑框光标位置
                findViewById<EditText>(R.id.register_password_02_et).setSelection(
                    findViewById<EditText>(R.id.register_password_02_et).text.toString().trim().length
                )
            }
        }
    }

    /**
     * 获取图片滑块验证码
     */
    private fun getVerifyCode() {
        // With a null config the click does nothing; initView sets the config during onInitView.
        // The result is observed with this activity as owner, and a null result takes the failure
        // branch with a null message.
        mVerifyConfig?.let {
            Verify.show(supportFragmentManager, it).observe(this) { res ->
                if (res?.success == true) {
                    // 通过图片验证
                    getVerificationCode()
                } else {
                    // 滑动验证失败
                    this.showShort(res?.message)
                }
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun getVerificationCode() {
        // The label is locked and the countdown starts before the request is sent. Because onFail
        // only closes the dialog, a failed request still leaves the label locked until the 60
        // seconds run out.
        LoadingDialog.showLoading(this, "获取中")
        // 禁止重复点击并开始倒计时
        findViewById<TextView>(R.id.register_verification_code_tv).isClickable = false
        onPostDelayed()
        captchaPresenter.sendSmsCaptcha(SmsCaptchaRequest(mobile, type))
    }

    /**
     * 初始化 展示
     */
    private fun initView() {
        // Only the register mode shows the agreement and privacy row.
        if (type == "register") {
            // 注册
            findViewById<TextView>(R.id.register_password_submit_btn).text = "注册"
            findViewById<LinearLayout>(R.id.register_privacy_ll).visibility = View.VISIBLE
        } else {
            // 密码重置
            findViewById<TextView>(R.id.register_password_submit_btn).text = "提交"
            findViewById<LinearLayout>(R.id.register_privacy_ll).visibility = View.GONE
        }
        findViewById<EditText>(R.id.register_phone_et).setText(mobile)
        // 初始化验证码配置类
        mVerifyConfig = VerifyConfig().setBaseUrl(NetConst.captchaUrl)
            .setAppKey(NetConst.verifyAppKey)
            .setVerifyType("slide_pic")
            .setLoggable(false)
    }

    /**
     * 验证码获取成功
     */
    override fun onSmsCaptchaSuccess() {
        // The countdown started in getVerificationCode keeps running; success only closes the
        // dialog and shows a message.
        LoadingDialog.dismissLoading()
        this.showShort("验证码获取成功")
    }

    /**
     * 注册成功
     */
    override fun onRegisterSuccess() {
        LoadingDialog.dismissLoading()
        this.showShort("注册成功")
        // Finishing leads to onDestroy, which cancels any countdown tick still pending.
        this.finish()
    }

    /**
     * 忘记密码成功
     */
    override fun onPasswordSuccess() {
        LoadingDialog.dismissLoading()
        this.showShort("提交成功")
        this.finish()
    }


    /**
     * 请求失败
     */
    override fun onFail(msg: String?) {
        // All three presenters share this callback, so SMS, register and reset failures all end
        // the same way, and any countdown keeps going.
        LoadingDialog.dismissLoading()
        this.showShort(msg)
    }

    /**
     * 覆写onDestroy方法，移除handler 的任务队列
     */
    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every callback and message on this handler, which here is only the
        // countdown runnable.
        handler.removeCallbacksAndMessages(null)
    }

    private fun onPostDelayed() {
        // Each tick posts exactly one further tick. The label is made unclickable before the first
        // post, so a second loop cannot start while one is running.
        handler.postDelayed(runnable, 1000)
    }

    /**
     * 输入框焦点变化
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The focused field's underline gets the first color, and the same underline gets the
        // second color when the field loses focus.
        val focusColor = Color.parseColor("#F29E3C")
        val noFocusColor = Color.parseColor("#DDDDDD")
        // The view is compared by equality against each of the four fields looked up again here,
        // and any other view is ignored.
        when (v) {
            findViewById<EditText>(R.id.register_phone_et) -> findViewById<View>(R.id.register_phone_line).run {
                this.setBackgroundColor(if (hasFocus) focusColor else noFocusColor)
            }

            findViewById<EditText>(R.id.register_verification_code_et) -> findViewById<View>(R.id.register_verification_code_line).run {
                this.setBackgroundColor(if (hasFocus) focusColor else noFocusColor)
            }

            findViewById<EditText>(R.id.register_password_01_et) -> findViewById<View>(R.id.register_password_01_line).run {
                this.setBackgroundColor(if (hasFocus) focusColor else noFocusColor)
            }

            findViewById<EditText>(R.id.register_password_02_et) -> findViewById<View>(R.id.register_password_02_line).run {
                this.setBackgroundColor(if (hasFocus) focusColor else noFocusColor)
            }
        }
    }

    /**
     * The layout returned here must contain every view id looked up in this activity.
     */
    override fun setLayoutId(): Int {
        return R.layout.activity_register
    }
}
