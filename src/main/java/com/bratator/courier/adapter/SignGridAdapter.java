/*
 * Fills each sign grid cell with its sign name from a list of SignBean.
 */
package com.bratator.courier.adapter;

import android.content.Context;

import com.bratator.courier.R;
import com.bratator.courier.domain.SignInfo;

import java.util.List;

public class SignGridAdapter extends CommonAdapter<SignInfo.SignBean> {
    private List<SignInfo.SignBean> dataList;

    /**
     * Exposes the backing list so a click handler can map a grid position to its sign.
     */
    public List<SignInfo.SignBean> getDataList() {
        return dataList;
    }

    public SignGridAdapter(Context context, List<SignInfo.SignBean> datas, int resId) {
        super(context, datas, resId);
        dataList = datas;
    }

    @Override
    public void convert(ViewHolder holder, SignInfo.SignBean signBean) {
        holder.setText(R.id.sign_grid_text,signBean.getSignName());
    }


}
