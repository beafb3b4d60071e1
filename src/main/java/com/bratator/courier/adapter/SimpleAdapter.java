/*
 * Shows call records in a RecyclerView. Each row shows the number and a trimmed start time, plus
 * either a green arrow with the call duration or a red arrow with a not-connected label. The
 * record list is static, so every adapter and every view holder shares the list last passed to a
 * constructor. Tapping a number requests a call time with the user's token and, given phone and
 * microphone permission, opens the VoIP call screen. Tapping the delete icon deletes the record
 * through the service and then removes it from the list.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bratator.courier.R;
import com.bratator.courier.domain.CallInfo;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.fragment.FragmentCallList;
import com.bratator.courier.ui.VoipCallActivity;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.TimeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 首页通话记录列表
 */
public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

    public static List<CallInfo> mData;
    FragmentCallList mFragmentCallList;
    private Context mContext;

    /**
     * 从任意位置添加数据
     */
    public static final int LAST_POSITION = -1;

    /**
     * LAST_POSITION appends: with three items it becomes 3. Any other value goes straight to
     * List.add, so an index below 0 or above the size throws before any notify.
     */
    public void add(CallInfo s, int position) {
        position = position == LAST_POSITION ? getItemCount() : position;// 列表最后一项的位置从0开始 。
        mData.add(position, s);
        notifyItemInserted(position);
    }

    /**
     * 移除任意位置的数据
     */
    public void remove(int position) {
        // LAST_POSITION maps to the last index only for a non-empty list: three items give 2,
        // while an empty list keeps -1 and the check below skips it.
        position = position == LAST_POSITION && getItemCount() > 0 ? getItemCount() - 1 : position;
        // Out-of-range positions change nothing and send no notification.
        if (position > LAST_POSITION && position < getItemCount()) {// 要移除的位置是否合理
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Replaces the shared static list for all instances. The fragment is handed to each holder so
     * that delete can reach its mSimpleAdapter.
     */
    public SimpleAdapter(Context context, List<CallInfo> objects, FragmentCallList fragmentCallList) {
        mContext = context;
        mData = objects;
        this.mFragmentCallList = fragmentCallList;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.call_list_item, parent, false);
        return new SimpleViewHolder(v, mFragmentCallList, mContext);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // A null record leaves the row's views as they were, so a recycled row keeps its earlier
        // content.
        if (mData.size() > 0) {
            CallInfo tr = mData.get(position);
            if (tr != null) {
                holder.mTextCallNumber.setText(tr.getPhone());
                // Keeps the eleven characters at indexes 5 to 15; a formatted time shorter than 16
                // characters makes substring throw.
                String startTime = TimeUtils.getNormalTime(tr.getStartTime()).substring(5, 16);
                holder.mTextStartTime.setText(startTime);
                // The false branch shows the not-connected label. In the true branch getCallTime
                // is unboxed, so it must not be null.
                if (tr.getState()) {
                    holder.mImageTel.setImageResource(R.drawable.greenarrows);
                    holder.mTextCallTime.setText(TimeUtils.long2String(tr.getCallTime().longValue()));
                } else {
                    holder.mImageTel.setImageResource(R.drawable.redarrows);
                    holder.mTextCallTime.setText("未接通");
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context simpContext;

        @InjectView(R.id.image_tel)
        ImageView mImageTel;
        @InjectView(R.id.text_callNumber)
        TextView mTextCallNumber;
        @InjectView(R.id.text_startTime)
        TextView mTextStartTime;
        @InjectView(R.id.text_callTime)
        TextView mTextCallTime;
        @InjectView(R.id.image_del)
        ImageView mImageDel;
        FragmentCallList mFragmentCallList;


        public SimpleViewHolder(View itemView, FragmentCallList fragmentCallList, Context context) {
            super(itemView);
            // Must come before the listeners below, because it fills mTextCallNumber and
            // mImageDel.
            ButterKnife.inject(this, itemView);
            simpContext = context;
            this.mFragmentCallList = fragmentCallList;
            mTextCallNumber.setOnClickListener(this);
            mImageDel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_callNumber:

                    UserAccountUtil util = new UserAccountUtil(simpContext);
                    UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
                    Map<String, String> params = new HashMap<>();
                    params.put("accesstoken", userInfo.getToken());

                    // 弹出progressDialog
                    ProgressDialogUtils.showProgressDialog(simpContext, "请稍等...");

                    // The progress dialog shown above is dismissed in both callbacks, success and
                    // failure.
                    CallInfoService callInfoService = new CallInfoService(simpContext);
                    callInfoService.getCallTime(params, new HttpUtil() {

                        @Override
                        public <T> void doHttpResult(T response, Map<String, String> result) {
                            ProgressDialogUtils.dismissProgressDialog();
                            // Passed on unchanged as an extra, so it is null when the result has
                            // no such key.
                            String callTime = result.get("callTime");

                            // 判断电话和麦克风权限

                            if (!PermissionUtils.call(simpContext) || !PermissionUtils.voice(simpContext)) {
                                // 不能进入VOIP
                                CommonUtil.showToast(simpContext, "请设置电话和麦克风权限");

                            } else {
                                // 进入VOIP
                                Intent intent;
                                intent = new Intent(simpContext, VoipCallActivity.class);
                                intent.putExtra("callTime", callTime);
                                // The number is read back from the row's text, which is what
                                // onBindViewHolder last displayed.
                                intent.putExtra("phoneNum", mTextCallNumber.getText().toString());
                                simpContext.startActivity(intent);
                            }

                        }

                        @Override
                        public <T> void doHttpFailResult(T response) {
                            ProgressDialogUtils.dismissProgressDialog();
                        }
                    });
                    break;
                case R.id.image_del:
                    // 删除自己列表的内容
                    int delPosition = getAdapterPosition();
                    // NO_POSITION means the holder has no current adapter position, for example
                    // while its removal is pending; using it as an index would throw.
                    if (delPosition == RecyclerView.NO_POSITION) {
                        break;
                    }
                    // The service's delete takes a set, so the single record is wrapped in one.
                    Set<CallInfo> rl = new HashSet<>();
                    rl.add(mData.get(delPosition));

                    CallInfoService callInfoService2 = new CallInfoService(simpContext);
                    callInfoService2.delete(rl);
                    // Removing through the fragment's adapter also notifies the RecyclerView.
                    // Because mData is static, this edits the same list read above.
                    mFragmentCallList.mSimpleAdapter.remove(delPosition);
                    break;
            }

        }
    }
}
