/*
 * Fills each row with the time and content text of one MyInfoBean.
 */
package com.bratator.courier.adapter;

import android.content.Context;

import com.bratator.courier.R;
import com.bratator.courier.domain.MyInfoBean;

import java.util.List;

public class MyInfoAdapter extends CommonAdapter<MyInfoBean> {
	public MyInfoAdapter(Context context, List<MyInfoBean> list, int layoutId) {
		super(context, list, layoutId);
	}
	@Override
	public void convert(ViewHolder holder,MyInfoBean myInfoBean) {
		holder.setText(R.id.tv_info_time,myInfoBean.getTime());
		holder.setText(R.id.tv_info_content,myInfoBean.getContent());
	}
}
