/*
 * Lets the user change their password from three masked fields, each with a toggle that shows or
 * hides its text. On confirm it checks the network, then validates the trimmed inputs in
 * checkParameter. It shows a loading dialog and sends MD5 hashes of all three values through
 * NetManager. A true result sends the user to the login screen.
 */
package com.bratator.courier.ui.password

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton

import androidx.lifecycle.Observer

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.UserUpdateRequest
import com.bratator.courier.common.ActivityManager
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.Title
import com.bratator.courier.util.checkPassword
import com.bratator.courier.util.encryptMD5
import com.bratator.courier.util.showShort
import com.bratator.courier.util.transform

class PasswordChangeActivity : BaseActivity(),CompoundButton.OnCheckedChangeListener {
    /**
     * Used both as the screen title and as the UILog label for the confirm tap.
     */
    private val activityName by lazy { "修改密码" }

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)

        findViewById<ToggleButton>(R.id.tbOldPwdVisible).setOnCheckedChangeListener(this)
        findViewById<ToggleButton>(R.id.tbNewPwdVisible).setOnCheckedChangeListener(this)
        findViewById<ToggleButton>(R.id.tbConfirmPwdVisible).setOnCheckedChangeListener(this)
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            UILog.clickEvent(activityName, "确认")
            // The network check comes first, so no field messages appear while offline, and no
            // dialog or request is started.
            if (!BestNetState.available()){
                showShort(
                    this@PasswordChangeActivity,
                    "网络异常，请检查后重试!"
                )
                return@setOnClickListener
            }
            if (checkParameter()) {
                // The dialog is shown only after validation passes, so every shown dialog has a
                // request whose emission dismisses it.
                LoadingDialog.showLoading(this)
                val request = UserUpdateRequest()
                // The same trimmed text that checkParameter validated is hashed here. The
                // confirmation is hashed and sent as well, not only compared locally.
                request.oldPassword = encryptMD5(findViewById<EditText>(R.id.etOldPwd).text.toString().trim())
                request.newPassword = encryptMD5(findViewById<EditText>(R.id.etNewPwd).text.toString().trim())
                request.confirmPassword = encryptMD5(findViewById<EditText>(R.id.etConfirmPwd).text.toString().trim())
                // Observed with this activity's lifecycle. The dialog is dismissed on every
                // emission. Only a value exactly equal to true starts the login activity; false or
                // null leaves the user on this screen.
                NetManager.liveData.userUpdate(request).transform(this).observe(this, Observer {
                    LoadingDialog.dismissLoading()
                    if (true==it){
                        ActivityManager.getInstance().startLoginActivity()
                    }
                })
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each reporting through showShort.
     * For example, an empty old password is reported before anything about the new one.
     */
    private fun checkParameter(): Boolean {
        val oldPassword = findViewById<EditText>(R.id.etOldPwd).text.toString().trim()
        val newPassword = findViewById<EditText>(R.id.etNewPwd).text.toString().trim()
        val confirmPassword = findViewById<EditText>(R.id.etConfirmPwd).text.toString().trim()
        if (oldPassword.isEmpty()) {
            showShort(this, "请输入原密码")
            return false
        }
        if (newPassword.isEmpty()) {
            showShort(this, "请输入新密码")
            return false
        }
        // On failure this returns false without a message of its own here; any feedback is left to
        // checkPassword.
        if (!checkPassword(this, false, newPassword)) {
            return false
        }
        if (confirmPassword.isEmpty()) {
            showShort(this, "请再次输入密码")
            return false
        }
        if (newPassword != confirmPassword) {
            showShort(this, "两次密码输入不一致")
            return false
        }
        return true
    }

    override fun setLayoutId() = R.layout.activity_password_change

    /**
     * Maps each toggle to its field; a button that is none of the three reaches the else branch
     * and throws.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val etPassword: EditText
        when (buttonView) {
            findViewById<ToggleButton>(R.id.tbOldPwdVisible) -> {
                etPassword = findViewById<EditText>(R.id.etOldPwd)
            }
            findViewById<ToggleButton>(R.id.tbNewPwdVisible) -> {
                etPassword = findViewById<EditText>(R.id.etNewPwd)
            }
            findViewById<ToggleButton>(R.id.tbConfirmPwdVisible) -> {
                etPassword = findViewById<EditText>(R.id.etConfirmPwd)
            }
            else -> throw NullPointerException()
        }
        // When checked, the text is shown in plain form; when unchecked, it is masked again.
        etPassword.transformationMethod = if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()

        // Moves the caret to the length of the trimmed text. For "abc  ", length 5 and trimmed
        // length 3, the caret lands at 3.
        etPassword.setSelection(etPassword.text.toString().trim().length)
    }
}
