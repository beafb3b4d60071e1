/*
 * Shows user replies in a list that reuses row views through a holder and marks each unhandled
 * reply with an icon. Tapping a row opens the reply detail screen. The tap marks the reply handled
 * in memory and passes its fields, together with the date set through setSelectDate, to that
 * screen as intent extras.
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

import com.bratator.courier.R;
import com.bratator.courier.domain.ReplyInfo;
import com.bratator.courier.ui.UserReplyInfoActivity;

import java.util.List;

/**
 * 信息管理--》用户信息Adapter
 *
 */

public class ReplyAdapter extends BaseAdapter {
	Context mContext;
	List<ReplyInfo> data;
	int resource;
	/**
	 * Passed unchanged to the detail screen; empty until setSelectDate is called.
	 */
	String selectDate="";

	public ReplyAdapter(Context context, int resource, List<ReplyInfo> data) {
		this.mContext = context;
		this.resource = resource;
		this.data = data;
	}

	public void setSelectDate(String selectDate) {
		this.selectDate = selectDate;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Stored in the row's tag so a recycled row skips the view lookups.
	 */
	static class ViewHolder {
		ImageView mIvAvatar;
		TextView mContent;
		TextView mNum;
		TextView mPhone;
		TextView mTime;
		LinearLayout mLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, resource, null);
			holder = new ViewHolder();
			holder.mIvAvatar = (ImageView) convertView
					.findViewById(R.id.iv_joblist_icon);
			holder.mContent = (TextView) convertView
					.findViewById(R.id.tv_replyitem_content);
			holder.mNum = (TextView) convertView.findViewById(R.id.tv_replyitem_no);
			holder.mPhone = (TextView) convertView.findViewById(R.id.tv_replyitem_phone);
			holder.mTime = (TextView) convertView.findViewById(R.id.tv_replyitem_time);
			holder.mLayout = (LinearLayout) convertView
					.findViewById(R.id.replay_layout);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Status 1 means handled and hides the icon with INVISIBLE, which keeps its space so the
		// rows stay aligned; any other value shows it.
		final ReplyInfo mReplyInfo = (ReplyInfo) getItem(position);
		// status 1已处理        0 未处理
		if(mReplyInfo.getStatus().equals("1")){
			holder.mIvAvatar.setVisibility(View.INVISIBLE);
		}else{
			holder.mIvAvatar.setVisibility(View.VISIBLE);
		}
		holder.mPhone.setText(mReplyInfo.getPhone());
		holder.mContent.setText(mReplyInfo.getContentData());
		holder.mTime.setText(mReplyInfo.getCreateTime());
		holder.mNum.setText(mReplyInfo.getNo());
		
		//跳转到用户回复详情页面
		holder.mLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserReplyInfoActivity.class);
				ReplyInfo selReplyInfo = mReplyInfo;
				// Changes the listed ReplyInfo object itself, so the icon is hidden the next time
				// this row is bound; no refresh is requested here.
				selReplyInfo.setStatus("1");
				intent.putExtra("id", selReplyInfo.getId());
				intent.putExtra("phone", selReplyInfo.getPhone());
				intent.putExtra("type", selReplyInfo.getType());
				// The extra carries getContent, while the row's text comes from getContentData.
				intent.putExtra("content", selReplyInfo.getContent());
				intent.putExtra("createTime", selReplyInfo.getCreateTime());
				intent.putExtra("selectDate", selectDate);
				mContext.startActivity(intent);
			}
		});
	
		return convertView;
	}

}
