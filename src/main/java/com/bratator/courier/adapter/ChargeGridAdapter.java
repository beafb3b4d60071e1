/*
 * Drives a fixed six-cell recharge grid: five top-up tiers whose gift and price labels come in
 * pairs from a string list, plus a sixth cell with a fixed price. Each getView call reuses a
 * tagged holder. It first restores the colours, song text and right margin captured at inflation,
 * then fills the cell for its position. It then widens the right margin of cells 2 and 5, and
 * finally paints the selected cell yellow. The selected index and the list are set from outside
 * and only show once the grid redraws.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.courier.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值列表适配器
 */
public class ChargeGridAdapter extends BaseAdapter {


    Context mContext;
    /**
     * Index of the highlighted cell; -1 matches no position, so nothing is selected.
     */
    int select  = -1;
    /**
     * Needs at least ten entries: cell p (0 to 4) reads entries 2p and 2p+1, so cell 3 uses
     * indexes 6 and 7.
     */
    List<String> giftList = new ArrayList<>();
    /**
     * Screen density cast to int, so 2.75 becomes 2 and the 5-unit margin below becomes 10 pixels.
     */
    int mDensity;

    public ChargeGridAdapter(Context context,List<String> list) {
        mContext = context;
        giftList = list;
        mDensity = (int) mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Only stores the index; nothing is redrawn here, so the change shows on the next getView
     * pass.
     */
    public void setSelect(int s){
        select = s;
    }
    public void setGiftList(List<String> list){
        giftList = list;
    }
    @Override
    public int getCount() {
        // Always six cells whatever the list size; cells are identified by position alone, not by
        // item or id.
        return 6;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ChargeViewHolder holder ;
        if(view == null){
            holder = new ChargeViewHolder();
            view = View.inflate(mContext, R.layout.charge_grid,null);
            holder.mIvDevider = (ImageView) view.findViewById(R.id.iv_charge_devide);
            holder.mIvSelect = (ImageView) view.findViewById(R.id.iv_charge_select);
            holder.mIvTj = (ImageView) view.findViewById(R.id.iv_charge_tj);
            holder.mTvChargeNum = (TextView) view.findViewById(R.id.tv_chargeNum);
            holder.mTvSong = (TextView) view.findViewById(R.id.tv_charge_song);
            holder.mTvSendNum = (TextView) view.findViewById(R.id.tv_sendNum);
            holder.mTvPrice = (TextView) view.findViewById(R.id.tv_msgPrice);
            holder.mLlChargeLayout = (LinearLayout) view.findViewById(R.id.ll_charge_layout);
            // Captures the layout's initial song text and right margin once per inflated view, so
            // recycled views can be reset to them.
            holder.mSongText = holder.mTvSong.getText();
            holder.mRightMargin = ((LinearLayout.LayoutParams) holder.mLlChargeLayout.getLayoutParams()).rightMargin;

            view.setTag(holder);
        } else{
            holder = (ChargeViewHolder) view.getTag();
        }

        // A recycled view may still carry the selected colours, the blank song text of cell 5 or
        // the widened margin, so every default is reapplied before the position-specific values.
        holder.mTvChargeNum.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.mTvSendNum.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.mTvPrice.setTextColor(mContext.getResources().getColor(R.color.numbackGray));
        holder.mTvSong.setTextColor(mContext.getResources().getColor(R.color.numbackGray));
        holder.mIvDevider.setBackground(mContext.getResources().getDrawable(R.drawable.charge_line_gray));
        holder.mTvSong.setText(holder.mSongText);
        LinearLayout.LayoutParams defaultParams = (LinearLayout.LayoutParams) holder.mLlChargeLayout.getLayoutParams();
        defaultParams.rightMargin = holder.mRightMargin;
        holder.mLlChargeLayout.setLayoutParams(defaultParams);

        //未选中状态
        holder.mIvSelect.setVisibility(View.GONE);

        if(position == 0){
            holder.mTvChargeNum.setText("充1000");
            holder.mTvSendNum.setText(giftList.get(0));
            holder.mTvPrice.setText(giftList.get(1));
        }
        if(position == 1){
            holder.mTvChargeNum.setText("充500");
            holder.mTvSendNum.setText(giftList.get(2));
            holder.mTvPrice.setText(giftList.get(3));
        }
        if(position == 2){
            holder.mTvChargeNum.setText("充300");
            holder.mTvSendNum.setText(giftList.get(4));
            holder.mTvPrice.setText(giftList.get(5));
        }
        if(position == 3){
            holder.mTvChargeNum.setText("充100");
            holder.mTvSendNum.setText(giftList.get(6));
            holder.mTvPrice.setText(giftList.get(7));
        }
        if(position == 4){
            holder.mTvChargeNum.setText("充50");
            holder.mTvSendNum.setText(giftList.get(8));
            holder.mTvPrice.setText(giftList.get(9));
        }
        // The last cell has no gift, so both gift labels are blanked and its price text is fixed.
        if(position == 5){
            holder.mTvChargeNum.setText("10元");
            holder.mTvSendNum.setText("");
            holder.mTvSong.setText("");
            holder.mTvPrice.setText("原价5分/条");
        }

        if(position == 2 || position == 5){
            //设置右侧间距
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mLlChargeLayout.getLayoutParams();
            // For example, density 3 gives a right margin of 15 pixels.
            params.rightMargin = mDensity * 5;
            holder.mLlChargeLayout.setLayoutParams(params);
        }
        //设置选中状态颜色
        if(position == select){
                holder.mTvChargeNum.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                holder.mTvSendNum.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                holder.mTvPrice.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                holder.mTvSong.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                holder.mIvDevider.setBackground(mContext.getResources().getDrawable(R.drawable.charge_line_yellow));
                holder.mIvSelect.setVisibility(View.VISIBLE);
            }

        return view;
    }

    class ChargeViewHolder{
        TextView mTvChargeNum,mTvSendNum,mTvPrice,mTvSong;
        ImageView mIvTj,mIvDevider,mIvSelect;
        LinearLayout mLlChargeLayout;
        CharSequence mSongText;
        int mRightMargin;
    }
}
