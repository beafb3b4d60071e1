/*
 * Settings screen with a single scan-voice toggle backed by a config object held as JSON in
 * Preference. The toggle starts from getConfig(). Each change writes the new value into that
 * config object, uploads it with settingUpdate, and stores the JSON only after the server answers
 * true. With no network, or when the update fails, the toggle is flipped back without firing the
 * listener again.
 */
package com.bratator.courier.ui.setting

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.Title
import com.bratator.courier.util.getConfig
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.util.transform

class SettingActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    
    private val activityName = "设置"
    
    /**
     * Delegated to Preference under key "config" with an empty default, and assigning it after a
     * successful update is how the new config JSON is saved.
     */
    private var config by Preference("config", "")
    
    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        getConfig()?.let {
            findViewById<ToggleButton>(R.id.tbVoice).isChecked = it.scanVoice == true
        }
        findViewById<ToggleButton>(R.id.tbVoice).setOnCheckedChangeListener(this)
    }
    
    override fun setLayoutId(): Int = R.layout.activity_setting
    
    /**
     * Detaches the listener while setting the state, so reverting the toggle does not call
     * onCheckedChanged again and start another upload.
     */
    private fun restoreToggle(buttonView: CompoundButton, checked: Boolean) {
        buttonView.setOnCheckedChangeListener(null)
        buttonView.isChecked = checked
        buttonView.setOnCheckedChangeListener(this)
    }
    
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        getConfig()?.let {
            when (buttonView) {
                findViewById<ToggleButton>(R.id.tbVoice) -> {
                    it.scanVoice = isChecked
                }
            }
            UILog.clickEvent(activityName, if (isChecked) "扫号语音-开启" else "扫号语音-关闭")
            if (BestNetState.available().not()) {
                showShort(this, "网络异常，请检查后重试!")
                restoreToggle(buttonView, !isChecked)
                return
            }
            LoadingDialog.showLoading(this)
            NetManager.getLiveData().settingUpdate(it).transform(this).observe(this, Observer { response ->
                LoadingDialog.dismissLoading()
                if (response == true) {
                    config = it.toJson()
                    // This sets the value the user just chose, so the toggle's state does not
                    // change and no new checked-change callback follows.
                    findViewById<ToggleButton>(R.id.tbVoice).isChecked = it.scanVoice == true
                } else {
                    restoreToggle(buttonView, !isChecked)
                }
            })
        }
    }
}
