/*
 * Base fragment that can also act as a dialog: it inflates the subclass's layout and calls
 * onInitView only once the host activity is attached. showAsDialog reaches the activity's support
 * FragmentManager and shows the fragment, skipping managers that are destroyed and fragments that
 * are already tagged or added. If show throws, it adds the fragment through a transaction
 * committed with state loss allowed. Both showAsDialog overloads return this for chaining.
 */
package com.bratator.courier.ui.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratator.courier.R
import com.bratator.courier.util.logI

abstract class BaseFragment : AppCompatDialogFragment() {

    private val TAG = javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(setLayoutId(), container, false)
    }

    abstract fun setLayoutId(): Int

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs onInitView only while the fragment is attached to a live activity.
        if (isAdded && activity != null) {
            onInitView(savedInstanceState)
        }
    }

    abstract fun onInitView(savedInstanceState: Bundle?)

    protected open fun configRecyclerView(recyclerView: RecyclerView, divider: Boolean = false) {
        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayoutManager
        if (divider) {
            val itemDecoration = DividerItemDecoration(recyclerView.context, linearLayoutManager.orientation)
            recyclerView.addItemDecoration(itemDecoration)
        }
    }

    fun showAsDialog(activity: Activity): BaseFragment {
        try {
            // Non-FragmentActivity hosts only produce a log line, and the fragment is not shown.
            if (activity is FragmentActivity) {
                showAsDialog(activity.supportFragmentManager)
            } else {
                logI(TAG, "The activity must be FragmentActivity")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    private fun showAsDialog(fragmentManager: FragmentManager): BaseFragment {
        try {
            if (fragmentManager.isDestroyed) {
                logI(TAG, "Can't access AppView from onDestroy")
                return this
            }

            // A non-null tag means it was already shown, because both show paths tag it with the
            // canonical class name.
            if (tag != null || isAdded) {
                logI(TAG, "this Fragment already added")
                return this
            }

            // A theme of 0 means no style has been chosen yet, so the no-title animated style is
            // applied while keeping any theme a subclass set.
            if (theme == 0) {
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AnimateDialog)
            }
            show(fragmentManager, this.javaClass.canonicalName)
        } catch (ignored: Exception) {
            // show throws IllegalStateException once the host state is saved; adding it with
            // commitAllowingStateLoss still attaches the fragment.
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(this, this.javaClass.canonicalName)
            fragmentTransaction.commitAllowingStateLoss()
        }
        return this
    }
}
