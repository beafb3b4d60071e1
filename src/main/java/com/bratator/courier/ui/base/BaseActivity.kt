/*
 * Base activity that sets the subclass's layout, registers itself with ActivityManager for its
 * lifetime, runs the subclass's onInitView and then applies status bar styling through
 * ImmersionBar. If the network is unavailable at creation, it dismisses any loading dialog and
 * shows a long network-error toast. finish hides the soft keyboard first, and configRecyclerView
 * gives subclasses a vertical linear list with an optional divider.
 */
package com.bratator.courier.ui.base

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.common.ActivityManager
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.showLong
import com.gyf.barlibrary.ImmersionBar

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after onInitView returns, so subclass code in onInitView must not
     * touch it; onDestroy relies on it being set.
     */
    lateinit var immersionBar: ImmersionBar

    private val imm by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())

        // Added here and removed in onDestroy, so ActivityManager holds this activity only while
        // it is alive.
        ActivityManager.getInstance().addActivity(this)

        onInitView(savedInstanceState)

        immersionBar = ImmersionBar.with(this)
        initImmersionBar()

        if (!BestNetState.available()) {
            LoadingDialog.dismissLoading()
            showLong(this, "网络异常，请检查后重试")
        }
    }

    /**
     * Runs after onInitView; subclasses override it to restyle the status bar, using the
     * immersionBar instance already created.
     */
    protected open fun initImmersionBar() {
        immersionBar.statusBarColor(R.color.colorBar)
                .statusBarDarkFont(false)
                .fitsSystemWindows(true)
                .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar.destroy()
        ActivityManager.getInstance().removeActivity(this)
    }

    abstract fun setLayoutId(): Int

    abstract fun onInitView(savedInstanceState: Bundle?)

    override fun finish() {
        // Hides the keyboard only on the first finish call, while the window still has a focused
        // view to take the token from.
        if (!this.isFinishing) hideSoftKeyBoard()
        super.finish()
    }

    private fun hideSoftKeyBoard() {
        val view = this.currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    protected open fun configRecyclerView(recyclerView: RecyclerView, divider: Boolean = false) {
        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayoutManager
        if (divider) {
            val itemDecoration = DividerItemDecoration(recyclerView.context, linearLayoutManager.orientation)
            recyclerView.addItemDecoration(itemDecoration)
        }
    }
}
