/*
 * Shows the splash layout fading in over one second, then opens MainActivity when isLogin() is
 * true and LoginActivity otherwise, and finishes. If the activity is only being brought to the
 * front of an existing task, it finishes at once without any UI or navigation.
 */
package com.bratator.courier.ui.splash

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bratator.courier.R
import com.bratator.courier.ui.login.LoginActivity
import com.bratator.courier.ui.main.MainActivity
import com.bratator.courier.util.isLogin

/**
 * 描述：进入app
 */
class SplashActivity : AppCompatActivity() {


    /**
     * 自定义的跟View
     */
    private var rootView: View? = null

    /**
     * view渐变的动画
     */
    private var animation: AlphaAnimation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity 被带到前台时不再重复启动，直接结束
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        // The root is inflated by hand so the same view can be passed to setContentView and also
        // carry the fade animation.
        rootView = View.inflate(this, R.layout.activity_splash, null);
        setContentView(rootView);
        windowManager.defaultDisplay.getMetrics(DisplayMetrics())
        //启动页面显示的文字
        val appTimeTv = findViewById<TextView>(R.id.app_time_tv)
        appTimeTv.text = "Copyright@Example2021-2022"
        // Alpha goes from 0 (invisible) to 1 (opaque). Set through setAnimation, it runs when the
        // view is first drawn.
        animation = AlphaAnimation(0f, 1.0f)
        animation!!.duration = 1000
        //为根布局使用动画
        rootView!!.setAnimation(animation)

        animation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            // Navigation waits for the fade to end, so the splash always stays for the full 1000
            // ms before the next screen.
            override fun onAnimationEnd(animation: Animation?) {

                if (isLogin()) {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))

                } else {
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                }
                // Finishing keeps the splash out of the back stack, so Back from the next screen
                // does not return here.
                finish()
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
    }
}
