/*
 * A RecyclerView adapter base that inflates one data-binding layout for its rows and keeps its
 * items in its own list. Each bind first attaches click and long-click listeners to the binding
 * root, capturing the row's position, then calls the abstract onBindView with the binding. The
 * data methods change the list and send matching fine-grained notifications, and a removal also
 * refreshes the rows after it so their captured positions are rebound.
 */
package com.ixvoro.android.kit.view.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * T is the generated binding class of the layout, and V is the item type.
 */
public abstract class BaseBindingAdapter<T extends ViewDataBinding, V> extends RecyclerView.Adapter<BaseBindingAdapter.BindingHolder<T>> {

    private int layoutId;
    private List<V> dataList = new ArrayList<>();
    /**
     * Both default to true and are read at bind time, so a change applies to rows bound
     * afterwards.
     */
    private boolean onItemClick = true, onItemLongClick = true;

    public BaseBindingAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void setOnItemClick(boolean onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnItemLongClick(boolean onItemLongClick) {
        this.onItemLongClick = onItemLongClick;
    }

    @NonNull
    @Override
    public BindingHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored, and the single layoutId is passed on.
        return newViewHolder(parent, layoutId);
    }

    protected BindingHolder<T> newViewHolder(ViewGroup parent, int layoutId) {
        // The layout must be a data-binding layout whose generated class is T, because the cast is
        // unchecked.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), layoutId, parent, false);
        return newViewHolder((T) binding);
    }

    /**
     * Overridable so a subclass can return its own holder built around the binding.
     */
    protected BindingHolder<T> newViewHolder(T binding) {
        return new BindingHolder<>(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull final BindingHolder<T> holder, int position) {
        // Listeners are reattached on every bind because holders are recycled, and the captured
        // index must match the row now shown.
        setOnItemClick(holder, position);
        onBindView(holder.mBinding, position);
    }

    private void setOnItemClick(@NonNull final BindingHolder<T> holder, int position) {
        final int index = position;
        if (onItemClick) {
            holder.mBinding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(holder.mBinding, index);
                }
            });
        } else {
            // Clearing matters for recycled holders that may still carry a listener from a bind
            // made while the flag was true.
            holder.mBinding.getRoot().setOnClickListener(null);
        }
        if (onItemLongClick) {
            holder.mBinding.getRoot().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(holder.mBinding, index);
                }
            });
        } else {
            holder.mBinding.getRoot().setOnLongClickListener(null);
        }
    }

    public abstract void onBindView(T binding, int index);

    public void onItemClick(T binding, int index) {

    }

    /**
     * The default false leaves the long click unconsumed.
     */
    public boolean onItemLongClick(T binding, int index) {
        return false;
    }

    /*------------------ ViewHolder ------------------*/

    public static class BindingHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

        public final T mBinding;

        BindingHolder(T binding) {
            super(binding.getRoot());
            mBinding = binding;
        }
    }

    /*------------------ 数据处理 ------------------*/

    public List<V> getDataList() {
        // Returns the live list, so changing it directly sends no notifications.
        return dataList;
    }

    public V getItem(int index) {
        // An index out of range, including -1, gives null rather than an exception.
        if (index >= 0 && index < getItemCount()) {
            return dataList.get(index);
        }
        return null;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setDataList(List<V> list) {
        // Old rows are removed as one range and the new ones inserted. For example, 3 old and 5
        // new items send remove(0,3) then insert(0,5). A null list leaves the adapter empty, and
        // elements are copied into the adapter's own list.
        int size = dataList.size();
        dataList.clear();
        notifyItemRangeRemoved(0, size);
        if (list != null) {
            dataList.addAll(list);
            notifyItemRangeInserted(0, dataList.size());
        }
    }

    public void addData(V... objs) {
        addDataList(Arrays.asList(objs));
    }

    public void addDataList(List<V> list) {
        // Appends after the current rows: with 4 items and a 2-item list, this notifies
        // insert(4,2). A null or empty list does nothing.
        int startIndex = getItemCount();
        if (list != null && !list.isEmpty()) {
            dataList.addAll(list);
            notifyItemRangeInserted(startIndex, dataList.size() - startIndex);
        }
    }

    public void removeItem(V obj) {
        if (obj != null) {
            // Matches the first occurrence by equals. An absent item gives -1, which the index
            // overload ignores.
            removeItem(dataList.indexOf(obj));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            dataList.remove(index);
            // Rows after the removed one shift up, so they are rebound to refresh their captured
            // indices. Removing index 1 of 5 sends removed(1) then changed(1,3).
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, getItemCount() - index);
        }
    }
}
