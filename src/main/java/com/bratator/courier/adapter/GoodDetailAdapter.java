/*
 * Builds a product detail page as a RecyclerView list: a banner row, a row with the good's basic
 * info, one row per detail picture and a closing row. The row count is always the picture count
 * plus three, and getItemViewType derives each row's type from its position alone. Binding the
 * info row stores its GoodHolder. The chosen quantity, size and travelMoney are read back from
 * that holder later.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bratator.courier.R;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.holder.BannerHolder;
import com.bratator.courier.holder.GoodEndHolder;
import com.bratator.courier.holder.GoodHolder;
import com.bratator.courier.holder.GoodPicHolder;
import com.bratator.courier.inter.MyItemClickListener;
import com.bratator.courier.inter.MyItemLongClickListener;

import java.util.List;

/**
 * 商品详情页设置
 */
public class GoodDetailAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<GoodBean> goodList;
    private List<String> goodDetail;
    private List<String> mGoodShowPicList;
    private List<String> mBannerPicList;


    /**
     * Set only when the info row is bound with a non-empty goodList; null until then.
     */
    private GoodHolder mGoodHolder;

    /**
     * Handed to GoodHolder only when it is created, so listeners must be set before the info row
     * is first built.
     */
    private MyItemClickListener mItemClickListener = null;
    private MyItemLongClickListener mItemLongClickListener = null;

    public GoodDetailAdapter(Context context,List<GoodBean> list,List<String> detail,
                             List<String> b,List<String> s) {
        goodList = list;
        this.context = context;
        goodDetail = detail;
        mGoodShowPicList = s;
        mBannerPicList = b;
    }


    /**
     * 填充数据
     */
    public void setData(List<GoodBean> goodList,List<String> goodDetail,
                        List<String> mBannerPicList,List<String> mGoodShowPicList){
        // Only swaps references; nothing is redrawn until the caller notifies the adapter.
        this.goodList = goodList;
        this.goodDetail = goodDetail;
        this.mGoodShowPicList = mGoodShowPicList;
        this.mBannerPicList = mBannerPicList;
    }

    /**
     * 获取选定的数量
     */

    public int getChooseNum(){
        // Reads the info row's holder, so call only after that row has been bound; before that
        // mGoodHolder is null.
        return mGoodHolder.num;
    }

    /**
     * 获取选定的尺码
     */
    public int getChooseSize(){
        return mGoodHolder.size;
    }

    /**
     * 获取travelMoney
     */
    public int getTravelMoney(){
        return mGoodHolder.travelMoney;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 3;
        // With two pictures the count is 5: position 0 is the banner, 1 the info, 2 and 3 the
        // pictures, and 4 the end. With no pictures the count is 3 and position 2 is the end row.
        if(position == 0){
            type = 0;//banner使用
        }else if(position == 1){
            type = 1;//good 商品详情使用
        }else if(position == (getItemCount() - 1)){
            type = 2;//商品详情结尾
        }else{
            type = 3;//商品图片详情
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       RecyclerView.ViewHolder holder = null;
        // Each type gets its own layout and holder class; only GoodHolder receives the context and
        // listeners.
        switch (viewType){
            case 0:
                 holder = new BannerHolder(LayoutInflater.from(context).inflate(R.layout.goods_banner,parent,false));
                break;
            case 1:
                 holder = new GoodHolder(LayoutInflater.from(context).
                        inflate(R.layout.good_holder,parent,false),context,mItemClickListener,mItemLongClickListener);
                break;
            case 2:
                holder = new GoodEndHolder(LayoutInflater.from(context).inflate(R.layout.good_detail_end,parent,false));
                break;
            case 3:
                holder = new GoodPicHolder(LayoutInflater.from(context).
                        inflate(R.layout.good_pic_holder,parent,false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(getItemViewType(position) == 0){//设置banner
            // The banner is only filled when there are pictures for it; otherwise the row stays as
            // inflated.
            if(mBannerPicList.size() != 0 ){
                ((BannerHolder) holder).setSource(mBannerPicList);
                ((BannerHolder) holder).initBanner();
            }

        }else if(getItemViewType(position) == 1){//good 设置基本信息
            if(goodList.size() != 0)
            {
                // Only the first good is shown, and goodDetail must hold at least two strings;
                // entries 0 and 1 go to the use and well labels.
                final GoodBean goodBean = goodList.get(0);
                mGoodHolder = (GoodHolder)holder;
                mGoodHolder.stock = goodBean.getGoodNum();
                mGoodHolder.mTVGoodName.setText(goodBean.getGoodName());
                mGoodHolder.mTVGoodNum.setText("库存"+goodBean.getGoodNum() + "件");
                mGoodHolder.mTVGoodPrice.setText("￥"+goodBean.getGoodPrice());
                mGoodHolder.mTVGoodUse.setText(goodDetail.get(0));
                mGoodHolder.mTVGoodWell.setText(goodDetail.get(1));
            }

        }else if(getItemViewType(position) == 2){

        }else{//商品图片详情
            if(mGoodShowPicList.size() != 0){
                // Picture rows start at position 2, so position p shows picture p - 2.
                Glide.with(context).load(mGoodShowPicList.get(position -2)).placeholder(R.drawable.no_pic).
                        into(((GoodPicHolder)holder).mGoodShow);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows surround the pictures; the picture list must not be null.
        return mGoodShowPicList.size() + 3;
    }


    /**
     * 设置回调监听
     * @param listener
     */
    public void setOnItemClickListener(MyItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * 设置回调监听
     * @param listener
     */
    public void setOnItemLongClickListener(MyItemLongClickListener listener) {
        this.mItemLongClickListener = listener;
    }
}
