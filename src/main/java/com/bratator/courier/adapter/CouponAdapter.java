/*
 * Shows coupons in one of three row layouts chosen by status: status 1 uses the valid layout, 3
 * the invalid one, and any other value the used one. getItemViewType makes that choice, and
 * getView inflates or reuses a row of the matching layout through ViewHolder.get. convert repeats
 * the same status test to write the money, title, end date and spending rule into that layout's
 * own view IDs.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bratator.courier.R;
import com.bratator.courier.domain.CouponInfo;

import java.util.List;

public class CouponAdapter extends BaseAdapter {
    List<CouponInfo> datas;
    int resIdValid;
    int resIdUsed;
    int resIdInvalid;
    LayoutInflater inflater;
    Context context;



    /**
     * Note the argument order: the invalid layout comes before the used layout.
     */
    public CouponAdapter(Context context, List<CouponInfo> datas, int resIdValid,
                         int resIdInvalid,int resIdUsed) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
        this.resIdValid = resIdValid;
        this.resIdInvalid = resIdInvalid;
        this.resIdUsed = resIdUsed;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public CouponInfo getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public int getViewTypeCount() {
        // Three types let the list recycle a row only into another row of the same layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        CouponInfo couponInfo = datas.get(position);
        // Concatenating with an empty string compares the status as text, so anything other than 1
        // or 3 falls through to type 1.
        if("1".equals(""+couponInfo.getStatus())){//有效
            return 0;
        }else if("3".equals(""+couponInfo.getStatus())){//无效
            return 2;
        }else{
            return 1;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
       // Each branch passes its own layout, so the view IDs written in convert exist in the row it
       // gets back.
       if(getItemViewType(position) == 0){
           holder = ViewHolder.get(context,view,viewGroup,resIdValid,position);
           convert(holder,getItem(position));
       }else if(getItemViewType(position) == 1) {
           holder = ViewHolder.get(context,view,viewGroup,resIdUsed,position);
           convert(holder,getItem(position));
       }else{
           holder = ViewHolder.get(context,view,viewGroup,resIdInvalid,position);
           convert(holder,getItem(position));
       }
        return holder.getConvertView();
    }
    public   void convert(ViewHolder holder,CouponInfo t){
        if("1".equals(""+t.getStatus())){
            // Money and quota are shown as the stored value divided by 1000; for example, a quota
            // of 20000 reads as 满20 when the getter returns an integer.
            holder.setText(R.id.tv_couponvalid_money,"￥"+t.getMoney()/1000);
            holder.setText(R.id.tv_couponvalid_title,"[新用户注册]￥"+t.getMoney()/1000+"员代金券");
            holder.setText(R.id.tv_couponvalid_enddate,"有效期至:"+t.getExpiredDate());
            holder.setText(R.id.tv_couponvalid_rule,"满"+t.getQuota()/1000+"可用");
        }else if(!"3".equals(""+t.getStatus())){
            holder.setText(R.id.tv_couponused_money,"￥"+t.getMoney()/1000);
            holder.setText(R.id.tv_couponused_title,"[新用户注册]￥"+t.getMoney()/1000+"员代金券");
            holder.setText(R.id.tv_couponused_enddate,"有效期至:"+t.getExpiredDate());
            holder.setText(R.id.tv_couponused_rule,"满"+t.getQuota()/1000+"可用");
        }else{
            holder.setText(R.id.tv_couponinvalid_money,"￥"+t.getMoney()/1000);
            holder.setText(R.id.tv_couponinvalid_title,"[新用户注册]￥"+t.getMoney()/1000+"员代金券");
            holder.setText(R.id.tv_couponinvalid_enddate,"有效期至:"+t.getExpiredDate());
            holder.setText(R.id.tv_couponinvalid_rule,"满"+t.getQuota()/1000+"可用");
        }

    }
}
