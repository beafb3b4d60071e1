/*
 * Shows a reply conversation as a list with two row layouts: entries of type 0 use the resIdTo
 * layout and all others use the resIdFrom layout. getItemViewType picks the layout, getView
 * obtains a holder for it, and convert fills the matching text and date views.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bratator.courier.R;
import com.bratator.courier.domain.ReplyInfo;

import java.util.List;

public class ReplyInfoAdapter extends BaseAdapter {

	Context context;
	List<ReplyInfo> datas;
	LayoutInflater inflater;
	int resIdTo;
	int resIdFrom;
	
	public ReplyInfoAdapter(Context context, List<ReplyInfo> datas,
			int resIdFrom, int resIdTo) {
		super();
		this.context = context;
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
		this.resIdTo = resIdTo;
		this.resIdFrom = resIdFrom;
	}
	
	/**
	 * Replaces the list without refreshing; the rows change only after notifyDataSetChanged.
	 */
	public void setData(List<ReplyInfo> datas){
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public ReplyInfo getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// With two types the list only hands back a recycled row of the same layout.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		ReplyInfo item = datas.get(position);
		// Type 0 maps to view type 1, the resIdTo layout; any other type, null included, maps to
		// view type 0.
		return "0".equals(item.getType()) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
			if(getItemViewType(position) == 0){
				holder = ViewHolder.get(context, convertView, parent,
						resIdFrom, position);
				convert(holder, getItem(position));
			}else {
				holder = ViewHolder.get(context, convertView, parent,
						resIdTo, position);
				convert(holder, getItem(position));
			}			
		return holder.getConvertView();
	}

	
	/**
	 * 给每个Item控件赋值
	 * @param holder
	 * @param t
	 */
	public void convert(ViewHolder holder, ReplyInfo t) {
		// The ids filled here must exist in the layout that getView chose for the same type.
		if (!"0".equals(t.getType())) {
			holder.setText(R.id.tv_replyinfo_from, t.getContent());
			holder.setText(R.id.tv_replyinfo_from_date, t.getCreateTime());
		}else {
			holder.setText(R.id.tv_replyinfo_to, t.getContent());
			holder.setText(R.id.tv_replyinfo_to_date, t.getCreateTime());
		}
	}

}
