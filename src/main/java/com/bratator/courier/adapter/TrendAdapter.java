package com.bratator.courier.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratator.courier.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each trend's image, given as a JSON object, into the row's image view.
 */
public class TrendAdapter extends CommonAdapter {

	List<JSONObject> data;
	private Context context;
	
	public TrendAdapter(Context context,
			List<JSONObject> datas, int resId) {
		super(context, datas, resId);
		this.data=datas;
		this.context=context;
	}

	@Override
	public void convert(ViewHolder holder, Object o) {
		JSONObject obj = (JSONObject)o;
		try {
			// The "img" path is appended to baseUrl. Memory and disk caching are both off, so each
			// bind downloads again. A missing "img" key skips loading and clears the row's image.
			Glide.with(context).load(System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl))+obj.getString("img")).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.placeholder_loading).into((ImageView)holder.getConvertView().findViewById(R.id.iv_trenditem_img));
		} catch (JSONException e) {
			Glide.clear((ImageView)holder.getConvertView().findViewById(R.id.iv_trenditem_img));
		}
	}

}
