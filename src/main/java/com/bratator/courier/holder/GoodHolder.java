/*
 * Runs one goods detail row: picking one of two sizes, setting a purchase count kept between a
 * minimum of 1 and the stock, showing the delivery fee for that count, and opening a support
 * screen. The constructor binds the views and casts the context to GoodDetailActivity. It then
 * registers this holder as the click listener for the buttons, the size labels and the contact
 * label, and as the text watcher of the count field. The plus and minus buttons write the count
 * into the field, which fires onTextChanged. That method clamps the value and recomputes the fee,
 * so every count change ends there.
 */
package com.bratator.courier.holder;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bratator.courier.R;
import com.bratator.courier.inter.MyItemClickListener;
import com.bratator.courier.inter.MyItemLongClickListener;
import com.bratator.courier.ui.GoodDetailActivity;
import com.bratator.courier.ui.InfoActivity;
import com.bratator.courier.util.CommonUtil;

public class GoodHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        , View.OnLongClickListener, TextWatcher {
    @InjectView(R.id.TV_goodName)
    public TextView mTVGoodName;
    @InjectView(R.id.TV_goodPrice)
    public TextView mTVGoodPrice;
    @InjectView(R.id.TV_goodNum)
    public TextView mTVGoodNum;
    @InjectView(R.id.BT_addNum)
    public Button mBTAddNum;
    @InjectView(R.id.BT_descNum)
    public Button mBTDescNum;
    @InjectView(R.id.ET_goodBuyNum)
    public EditText mETGoodBuyNum;
    @InjectView(R.id.TV_goodUse)
    public TextView mTVGoodUse;
    @InjectView(R.id.TV_goodWell)
    public TextView mTVGoodWell;
    @InjectView(R.id.tv_sizeOne)
    public TextView mTvSizeOne;
    @InjectView(R.id.tv_sizeTwo)
    public TextView mTvSizeTwo;
    @InjectView(R.id.tv_travelMoney)
    public TextView mTvTravelMoney;
    @InjectView(R.id.tv_bianhaoContact)
    public TextView mTvContact;

    /**
     * Current purchase count, starting at minNum.
     */
    public int num = 1;
    /**
     * 0 until a size label is tapped, then 1 or 2.
     */
    public int size = 0;
    /**
     * Upper bound for num; it is assigned from outside this class and must be set before counts
     * are checked.
     */
    public int stock;
    /**
     * Last computed delivery fee, 7 for any count up to 4.
     */
    public int travelMoney = 7;
    private int minNum = 1;

    Context mContext;
    GoodDetailActivity mActivity;
    public MyItemClickListener mItemClickListener;
    public MyItemLongClickListener mItemLongClickListener;

    public GoodHolder(View itemView, Context context, MyItemClickListener itemClickListener
            , MyItemLongClickListener itemLongClickListener) {
        super(itemView);
        ButterKnife.inject(this, itemView);
        this.mContext = context;
        // The cast throws ClassCastException if the context is anything other than a
        // GoodDetailActivity.
        mActivity = (GoodDetailActivity) context;
        this.mItemClickListener = itemClickListener;
        this.mItemLongClickListener = itemLongClickListener;
        this.mBTAddNum.setOnClickListener(this);
        this.mBTDescNum.setOnClickListener(this);
        mTvSizeOne.setOnClickListener(this);
        mTvSizeTwo.setOnClickListener(this);
        mTvContact.setOnClickListener(this);
        mETGoodBuyNum.addTextChangedListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sizeOne:
                size = 1;
                // reset grays both labels first, so only the label just tapped ends up
                // highlighted.
                reset();
                mTvSizeOne.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                mTvSizeOne.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.shop_bianhao_check), null);
                mTvSizeOne.setBackground(mContext.getResources().getDrawable(R.drawable.shop_bianhao_yellow));
                break;
            case R.id.tv_sizeTwo:

                size = 2;
                reset();
                mTvSizeTwo.setTextColor(mContext.getResources().getColor(R.color.themeyellow));
                mTvSizeTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.shop_bianhao_check), null);
                mTvSizeTwo.setBackground(mContext.getResources().getDrawable(R.drawable.shop_bianhao_yellow));
                break;
            case R.id.tv_bianhaoContact:
                // Opens InfoActivity with a title and a chat page address passed as extras.
                Intent intent=new Intent(mContext, InfoActivity.class);
                intent.putExtra("title","示例客服");
                intent.putExtra("url","https://www.sobot.com/chat/h5/index.html?sysNum=YOUR_SOBOT_SYSNUM&source=2");
                mContext.startActivity(intent);
                break;
            case R.id.BT_descNum:
                // At the minimum the count stays the same and a toast explains the lower limit.
                if (num > minNum) {
                    num--;
                } else {
                    num = minNum;
                    CommonUtil.showToast(mContext, "最低购买数量" + minNum + "卷哦");
                }
                // Writing the field fires onTextChanged, which clamps the value again and updates
                // the fee.
                mETGoodBuyNum.setText(num + "");
                break;
            case R.id.BT_addNum:
                // num > stock - 1 means num >= stock. With stock 5 and num 5, the count stays 5
                // and a toast warns; with num 4 it becomes 5.
                if (num > stock-1) {
                    num = stock;
                    CommonUtil.showToast(mContext, "购买数量不能大于库存");
                } else {
                    num++;
                }
                mETGoodBuyNum.setText(num + "");
                break;
        }
    }

    /**
     * Puts both size labels back to gray text, no check mark and a gray background.
     */
    private void reset() {
        mTvSizeOne.setTextColor(mContext.getResources().getColor(R.color.normol));
        mTvSizeOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mTvSizeOne.setBackground(mContext.getResources().getDrawable(R.drawable.shop_bianhao_gray));
        mTvSizeTwo.setTextColor(mContext.getResources().getColor(R.color.normol));
        mTvSizeTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mTvSizeTwo.setBackground(mContext.getResources().getDrawable(R.drawable.shop_bianhao_gray));

    }

    // Base fee of 7 covers up to 4 items; every started group of 4 more adds 2.
    private void setMoney(int count) {
        if (count <= 4) {
            travelMoney = 7;
        } else {
            // Dividing by 4.0 keeps the fraction, so ceil counts a partly filled group. Count 9
            // gives (9-4)/4.0 = 1.25, so j = 2 and the fee is 7 + 4 = 11. Count 8 gives j = 1 and
            // a fee of 9.
            int j = (int) Math.ceil((count - 4) / (4 * 1.00));
            travelMoney = 7 + 2 * j;
        }
        mTvTravelMoney.setText("¥" + travelMoney);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An emptied field is refilled with the minimum. That setText calls this method again with
        // "1", which is in range, so the nesting stops after one level.
        if (charSequence.length() == 0) {
            num = minNum;
            CommonUtil.showToast(mContext, "最低购买数量" + minNum + "卷哦");
            mETGoodBuyNum.setText(num + "");
        } else {
            num = Integer.parseInt(charSequence.toString());
            // Above the stock, the field is rewritten to the stock value. That re-enters once and
            // then passes unchanged.
            if (num > stock) {
                num = stock;
                CommonUtil.showToast(mContext, "购买数量不能大于库存");
                mETGoodBuyNum.setText(num + "");
            } else if (num < minNum && num != stock) {
                num = minNum;
                CommonUtil.showToast(mContext, "最低购买数量" + minNum + "卷哦");
                mETGoodBuyNum.setText(num + "");
            }
        }
        // Runs on every pass, including nested ones, so the shown fee matches the count the field
        // ends with.
        setMoney(num);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
