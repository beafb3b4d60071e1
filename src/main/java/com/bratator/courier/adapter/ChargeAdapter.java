/*
 * Fills each recharge record row of a list from a ChargeInfo, using the shared view-holder binding
 * of CommonAdapter.
 */
package com.bratator.courier.adapter;

import android.content.Context;

import com.bratator.courier.R;
import com.bratator.courier.domain.ChargeInfo;

import java.util.List;

/**
 * .充值记录适配器
 */
public class ChargeAdapter extends CommonAdapter<ChargeInfo> {

    public ChargeAdapter(Context context, List<ChargeInfo> datas, int resId) {
        super(context, datas, resId);
    }

    @Override
    public void convert(ViewHolder holder, ChargeInfo t) {
            holder.setText(R.id.tv_chargeitem_time, t.getCreateTime());
            // The money string is parsed and divided by 1000, so "5000" shows as ￥5.0; a null or
            // non-numeric value throws.
            holder.setText(R.id.tv_chargeitem_money, "￥" + Float.parseFloat(t.getMoney())/1000);
            holder.setText(R.id.tv_chargeitem_type, t.getType());
    }
}
