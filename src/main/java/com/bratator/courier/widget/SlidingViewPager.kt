package com.bratator.courier.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

/**
 * A ViewPager that reports swipes past its ends: a rightward drag on the first page or a leftward
 * drag on the last page calls OnSlidingListener. onTouchEvent records the start point on down, or
 * on the first move if down was not caught on an end page. It judges the drag on up or cancel,
 * always resets the start point, and passes every event on to ViewPager.
 */
class SlidingViewPager : ViewPager {

    private var downX: Int = 0
    private var downY: Int = 0
    /**
     * Until a listener is set, swipes past the ends do nothing.
     */
    private var onSlidingListener: OnSlidingListener? = null

    interface OnSlidingListener {
        fun onLeftToRightSliding()
        fun onRightToLeftSliding()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * 分发触摸事件时捕获 IllegalArgumentException，避免崩溃
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // Any IllegalArgumentException thrown by the base dispatch is logged, and the event is
            // reported as unhandled.
            false
        }
    }

    /**
     * 在第一页或最后一页记录按下位置，抬起时水平滑动超过阈值则回调越界滑动
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isFirstPage() || isLastPage()) {
                    downX = ev.x.toInt()
                    downY = ev.y.toInt()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isFirstPage() || isLastPage()) {

                    // (0,0) means no start point has been recorded, as when the drag paged onto an
                    // end page after it began.
                    if (downX == 0 && downY == 0) {
                        downX = ev.x.toInt()
                        downY = ev.y.toInt()
                    }
                }

            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {


                if (isFirstPage()) {
                    val moveX = (ev.x - downX).toInt()
                    val moveY = (ev.y - downY).toInt()
                    // A drag must move more than 80 pixels horizontally and more horizontally than
                    // vertically. For example, down at (100,50) and up at (200,80) gives moveX 100
                    // and moveY 30, which fires the callback.
                    if (moveX > 0 && moveX > 80 && moveX > Math.abs(moveY)
                    ) {
                        onSlidingListener?.let {
                            it.onLeftToRightSliding()
                            downX = 0
                            downY = 0
                        }
                    }
                }
                if (isLastPage()) {
                    val moveX = (ev.x - downX).toInt()
                    val moveY = (ev.y - downY).toInt()
                    if (moveX < 0 && abs(moveX) > 80 && abs(moveX) > abs(moveY)) {
                        onSlidingListener?.let {
                            it.onRightToLeftSliding()
                            downX = 0
                            downY = 0
                        }
                    }
                }

                // The start point is reset whether or not a callback fired, so the next gesture
                // starts fresh.
                downX = 0
                downY = 0


            }

        }
        return super.onTouchEvent(ev)
    }

    /**
     * 是否是最后一页
     */
    private fun isLastPage(): Boolean {
        val currentPos = currentItem
        // With no adapter there is no last page, while isFirstPage needs only currentItem 0.
        return adapter != null && currentPos + 1 == adapter!!.count
    }

    /**
     * 是否是第一页
     */
    private fun isFirstPage(): Boolean {
        return currentItem == 0
    }

    fun setOnSlidingListener(listener: OnSlidingListener) {
        onSlidingListener = listener
    }
}
