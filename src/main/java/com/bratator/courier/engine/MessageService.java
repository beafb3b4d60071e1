/*
 * Posts params to the message-list endpoint and builds MessageInfo beans from the reply's "items"
 * for the caller's HttpUtil callback, together with the "total" string. A non-zero errcode and a
 * Volley error go straight to httpUtil's failure callback; a malformed reply, including any single
 * unparseable item, also shows a toast.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.MessageInfo;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService {
	private Context context;//上下文
	
	public MessageService(Context context) {
		super();
		this.context = context;
	}

    public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/message/list", "messageList", params, new BaseVolley(context,
				BaseVolley.listener, BaseVolley.errorListener){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					List<MessageInfo> list = new ArrayList<MessageInfo>();
					int code = json.getInt("errcode");
					if (code == 0) {
						JSONArray arrJSON = json.getJSONArray("items");
						for (int i = 0; i < arrJSON.length(); i++) {
							JSONObject jsonObj = arrJSON.getJSONObject(i);
							MessageInfo cp = jsonObj2Bean(jsonObj);
							// A null bean becomes a JSONException naming its index, so one bad
							// item, say item 3, fails the whole page with "message item 3 could
							// not be parsed" instead of leaving a gap in the list.
							if (cp == null) {
								throw new JSONException("message item " + i + " could not be parsed");
							}
							list.add(cp);
						}
						Map<String, String> otherResult = new HashMap<String, String>();
						// total is read only after every item has parsed; its absence also takes
						// the catch path.
						otherResult.put("total", json.getString("total"));
                        httpUtil.doHttpResult(list, otherResult);
					} else {
						//加载错误反馈
                        httpUtil.doHttpFailResult(json);
					}
				} catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "加载错误", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				//加载错误反馈
                httpUtil.doHttpFailResult(error);
			}
		});
		
	}
	
	/**
	 * 将json解析为MessageInfo
	 * @param jsonObj
	 */
	public MessageInfo jsonObj2Bean(JSONObject jsonObj) {
		MessageInfo cp = new MessageInfo();
		// Fields are read in the order below. If one is missing or unreadable, null is returned
		// instead of a partly filled bean.
		try {
			// The content is read from the key "conntent"; a reply without that key makes every
			// item null and so fails every page.
			cp.setContent(jsonObj.getString("conntent"));
			cp.setCreateTime(jsonObj.getString("createTime"));
			cp.setDescStatus(jsonObj.getString("descStatus"));
			cp.setNum(jsonObj.getString("num"));
			cp.setPhone(jsonObj.getString("phone"));
			cp.setStatus(jsonObj.getString("status"));
			cp.setId(jsonObj.getString("id"));
			cp.setMsgStatus(jsonObj.getString("msgStatus"));
            cp.setVoiceStatus(jsonObj.getString("voiceStatus"));
            cp.setTmplID(jsonObj.getString("tmplID"));
		} catch (JSONException e) {
			return null;
		}
		return cp;
	}
	
	
}
