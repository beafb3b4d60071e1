/*
 * Base list adapter that serves items from a caller-owned list and builds every row from one
 * layout resource. getView obtains a holder through ViewHolder.get for the recycled view and
 * position. It hands that holder and the item to the subclass's convert, then returns the holder's
 * view.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    List<T> datas;
    int resId;
    LayoutInflater inflater;
    Context context;

    public CommonAdapter(Context context, List<T> datas,int resId) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
        this.resId = resId;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = ViewHolder.get(context,view,viewGroup,resId,i);
        convert(holder,getItem(i));
        return holder.getConvertView();
    }
    /**
     * Subclasses fill the holder's views from the item on every call.
     */
    public abstract void convert(ViewHolder holder,T t);
}
