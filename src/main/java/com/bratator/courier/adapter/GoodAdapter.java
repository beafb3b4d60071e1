/*
 * Grid adapter that shows each GoodBean as a card with name, stock, intro, price and a
 * Glide-loaded picture, and opens GoodDetailActivity for that good on tap. Rows are inflated from
 * the resource passed in. An MViewHolder is stored as the view's tag, so recycled views skip the
 * ButterKnife lookups.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.ui.GoodDetailActivity;

import java.util.List;

/**
 * .商品：
 * .gridView使用的适配器
 */
public class GoodAdapter extends BaseAdapter {

    private int resourceId;
    private List<GoodBean> list;
    /**
     * Used for inflating rows, loading images and starting the detail screen.
     */
    Context context;//外部Activity的上下文


    public GoodAdapter(Context context, List<GoodBean> list, int resource) {
       this.context = context;
        this.list = list;
        this.resourceId =resource;
    }

    /**
     * Replaces the list without redrawing; the caller must refresh the grid to show it.
     */
    public void setList(List<GoodBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MViewHolder holder ;
        if(convertView == null){
            convertView = View.inflate(context,resourceId,null);
            holder = new MViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (MViewHolder) convertView.getTag();
        }
        // Final so the click listener below can capture this row's good.
        final GoodBean goodBean= list.get(position);
        holder.mTVGoodName.setText(goodBean.getGoodName());
        holder.mTVGoodNum.setText("库存 "+goodBean.getGoodNum()+"件");
        holder.mTVGoodIntro.setText(goodBean.getGoodIntro());
        holder.mTVGoodPrice.setText("￥ "+goodBean.getGoodPrice());
        // The no_pic drawable shows while the image loads.
        Glide.with(context).load(goodBean.getGoodPicUrl()).placeholder(R.drawable.no_pic).into(holder.mIVGoodIcon);
         // The listener is replaced on every bind, so a recycled row opens the good it now shows,
         // not the one it was created for.
         holder.mLlGoodItem.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Intent intent = new Intent(context, GoodDetailActivity.class);
                 // The detail screen receives the good's id under the key "id".
                 intent.putExtra("id",goodBean.getId());
                 context.startActivity(intent);
             }
         });
        return convertView;
    }

    public static  class MViewHolder {

        @InjectView(R.id.IV_goodIcon)
        ImageView mIVGoodIcon;
        @InjectView(R.id.TV_goodName)
        TextView mTVGoodName;
        @InjectView(R.id.TV_goodPrice)
        TextView mTVGoodPrice;
        @InjectView(R.id.TV_goodIntro)
        TextView mTVGoodIntro;
        @InjectView(R.id.IV_goto)
        ImageView mIVGoto;
        @InjectView(R.id.TV_goodNum)
        TextView mTVGoodNum;
        @InjectView(R.id.ll_goodItem)
        LinearLayout mLlGoodItem;

        /**
         * ButterKnife fills the annotated fields from the view, so the layout must hold all seven
         * IDs.
         */
        public MViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
