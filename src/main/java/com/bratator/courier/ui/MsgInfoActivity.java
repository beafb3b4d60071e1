/*
 * Shows one sent record built only from intent extras. onCreate calls requestWindowFeature before
 * setContentView, then initViews binds the layout's views and initData fills them. The SMS block
 * is hidden when its code is "5", and so is the voice block. Otherwise codes 3 and 4 show red, 2
 * green and anything else gray, with the label chosen by getMsgStatus or getVoiceStatus.
 */
package com.bratator.courier.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.courier.R;

/**
 * One sent record, opened from a row of MsgActivity's list (MessageAdapter). Everything shown comes
 * from the row's extras: phone, pickup number, time, SMS and voice status codes (1 to 5, the same
 * codes and labels as the list), the status description and the SMS content.
 */
public class MsgInfoActivity extends BaseActivity {

	TextView mTvPhone;
	TextView mTvNum;
	TextView mTvTime;
	TextView mTvMsgStatus;
	TextView mTvVoiceStatus;
	TextView mTvDesc;
	TextView mTvContent;
	ImageView mIvMsgStatus;
	ImageView mIvVoiceStatus;
	View mMsgLayout;
	View mVoiceLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature only works before content is set; calling it after setContentView
		// throws, so this order must stay.
		setContentView(R.layout.msg_info);

		// initData writes into the fields initViews assigns, so swapping these two calls would hit
		// null views.
		initViews();
		initData();
	}

	private void initViews() {
		mTvPhone = (TextView) findViewById(R.id.tv_msginfo_phone);
		mTvNum = (TextView) findViewById(R.id.tv_msginfo_num);
		mTvTime = (TextView) findViewById(R.id.tv_msginfo_time);
		mTvMsgStatus = (TextView) findViewById(R.id.tv_msginfo_msgstatus);
		mTvVoiceStatus = (TextView) findViewById(R.id.tv_msginfo_voicestatus);
		mTvDesc = (TextView) findViewById(R.id.tv_msginfo_desc);
		mTvContent = (TextView) findViewById(R.id.tv_msginfo_content);
		mIvMsgStatus = (ImageView) findViewById(R.id.iv_msginfo_msgstatus);
		mIvVoiceStatus = (ImageView) findViewById(R.id.iv_msginfo_voicestatus);
		mMsgLayout = findViewById(R.id.ll_msginfo_msg);
		mVoiceLayout = findViewById(R.id.ll_msginfo_voice);
	}

	private void initData() {
		// A missing extra gives null, and setText(null) leaves the view empty.
		mTvPhone.setText(getIntent().getStringExtra("phone"));
		mTvNum.setText(getIntent().getStringExtra("num"));
		mTvTime.setText(getIntent().getStringExtra("createtime"));
		mTvDesc.setText(getIntent().getStringExtra("descstatus"));
		mTvContent.setText(getIntent().getStringExtra("content"));

		// Prefixing "" turns a missing extra into the text "null", so the equals calls cannot
		// throw. Such a record gets the code-4 label but falls to the gray branch.
		String msgStatus = "" + getIntent().getStringExtra("msgStatus");
		if (msgStatus.equals("5")) {
			// 未使用短信
			mMsgLayout.setVisibility(View.GONE);
		} else {
			mTvMsgStatus.setText(getMsgStatus(msgStatus));
			// Only the exact texts "3" and "4" turn red, so an unknown code shows code 4's label
			// in gray.
			if (msgStatus.equals("3") || msgStatus.equals("4")) {
				mTvMsgStatus.setTextColor(getResources().getColor(R.color.check_red));
				mIvMsgStatus.setImageResource(R.drawable.msg_check_red);
			} else if (msgStatus.equals("2")) {
				mTvMsgStatus.setTextColor(getResources().getColor(R.color.check_green));
				mIvMsgStatus.setImageResource(R.drawable.msg_check_green);
			} else {
				mTvMsgStatus.setTextColor(getResources().getColor(R.color.check_gray));
				mIvMsgStatus.setImageResource(R.drawable.msg_check_gray);
			}
		}

		// Same scheme as the SMS block, using the voice icons and labels.
		String voiceStatus = "" + getIntent().getStringExtra("voiceStatus");
		if (voiceStatus.equals("5")) {
			// 未使用语音
			mVoiceLayout.setVisibility(View.GONE);
		} else {
			mTvVoiceStatus.setText(getVoiceStatus(voiceStatus));
			if (voiceStatus.equals("3") || voiceStatus.equals("4")) {
				mTvVoiceStatus.setTextColor(getResources().getColor(R.color.check_red));
				mIvVoiceStatus.setImageResource(R.drawable.voice_check_red);
			} else if (voiceStatus.equals("2")) {
				mTvVoiceStatus.setTextColor(getResources().getColor(R.color.check_green));
				mIvVoiceStatus.setImageResource(R.drawable.voice_check_green);
			} else {
				mTvVoiceStatus.setTextColor(getResources().getColor(R.color.check_gray));
				mIvVoiceStatus.setImageResource(R.drawable.voice_check_gray);
			}
		}
	}

	/**
	 * The list's SMS labels; unknown codes read as code 4.
	 */
	private String getMsgStatus(String s) {
		// Compares with the literal first, which stays correct even for a null argument.
		if ("1".equals(s)) {
			return "短信待接收";
		} else if ("2".equals(s)) {
			return "短信已接收";
		} else if ("3".equals(s)) {
			return "短信发送失败";
		}
		return "短信发送异常";
	}

	/**
	 * The list's voice labels; unknown codes read as code 4.
	 */
	private String getVoiceStatus(String s) {
		if ("1".equals(s)) {
			return "电话待接通";
		} else if ("2".equals(s)) {
			return "电话已接听";
		} else if ("3".equals(s)) {
			return "电话未接通";
		}
		return "电话拨打异常";
	}
}
