/*
 * Shows the activity_sms_template_set layout; onInitView does no setup, so the screen holds only
 * what the layout declares.
 */
package com.bratator.courier.ui.sms.template

import android.os.Bundle

import com.bratator.courier.R
import com.bratator.courier.ui.base.BaseActivity

class SmsTempSetActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_template_set
    }

    override fun onInitView(savedInstanceState: Bundle?) {

    }
}
