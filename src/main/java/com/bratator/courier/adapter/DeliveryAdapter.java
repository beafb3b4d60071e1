/*
 * Binds each logistics progress step to a row. Time and description appear in grey with a plain
 * divider, or in the theme yellow with the completed divider when the step's getExpTextName value
 * is "0".
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.domain.DeliveryInfo;

import java.util.List;

/**
 * 物流进度适配器
 */
public class DeliveryAdapter extends CommonAdapter<DeliveryInfo> {
    private Context mContext;
    public DeliveryAdapter(Context context, List<DeliveryInfo> datas, int resId) {
        super(context, datas, resId);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder holder, DeliveryInfo t) {
        TextView time = (TextView) holder.getView(R.id.tv_deliveryinfoitem_time);
        TextView content = (TextView) holder.getView(R.id.tv_deliveryinfoitem_desc);
        time.setText(t.getTime());
        content.setText(t.getDetail());
        // Grey is set first on every bind because a recycled row may still be yellow from an
        // earlier step.
        time.setTextColor(context.getResources().getColor(R.color.charge_gray_color));
        content.setTextColor(context.getResources().getColor(R.color.charge_gray_color));
        ImageView mIvDevider = (ImageView) holder.getView(R.id.iv_delivery_devider);
        // Only the exact string "0" highlights; null or any other text takes the grey branch.
        if("0".equals(t.getExpTextName())){
            time.setTextColor(context.getResources().getColor(R.color.themeyellow));
            content.setTextColor(context.getResources().getColor(R.color.themeyellow));
            mIvDevider.setImageResource(R.drawable.delivery_devider_ok);
        }else{
            mIvDevider.setImageResource(R.drawable.delivery_devider);
        }
    }
}
