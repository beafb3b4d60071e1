/*
 * Fills in a shared title bar, either in an Activity or in a Fragment's view, by looking up fixed
 * view ids. Each call makes its piece visible and sets its text, image or click handler. The
 * Fragment overloads go through fragment.view, so they do nothing while that view is null. Missing
 * views are skipped through safe calls, except in removeRightTitle and for the image in
 * setRightImageTitle, which use !! and throw NullPointerException.
 */
package com.bratator.courier.util

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bratator.courier.R

object Title {

    /**
     * 设置左边返回
     */
    fun setBack(activity: Activity) {
        // The default back action closes the activity.
        val backView = activity.findViewById<View>(R.id.bar_back_rl)
        backView?.visibility = View.VISIBLE
        backView?.setOnClickListener { activity.finish() }
    }

    /**
     * The caller's listener replaces the default finish() behaviour.
     */
    fun setBack(activity: Activity, listener: View.OnClickListener) {
        val backView = activity.findViewById<View>(R.id.bar_back_rl)
        backView?.visibility = View.VISIBLE
        backView?.setOnClickListener(listener)
    }

    /**
     * 设置标题
     */
    fun setTitle(activity: Activity, title: CharSequence) {
        val titleView = activity.findViewById<TextView>(R.id.bar_name_tv)
        titleView?.visibility = View.VISIBLE
        titleView?.text = title
    }

    /**
     * title is a string resource id. fragment.view is null before onCreateView and after the view
     * is destroyed, and in those cases nothing changes.
     */
    fun setTitle(fragment: Fragment, title: Int) {
        val titleView = fragment.view?.findViewById<TextView>(R.id.bar_name_tv)
        titleView?.visibility = View.VISIBLE
        titleView?.setText(title)
    }

    /**
     * 设置右侧标题
     */
    fun setRightTitle(activity: Activity, title: CharSequence, listener: View.OnClickListener) {
        val textView = activity.findViewById<TextView?>(R.id.bar_right_text_tv)
        textView?.visibility = View.VISIBLE
        textView?.text = title
        textView?.setOnClickListener(listener)
    }

    fun setRightTitle(fragment: Fragment, title: Int, listener: View.OnClickListener) {
        val textView = fragment.view?.findViewById<TextView?>(R.id.bar_right_text_tv)
        textView?.visibility = View.VISIBLE
        textView?.setText(title)
        textView?.setOnClickListener(listener)
    }

    /**
     * The view is hidden only when its current text equals title, so a different right title stays
     * visible.
     */
    fun removeRightTitle(activity: Activity, title: CharSequence) {
        val textView: TextView = activity.findViewById<TextView>(R.id.bar_right_text_tv)!!
        if (textView.text == title) {
            textView.visibility = View.GONE
        }
    }

    fun setRightImageTitle(
        activity: Activity,
        resId: Int,
        title: CharSequence,
        listener: View.OnClickListener
    ) {
        // Only the layout gets the click listener, so taps on the image or the text reach it
        // through the layout.
        val layout = activity.findViewById<LinearLayout?>(R.id.bar_right_image_text_rl)
        val image = activity.findViewById<ImageView>(R.id.bar_right_image_text_iv)
        val textView = activity.findViewById<TextView?>(R.id.bar_right_image_text_tv)
        layout?.visibility = View.VISIBLE
        image?.visibility = View.VISIBLE
        // If the image view is absent this throws, unlike the safe calls around it.
        image!!.setImageResource(resId)
        textView?.visibility = View.VISIBLE
        textView?.text = title
        layout?.setOnClickListener(listener)
    }
}
