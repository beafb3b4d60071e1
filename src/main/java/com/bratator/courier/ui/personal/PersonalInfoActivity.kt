/*
 * Shows the current user's name and the phone text from getMobileString, and routes taps to
 * renaming, password change and logout. Renaming opens a ModifyDialog whose callback sends a
 * user-update request and returns a LiveData for the dialog to watch. On success, the user's name,
 * the label and the stored user JSON are all updated.
 */
package com.bratator.courier.ui.personal

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.UserUpdateRequest
import com.bratator.courier.common.ActivityManager
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.password.PasswordChangeActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.getEmojiInputFilter
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.getUser
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.util.transform
import kotlinx.android.synthetic.main.activity_personal_info.*

class PersonalInfoActivity : BaseActivity(), View.OnClickListener {

    private val activityName = "个人资料"
    // Reads and writes go through the Preference delegate under the key "user", with an empty
    // string as the default.
    private var user: String by Preference("user", "")

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        ivEdit.setOnClickListener(this)
        rlModifyPwd.setOnClickListener(this)
        btnLogout.setOnClickListener(this)

        // If getUser returns null, both labels keep their layout text.
        com.bratator.courier.util.getUser()?.run {
            tvUserName.text = username
            tvPhone.text = getMobileString(mobile)
        }
    }

    override fun onClick(v: View) {
        when (v) {
            ivEdit -> {
                UILog.clickEvent(activityName, "修改用户名")

                // Connectivity is checked before the dialog opens, so when offline the dialog is
                // never shown.
                if (!BestNetState.available()) {
                    showShort(this@PersonalInfoActivity, "网络异常，请检查后重试!")
                    return
                }

                val modifyDialog = ModifyDialog()
                        .setData(title = "修改用户名",
                                hint = "请输入，不超过8个字",
                                filters = arrayOf(InputFilter.LengthFilter(8), getEmojiInputFilter()))
                        .setCallback { userName ->
                            val data = MutableLiveData<Boolean>()

                            val request = UserUpdateRequest()
                            request.userName = userName
                            LoadingDialog.showLoading(this)
                            NetManager.getLiveData()
                                    .userUpdate(request)
                                    .transform(this)
                                    .observe(this@PersonalInfoActivity, Observer {
                                        LoadingDialog.dismissLoading()
                                        // The dialog receives whatever the transformed request
                                        // emitted, including false or null, which keeps it open.
                                        data.postValue(it)

                                        if (true == it) {
                                            // The user is read again and its username replaced,
                                            // then the whole object is serialized back into user,
                                            // so the stored copy matches the label.
                                            com.bratator.courier.util.getUser()?.run {
                                                username = userName
                                                tvUserName.text = userName
                                                user = toJson(this)
                                            }
                                        }
                                    })

                            data
                        }
                modifyDialog.showAsDialog(this)
            }

            rlModifyPwd -> {
                UILog.clickEvent(activityName, "修改密码")
                startActivity(Intent(this@PersonalInfoActivity, PasswordChangeActivity::class.java))
            }

            btnLogout -> {
                UILog.clickEvent(activityName, "退出登录")
                // Logout is handled entirely by ActivityManager's startLoginActivity.
                ActivityManager.getInstance().startLoginActivity()
            }
        }
    }

    override fun setLayoutId(): Int = R.layout.activity_personal_info
}
