/*
 * Lists shop orders from a list of OrderBean, inflating the given layout resource for each row and
 * caching its four text views in a ViewHolder bound by Butter Knife. Each row shows the time,
 * order number and amount with fixed labels, plus a status text and color chosen from the order
 * status code.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bratator.courier.R;
import com.bratator.courier.bean.OrderBean;

import java.util.List;

public class ShopOrderAdapter extends BaseAdapter {

    private List<OrderBean> list;
    private Context mContext;
    private int resourceId;

    public ShopOrderAdapter(Context mContext, List<OrderBean> list, int resource) {
        super();
        this.mContext = mContext;
        this.resourceId = resource;
        this.list = list;
    }

    /**
     * Only swaps the reference; the list redraws with the new data after notifyDataSetChanged.
     */
    public void setList(List<OrderBean> list) {
        this.list = list;
    }

    /**
     * 获取长度
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * 获取对象
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 获取id
     */
    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids do not follow an order when the list
        // changes.
        return position;
    }

    /**
     * 每个View显示的样式
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        OrderBean orderBean = list.get(position);
        int orderStatus = orderBean.getOrderStatus();

        ViewHolder viewHolder;
        // A new row is inflated and bound once; a recycled row reuses the holder stored in its
        // tag, so every field below must be set on each call.
        if (convertView == null) {
            convertView = View.inflate(mContext, resourceId, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);// 复用convertView时直接取出已保存的Holder，不再重新加载布局
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mTVOrderTime.setText("下单时间：" + orderBean.getOrderTime());
        viewHolder.mTVOrderNumber.setText("订单编号：" + orderBean.getOrderNumber());
        viewHolder.mTVOrderPayNum.setText("订单金额：¥" + orderBean.getOrderPayNum());
        //1代表待发货，2代表待收货，3代表已签收
        if (orderStatus == 1) {
            viewHolder.mTVOrderStatus.setText("待发货");
            viewHolder.mTVOrderStatus.setTextColor(mContext.getResources().getColor(R.color.check_red));
        } else if (orderStatus == 2) {
            viewHolder.mTVOrderStatus.setText("待收货");
            viewHolder.mTVOrderStatus.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
        } else if (orderStatus == 3) {
            viewHolder.mTVOrderStatus.setText("已签收");
            viewHolder.mTVOrderStatus.setTextColor(mContext.getResources().getColor(R.color.check_green));
        }
        return convertView;
    }


    /**
     * The fields are package-visible so the generated injector in the same package can assign
     * them; the constructor binds them from the row view.
     */
    public static class ViewHolder {

        @InjectView(R.id.TV_orderNumber)
        TextView mTVOrderNumber;
        @InjectView(R.id.TV_orderTime)
        TextView mTVOrderTime;
        @InjectView(R.id.TV_orderPayNum)
        TextView mTVOrderPayNum;
        @InjectView(R.id.TV_orderStatus)
        TextView mTVOrderStatus;

        public ViewHolder(View view) {
            // 绑定控件
            ButterKnife.inject(this, view);
        }
    }

}
