/*
 * Holds shared keys, flags and fixed strings for preferences, intents, template handling, SMS
 * modes and scanning, plus one mutable Toast slot. Most entries are compile-time constants.
 * PIC_PATH is computed once, on first use of the object, from the public Downloads directory.
 */
package com.bratator.courier.common

import android.os.Environment
import android.widget.Toast

/**
 * 常量类型
 */
object Constant {

    /**
     * Sp配置文件名后缀
     */
    const val SHARED_NAME = "_preferences"

    /**
     * 微信AppId
     */
    const val WX_APP_ID = "YOUR_WX_APP_ID"

    /**
     * BD的appId
     */
    const val BD_APP_ID: String = "YOUR_BD_APP_ID"

    /**
     * BD的appKey
     */
    const val BD_APP_KEY: String = "YOUR_BD_APP_KEY"

    /**
     * BD的appSecret
     */
    const val BD_APP_SECRET: String = "YOUR_BD_APP_SECRET"

    //网络异常提示语
    const val NETWORK_ERROR = "网络异常，请检查后重试!"
    //网络日志记录
    const val HTTP_LOG = "HTTP_LOG"
    /**
     * Evaluated on first access to Constant. It ends with a slash so that file names can be
     * appended directly.
     */
    val PIC_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/fdd/data/pictures/"
    const val APP_NAME = "蜂达达"
    const val APP_ID = "com.bratator.courier"

    /**
     * Id reserved for the built-in template. It is typed Long so that it compares with Long
     * template ids.
     */
    const val TEMPLATE_SYSTEM_ID = 99999L //系统模板ID
    /**
     * The status values 1, 0 and -1 mark a template as available, under review or not available.
     */
    const val TEMPLATE_AVAILABLE: Int = 1
    const val TEMPLATE_NOT_AVAILABLE: Int = -1
    const val TEMPLATE_REVIEWED: Int = 0

    const val TEMPLATE_NUMBER: String = "template_number"

    const val KEY_USER: String = "user"
    const val KEY_CONFIG: String = "config"
    const val KEY_GUIDE: String = "guide"
    const val KEY_TEMPLATE: String = "template"
    const val KEY_TEMPLATE_CHOOSE: String = "template_choose"

    const val KEY_LOGIN_TIME = "login_time"
    const val KEY_REGISTER_PASSWORD_FORGOT = "register_password_forgot"

    const val PASSWORD = "password"
    const val MOBILE = "mobile"
    const val REGISTER = "register"
    const val PASSWORD_FORGOT = "forgetPwd"

    const val LOGIN_FIRST = "first_login"
    const val LOGIN_FAIL_COUNT = "login_fail_count"
    const val LOGIN_LOCK_TIME = "login_lock_time"

    const val SMS_TEMPLATE = "sms_template"
    const val TEMPLATE_ID = "template_id"
    const val SMS_SEND = "send_template"
    const val SMS_EDIT_PHONE_CODE_TIPS: String = "sms_edit_phone_code_tips"
    const val SMS_EDIT_TEXT_PHONE_CODE_TIPS: String = "sms_edit_text_phone_code_tips"
    const val SMS_EDIT_ONLY_PHONE: String = "sms_edit_phone" //普通短信
    const val SMS_EDIT_ONLY_CODE_TIPS: String = "sms_edit_code_tips" //虚拟短信
    const val SMS_EDIT_ONLY_CODE_CONTINUE_NO_TIPS: String = "sms_edit_code_continue_no_tips" //虚拟短信
    const val SMS_EDIT_ONLY_CODE_NO_CONTINUE_NO_TIPS: String =
        "sms_edit_code_no_continue_no_tips" //虚拟短信
    const val SMS_MANUAL: String = "sms_manual"
    const val SMS_SCAN: String = "sms_scan"

    /**
     * Short action tags for template operations. Delete uses the abbreviated value del.
     */
    const val TEMPLATE_CREATE = "create"
    const val TEMPLATE_CHOOSE = "choose"
    const val TEMPLATE_MODIFY = "modify"
    const val TEMPLATE_DELETE = "del"

    /**
     * This key is distinct from TEMPLATE_NUMBER above, and the two keys must stay different
     * strings.
     */
    const val IS_TEMPLATE_NUMBER = "is_template_number"
    /**
     * These are bare labels. The *_TEXT variants below add one space on each side.
     */
    const val SMS_NUMBER = "编号"
    const val SMS_MOBILE = "联系方式"
    const val SMS_NUMBER_TEXT = " 编号 "
    const val SMS_MOBILE_TEXT = " 联系方式 "
    const val SMS_RESEND_CHANGE = "change_resend"
    const val SMS_RESEND_DIRECT = "direct_resend"

    // 编号标签
    const val TEMPLATE_LABEL_NUMBER = "goodsNumber"
    const val TEMPLATE_LABEL_PHONE = "phone"

    const val SCAN_MODE = "scan_mode"
    const val SMS_SCAN_CODE = "sms_scan_code"

    const val SMS_SCAN_LIST = "sms_scan_list"
    const val SMS_SEND_LIST = "sms_send_list"

    const val SCAN_MODE_SINGLE = "scan_mode_single"
    /**
     * The batch mode value starts with sms_ rather than scan_mode_, so compare against the
     * constant, not a prefix.
     */
    const val SCAN_MODE_BATCH = "sms_scan_batch"
    /**
     * Request code paired with scan-mode results. Any other request code used by the same caller
     * must differ.
     */
    const val SCAN_MODE_REQUEST_CODE = 1001

    const val TIME_CONFIG_01 = "time_config_01"

    const val SMS_CODE_01: String = "sms_code_01"
    const val SMS_CODE_02: String = "sms_code_02"
    const val SMS_CODE_03: String = "sms_code_03"
    const val SMS_CODE_04: String = "sms_code_04"
    const val SMS_CODE_LIST: String = "sms_code_list"

    /**
     * The only mutable member. It starts null and is shared by every reader of Constant.
     */
    var showToast: Toast? = null
}
