/*
 * Shows sign categories: each row is a type name over a nested grid of that category's signs,
 * built with a new SignGridAdapter. This adapter is the click listener of every grid. A click
 * looks up the sign in the clicked grid's own data list and passes its name and id to the
 * registered callback.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.customview.MyGridView;
import com.bratator.courier.domain.SignInfo;

import java.util.List;

public class SignAdapter extends CommonAdapter<SignInfo> implements AdapterView.OnItemClickListener {
    Context context;
    private List<SignInfo> dataList;

    public void setCallBack(SignAdapter.onItemCallBack onItemCallBack) {
        this.onItemCallBack = onItemCallBack;
    }
    private onItemCallBack onItemCallBack;

    public interface onItemCallBack {
        void onCallBack(String signName,int signId);
    }

    public SignAdapter(Context context, List<SignInfo> datas, int resId) {
        super(context, datas, resId);
        this.context = context;
        dataList = datas;
    }

    @Override
    public void convert(ViewHolder holder, SignInfo signInfo) {
        TextView view = (TextView) holder.getView(R.id.tv_signlist_name);
        MyGridView gridView = (MyGridView) holder.getView(R.id.grid_sign);
        holder.setText(R.id.tv_signlist_name, signInfo.getType());
        SignGridAdapter adapter = new SignGridAdapter(context, signInfo.getList(), R.layout.sign_grid_item);
        gridView.setAdapter(adapter);
        // One listener serves all grids, which works because onItemClick reads its data from the
        // grid that was clicked.
        gridView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        int signID = ((SignGridAdapter) parent.getAdapter()).getDataList().get(position).getId();
        String sign= ((SignGridAdapter) parent.getAdapter()).getDataList().get(position).getSignName();
        // setCallBack must have been called before any click, because the callback is used without
        // a null check.
        onItemCallBack.onCallBack(sign, signID);
    }
}
