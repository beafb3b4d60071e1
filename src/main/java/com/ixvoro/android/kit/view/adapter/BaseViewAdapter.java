/*
 * A RecyclerView adapter base that inflates one layout per row into a plain ViewHolder and keeps
 * its items in its own list. Each bind attaches click and long-click listeners that capture the
 * row position, then calls the abstract onBindView, which fills the holder's itemView. The data
 * methods change the list and send range notifications, and a removal rebinds the rows after it so
 * their captured positions stay current.
 */
package com.ixvoro.android.kit.view.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 基类BaseViewAdapter，规范统一的页面类，便于管理
 */

public abstract class BaseViewAdapter<T> extends RecyclerView.Adapter<BaseViewAdapter.ViewHolder> {

    private int layoutId;
    private List<T> dataList = new ArrayList<>();
    private boolean onItemClick = true, onItemLongClick = true;

    public BaseViewAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Goes through getLayoutId, so a subclass overriding it changes the inflated layout.
        // viewType is ignored.
        return newViewHolder(parent, getLayoutId());
    }

    protected ViewHolder newViewHolder(ViewGroup parent, int layoutId) {
        // Inflated with the parent for layout parameters but not attached, because RecyclerView
        // attaches it.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return newViewHolder(rootView);
    }

    /**
     * Overridable so a subclass can return a ViewHolder subclass that wraps the row view.
     */
    protected ViewHolder newViewHolder(View rootView) {
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Listeners are set on every bind so that a recycled holder's captured index matches its
        // current row.
        setOnItemClick(holder, position);
        onBindView(holder, position);
    }

    private void setOnItemClick(@NonNull final ViewHolder holder, int position) {
        final int index = position;
        // When a flag is false, no listener is set here. The flags are read at bind time.
        if (onItemClick) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(holder, index);
                }
            });
        }
        if (onItemLongClick) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(holder, index);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public abstract void onBindView(ViewHolder holder, int position);

    public void onItemClick(ViewHolder holder, int index) {
    }

    /**
     * Returning false leaves the long click unconsumed.
     */
    public boolean onItemLongClick(ViewHolder holder, int index) {
        return false;
    }

    /*------------------ ViewHolder ------------------*/

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View rootView) {
            super(rootView);
        }
    }

    /*------------------ 数据处理 ------------------*/

    public List<T> getDataList() {
        // Returns the live list, so direct edits bypass notifications.
        return dataList;
    }

    public T getItem(int index) {
        // An index out of range, including -1, gives null.
        if (index >= 0 && index < getItemCount()) {
            return dataList.get(index);
        }
        return null;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setDataList(List<T> list) {
        // For example, 2 old and 4 new items send remove(0,2) then insert(0,4). A null list leaves
        // the adapter empty.
        int size = dataList.size();
        dataList.clear();
        notifyItemRangeRemoved(0, size);
        if (list != null) {
            dataList.addAll(list);
            notifyItemRangeInserted(0, dataList.size());
        }
    }

    public void addData(T... objs) {
        addDataList(Arrays.asList(objs));
    }

    public void addDataList(List<T> list) {
        int startIndex = getItemCount();
        if (list != null && !list.isEmpty()) {
            dataList.addAll(list);
            // The count is the number actually appended; for example, 6 rows plus 3 notify
            // insert(6,3).
            notifyItemRangeInserted(startIndex, dataList.size() - startIndex);
        }
    }

    public void removeItem(T obj) {
        if (obj != null) {
            // Uses the first equals match. An absent item gives -1, and nothing happens.
            removeItem(dataList.indexOf(obj));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            dataList.remove(index);
            notifyItemRemoved(index);
            // Shifted rows are rebound so their captured indices update. Removing index 0 of 3
            // sends removed(0) and changed(0,2).
            notifyItemRangeChanged(index, getItemCount() - index);
        }
    }
}
