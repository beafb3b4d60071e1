/*
 * Requests the sign list from the server and hands the raw JSON result to the caller's HttpUtil
 * without parsing it into items.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignService {
	private Context context;

	public SignService(Context context) {
		this.context = context;
	}

	public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/tmpl/signlist", "signList", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						Map<String, String> object = new HashMap<String, String>();
						// The map is always empty here, so the caller must read the list from the
						// result object itself.
						httpUtil.doHttpResult(result, object);
					} else {
						httpUtil.doHttpFailResult(result);
					}
				} catch (JSONException e) {
					httpUtil.doHttpFailResult(e);
					// Only a missing or non-integer errcode can throw here, since nothing else is
					// read.
					Toast.makeText(context, "加载错误", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				// Network errors reach the caller without any Toast.
				httpUtil.doHttpFailResult(error);
			}
		});

	}
}
