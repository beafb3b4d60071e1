/*
 * Binds each MessageInfo into one row of a message list, showing the phone, number, a shortened
 * creation time, and separate SMS and voice status lines with their own colours and icons. Tapping
 * a row opens MsgInfoActivity with the message's fields as extras. A long press is handed to the
 * owning MsgActivity. Text set through setStr is highlighted inside the phone number on every
 * later bind.
 */
package com.bratator.courier.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.domain.MessageInfo;
import com.bratator.courier.ui.MsgActivity;
import com.bratator.courier.ui.MsgInfoActivity;

import java.util.List;

public class MessageAdapter extends CommonAdapter<MessageInfo> {
	Context context;
	MsgActivity mMsgActivity;

	public MessageAdapter(Context context, List<MessageInfo> datas,
						  int layoutId, Activity activity) {
		super(context, datas, layoutId);
		this.context = context;
		// The cast throws ClassCastException unless the activity passed in is a MsgActivity, so
		// this adapter can only be built by that screen.
		mMsgActivity = (MsgActivity) activity;
	}

	/**
	 * Search text for highlighting. It starts empty, and only strings longer than three characters
	 * take effect in convert.
	 */
	String mString = "";

	public void setStr(String string) {
		mString = string;
	}

	@Override
	public void convert(ViewHolder holder, final MessageInfo messageInfo) {
		LinearLayout itemLayout = holder.getView(R.id.ll_msg_item_layout);
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MsgInfoActivity.class);
				MessageInfo selMessageInfo = messageInfo;
				intent.putExtra("tmplID", selMessageInfo.getTmplID());
				intent.putExtra("msgStatus", selMessageInfo.getMsgStatus());
				intent.putExtra("voiceStatus", selMessageInfo.getVoiceStatus());
				intent.putExtra("content", selMessageInfo.getContent());
				intent.putExtra("createtime", selMessageInfo.getCreateTime());
				intent.putExtra("num", selMessageInfo.getNum());
				intent.putExtra("descstatus", selMessageInfo.getDescStatus());
				intent.putExtra("phone", selMessageInfo.getPhone());
				context.startActivity(intent);
			}
		});
		itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The boolean returned by MsgActivity.LongClick goes back to Android and decides
				// whether the long press counts as consumed.
				return mMsgActivity.LongClick(messageInfo);
			}
		});

		LinearLayout msgLayout = holder.getView(R.id.msg_layout);
		LinearLayout voiceLayout = holder.getView(R.id.voice_layout);
		// Both layouts are made visible again on each bind because only status 5 hides them.
		// Without this reset, a layout hidden for one item would stay hidden for a later item
		// bound to the same views.
		msgLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.VISIBLE);

		String phone = messageInfo.getPhone();
		if (mString.length() > 3) {
			// Only the first match is coloured. For example, with mString "1380" and phone
			// "13800138000", index is 0 and the span covers characters 0 to 4.
			int index = phone.indexOf(mString);
			if (index > -1) {
				SpannableString spannableString = new SpannableString(phone);
				spannableString
						.setSpan(
								new ForegroundColorSpan(context.getResources().getColor(R.color.check_green)),
								index, mString.length() + index,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.setText(R.id.tv_msgitem_phone, spannableString);
			} else {
				holder.setText(R.id.tv_msgitem_phone,phone);
			}
		} else {
			holder.setText(R.id.tv_msgitem_phone,phone);
		}

		holder.setText(R.id.tv_msgitem_deliveryno, messageInfo.getNum());

		TextView mTVDate = holder.getView(R.id.tv_msgitem_date);

		int length = messageInfo.getCreateTime().length();
		// Drops the first five characters, so "abcdefgh" becomes "fgh". A creation time shorter
		// than five characters makes substring throw.
		String crateTime = messageInfo.getCreateTime().substring(5, length);
		mTVDate.setText(crateTime);

		TextView tvStatus = holder.getView(R.id.tv_msgitem_status);
		ImageView mIVStatus = holder.getView(R.id.iv_msgitem_status_icon);
		TextView mVoiceText = holder.getView(R.id.tv_voiceitem_status);
		ImageView mvoiceStatus = holder.getView(R.id.iv_voiceitem_status_icon);

		String status = messageInfo.getMsgStatus();
		// parseInt throws on a non-numeric status. Any other number gets the default label but
		// keeps whatever colour and icon the views already had.
		tvStatus.setText(getMsgStatus(Integer.parseInt(status)));

		if (status.equals("3") || status.equals("4")) {
			tvStatus.setTextColor(context.getResources().getColor(R.color.check_red));
			mIVStatus.setImageResource(R.drawable.msg_check_red);
		} else if (status.equals("2")) {
			tvStatus.setTextColor(context.getResources().getColor(R.color.check_green));
			mIVStatus.setImageResource(R.drawable.msg_check_green);
		} else if (status.equals("1")) {
			mIVStatus.setImageResource(R.drawable.msg_check_gray);
			tvStatus.setTextColor(context.getResources().getColor(R.color.check_gray));
		} else if (status.equals("5")) {
			msgLayout.setVisibility(View.GONE);
		}

		String voiceStatus = messageInfo.getVoiceStatus();
		mVoiceText.setText(getVoiceStatus(Integer.parseInt(voiceStatus)));
		if (voiceStatus.equals("3") || voiceStatus.equals("4")) {
			mVoiceText.setTextColor(context.getResources().getColor(R.color.check_red));
			mvoiceStatus.setImageResource(R.drawable.voice_check_red);
		} else if (voiceStatus.equals("2")) {
			mVoiceText.setTextColor(context.getResources().getColor(R.color.check_green));
			mvoiceStatus.setImageResource(R.drawable.voice_check_green);
		} else if (voiceStatus.equals("1")) {
			mvoiceStatus.setImageResource(R.drawable.voice_check_gray);
			mVoiceText.setTextColor(context.getResources().getColor(R.color.check_gray));
		} else if (voiceStatus.equals("5")) {
			voiceLayout.setVisibility(View.GONE);
			
		}
	}

	/**
	 * Maps an SMS status code to its display label. Codes 1 to 5 each have a label, and every
	 * other code shares the label used for 4.
	 */
	private String getMsgStatus(int s) {
		String result;
		switch (s) {
			case 1:
				result = "短信待接收";
				break;
			case 2:
				result = "短信已接收";
				break;
			case 3:
				result = "短信发送失败";
				break;
			case 4:
				result = "短信发送异常";
				break;
			case 5:
				result = "未使用短信";
				break;
			default:
				result = "短信发送异常";
				break;
		}
		return result;
	}

	/**
	 * Voice counterpart of getMsgStatus: codes 1 to 5 each have a label, and any other code falls
	 * back to the label used for 4.
	 */
	private String getVoiceStatus(int s) {
		String result;
		switch (s) {
			case 1:
				result = "电话待接通";
				break;
			case 2:
				result = "电话已接听";
				break;
			case 3:
				result = "电话未接通";
				break;
			case 4:
				result = "电话拨打异常";
				break;
			case 5:
				result = "未使用语音";
				break;
			default:
				result = "电话拨打异常";
				break;

		}
		return result;
	}
}
