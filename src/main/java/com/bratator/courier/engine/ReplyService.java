/*
 * Fetches and deletes reply records on the server through HttpUtil.doPost, and turns each JSON
 * item into a ReplyInfo with jsonObj2Bean. Results and failures go back through the HttpUtil
 * instance the caller passes in, via doHttpResult and doHttpFailResult.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.ReplyInfo;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyService {

	private Context context;

	public ReplyService(Context context) {
		this.context = context;
	}

	public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/message/replylist", "replyList", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					List<ReplyInfo> list = new ArrayList<ReplyInfo>();
					if (result.getInt("errcode") == 0) {
						JSONArray jsonArr = result.getJSONArray("items");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject json = jsonArr.getJSONObject(i);
							// jsonObj2Bean never throws, so a malformed item still yields a partly
							// filled ReplyInfo; only an entry in items that is not an object
							// reaches the catch.
							list.add(jsonObj2Bean(json));
						}

						Map<String, String> object = new HashMap<String, String>();
						// total is read as a string, so a numeric total of 42 arrives as "42".
						object.put("total", result.getString("total"));

						httpUtil.doHttpResult(list, object);
					} else {
						// Unlike delReply, a nonzero errcode shows no Toast here, and onError
						// below is silent as well.
						httpUtil.doHttpFailResult(result);
					}
				} catch (JSONException e) {
					httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "加载错误", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(VolleyError error) {
				httpUtil.doHttpFailResult(error);

			}
		});
	}

	public void delReply(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/message/delreply", "delReply", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						httpUtil.doHttpResult(result, null);
					} else {
						httpUtil.doHttpFailResult(result);
						Toast.makeText(context, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// This catch takes any Exception, so an exception thrown inside the caller's
					// doHttpResult also lands here and is reported as a failure.
					httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(VolleyError error) {
				httpUtil.doHttpFailResult(error);
				Toast.makeText(context, "服务器错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public ReplyInfo jsonObj2Bean(JSONObject jsonObject) {
		ReplyInfo replyInfo = new ReplyInfo();
		try {
			// The keys do not all match the setter names: "num" feeds setNo and "replycontent"
			// feeds setContentData, while "content" feeds setContent.
			replyInfo.setPhone(jsonObject.getString("phone"));
			replyInfo.setType(jsonObject.getString("type"));
			replyInfo.setId(jsonObject.getString("id"));
			replyInfo.setNo(jsonObject.getString("num"));
			replyInfo.setContentData(jsonObject.getString("replycontent"));
			replyInfo.setContent(jsonObject.getString("content"));
			replyInfo.setCreateTime(jsonObject.getString("createTime"));
			replyInfo.setStatus(jsonObject.getString("status"));
		} catch (Exception e) {
		}
		// Any exception stops the copying at the first missing key and is swallowed; for example,
		// if "num" is absent, phone, type and id are set and the remaining fields keep their
		// defaults.
		return replyInfo;
	}

}
