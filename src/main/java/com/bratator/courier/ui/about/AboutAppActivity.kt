/*
 * Shows the about screen: a title bar with a customer-service link, a QR code generated once in
 * onInitView, a fixed version label and four tappable rows. onClick tells the rows apart by
 * comparing the clicked view with each one, and each branch logs a click event under activityName
 * before it acts. Saving the QR code takes two steps: onClick checks storage permission and either
 * saves at once or asks for it, and onRequestPermissionsResult resumes the save when the request
 * code matches and the permissions are held. saveImage depends on qrBitmap having been set in
 * onInitView.
 */
package com.bratator.courier.ui.about

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bratator.courier.R
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.REQUEST_CODE_READ_WRITE
import com.bratator.courier.util.Title
import com.bratator.courier.util.checkReadWritePermissions
import com.bratator.courier.util.dp2px
import com.bratator.courier.util.generateEncodedBitmap
import com.bratator.courier.util.hasPermissions
import com.bratator.courier.util.requestReadWritePermissions
import com.bratator.courier.util.saveBitmap2Device
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toWebActivity
import org.joda.time.DateTime

class AboutAppActivity : BaseActivity(), View.OnClickListener {

    /**
     * Screen name passed as the first argument to every UILog.clickEvent call here.
     */
    private val activityName = "关于我们"

    /**
     * Set in onInitView; if it stays null, saveImage refuses to save.
     */
    private var qrBitmap: Bitmap? = null
    private var viewBitmap: Bitmap? = null

    override fun setLayoutId(): Int = R.layout.activity_about_app

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, "关于我们")

        Title.setRightImageTitle(this, R.drawable.ic_customer_service, "客服咨询", View.OnClickListener {
            UILog.clickEvent(activityName, "客服咨询")
            toWebActivity(
                this@AboutAppActivity,
                "http://doc.example/discoverweb/article/getdraftarticle/606ff0d871897f04091ee066"
            )
        })

        // A square 220dp image, converted to pixels for this screen's density.
        qrBitmap = generateEncodedBitmap(
            "https://app.example/download.html",
            dp2px(this, 220),
            dp2px(this, 220)
        )

        findViewById<ImageView>(R.id.app_about_qr_code_iv).setImageBitmap(qrBitmap)

        // The version text is fixed here, not read from the package info.
        findViewById<TextView>(R.id.app_about_version_iv).text = "v1.0.3"

        findViewById<TextView>(R.id.app_about_version_info_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.app_about_save_picture_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.app_about_agreement_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.app_about_privacy_tv).setOnClickListener(this)
    }

    /**
     * Compares the clicked view with each row found by id; a view that matches none does nothing.
     */
    override fun onClick(view: View) {
        when (view) {
            findViewById<TextView>(R.id.app_about_version_info_tv) -> {
                UILog.clickEvent(activityName, "更新说明")
                startActivity(Intent(this@AboutAppActivity, UpdateDetailsActivity::class.java))
            }

            findViewById<TextView>(R.id.app_about_save_picture_tv) -> {
                UILog.clickEvent(activityName, "保存至相册")
                // Only saving needs storage permission; when it is missing, the save continues in
                // onRequestPermissionsResult.
                if (checkReadWritePermissions(this@AboutAppActivity)) {
                    //已经申请过权限，保存图片到相册
                    saveImage()
                } else {
                    //申请权限
                    requestReadWritePermissions(this@AboutAppActivity)
                }
            }

            findViewById<TextView>(R.id.app_about_agreement_tv) -> {
                UILog.clickEvent(activityName, "用户服务协议")
                toWebActivity(
                        this,
                        "http://doc.example/discoverweb/article/getdraftarticle/6061b1b345a143023a98a331"
                )
            }

            findViewById<TextView>(R.id.app_about_privacy_tv) -> {
                UILog.clickEvent(activityName, "用户隐私协议")
                toWebActivity(
                        this,
                        "http://doc.example/discoverweb/article/getdraftarticle/6061b38b71897f040904ecc3"
                )
            }
        }
    }

    /**
     * Other request codes are ignored; the check rereads the permissions with hasPermissions
     * instead of reading grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (REQUEST_CODE_READ_WRITE == requestCode) {
            if (hasPermissions(this@AboutAppActivity, permissions)) {
                saveImage()
            } else {
                showShort(this@AboutAppActivity, "请开启读写权限，再重试")
            }
        }
    }

    /**
     * Called from onClick and from the permission result; the save runs synchronously between
     * showing and dismissing the loading dialog.
     */
    private fun saveImage() {
        if (qrBitmap == null) {
            showShort(this@AboutAppActivity, "二维码生成失败，请退出重试")
            return
        }
        LoadingDialog.showLoading(this@AboutAppActivity, "正在保存")
        // viewBitmap is saved when it is set, otherwise qrBitmap; the current time in milliseconds
        // is appended to the file name so each save gets its own name.
        val result = if (viewBitmap != null) {
            saveBitmap2Device(
                this@AboutAppActivity,
                "IMG_FDD_QR_CODE_${DateTime.now().millis}",
                viewBitmap!!
            )
        } else {
            saveBitmap2Device(
                this@AboutAppActivity,
                "IMG_FDD_QR_CODE_${DateTime.now().millis}",
                qrBitmap!!
            )
        }
        // The dialog is closed before the result toast appears, and the toast reports the Boolean
        // from saveBitmap2Device.
        LoadingDialog.dismissLoading()
        showShort(this@AboutAppActivity, if (result) "保存成功" else "保存失败，请重试")
    }
}
