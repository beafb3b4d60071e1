/*
 * A title-less dialog that shows an image, optionally rotating, with an optional message below it.
 * The constructor values are stored in fields and applied in onCreate, so changing text, resImg or
 * resAnim after onCreate has run is not reapplied by this code.
 */
package com.bratator.courier.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator

import com.bratator.courier.R

import kotlinx.android.synthetic.main.dialog_square.*

class SquareDialog(context: Context, message: String?, srcImg: Int, isAnim: Boolean) : Dialog(context, R.style.LoadingDialog) {
    var text: String? = message
    var resImg = srcImg
    var resAnim = isAnim
    // Loaded at construction so onCreate can start it right away.
    var animation: Animation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_square)
        // Outside touches do not close it, but cancelable is left unchanged here.
        setCanceledOnTouchOutside(false)

        square_iv.setImageResource(resImg)

        if (resAnim) {
            // A linear interpolator keeps the rotation at a steady speed instead of easing.
            animation.interpolator = LinearInterpolator()
            square_iv.startAnimation(animation)
        } else {
            square_iv.clearAnimation()
        }

        // A null or empty message hides the text view entirely, leaving the image alone.
        if (text.isNullOrEmpty()) {
            square_tv.visibility = View.GONE
        } else {
            square_tv.visibility = View.VISIBLE
            square_tv.text = text
        }

    }

}
