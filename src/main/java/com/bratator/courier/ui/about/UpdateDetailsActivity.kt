/*
 * Lists release notes in a vertical RecyclerView: onInitView sets the layout manager, attaches
 * UpdateDetailsAdapter, then adds a single UpdateItem built from string resources. The adapter
 * binds each item's version and content into the two text views of its row layout.
 */
package com.bratator.courier.ui.about

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.other.UpdateItem
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.util.Title

class UpdateDetailsActivity:BaseActivity() {

    /**
     * Nullable because it is created only in onInitView.
     */
    private var listAdapter: UpdateDetailsAdapter ?= null

    override fun setLayoutId(): Int = R.layout.activity_update_details

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, "更新说明")

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        listAdapter =UpdateDetailsAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

        // Added after the adapter is attached, so the list shows the new row.
        listAdapter?.addData(
            UpdateItem(
                resources.getString(R.string.version_1_0_0),
                resources.getString(R.string.version_1_0_0_content)
            )
        )
    }

    /**
     * Null is passed as the initial data, so the list starts empty and rows come only through
     * addData.
     */
    class UpdateDetailsAdapter: BaseQuickAdapter<UpdateItem, BaseViewHolder>(R.layout.view_update_details_item, null){

        /**
         * Called for each bound row; both ids must exist in view_update_details_item.
         */
        override fun convert(holder: BaseViewHolder, item: UpdateItem) {
            holder.setText(R.id.app_version_tv, item.version)
            holder.setText(R.id.app_content_tv, item.content)
        }

    }

}
