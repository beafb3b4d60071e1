/*
 * Fetches a page of notifications: posts params through HttpUtil.doPost, turns each element of the
 * reply's "items" into a MyInfoBean with jsonToBean, and hands the list plus the "total" string to
 * the caller's HttpUtil. A non-zero errcode or a Volley error reaches the failure callback with no
 * toast here; a malformed envelope does so with a toast.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.MyInfoBean;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的信息界面获取服务
 */
public class MyInfoService {
    private Context mContext;

    public MyInfoService(Context context) {
        super();
        this.mContext = context;

    }

    public void getMyInfoListByPage(Map<String, String> params, final HttpUtil httpUtil) {
        HttpUtil.doPost(mContext, "/api/user/notificationlist", "notoficationList", params, new BaseVolley(mContext,
                BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    List<MyInfoBean> list = new ArrayList<>();
                    int code = jsonObject.getInt("errcode");
                    if (code == 0) {
                        JSONArray arrJSON = jsonObject.getJSONArray("items");
                        for (int i = 0; i < arrJSON.length(); i++) {
                            JSONObject jsonObj = arrJSON.getJSONObject(i);
                            MyInfoBean cp = jsonToBean(jsonObj);
                            // jsonToBean never returns null, so every item is added, even one
                            // missing both fields.
                            list.add(cp);
                        }

                        Map<String, String> otherResult = new HashMap<>();
                        // If total is missing, the parsed list is discarded and the catch path
                        // reports failure.
                        otherResult.put("total", jsonObject.getString("total"));
                        httpUtil.doHttpResult(list, otherResult);
                    } else {
                        httpUtil.doHttpFailResult(jsonObject);
                    }

                } catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(mContext, "加载错误", Toast.LENGTH_SHORT).show();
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
     * 将json对象转为MyInfoBean
     *
     * @param json
     */
    public MyInfoBean jsonToBean(JSONObject json) {
        MyInfoBean myInfoBean = new MyInfoBean();
        // On a JSONException the stack trace is printed and the bean returned as filled so far:
        // without "createOn" neither field is set, and without "content" only the time is.
        try {
            myInfoBean.setTime(json.getString("createOn"));
            myInfoBean.setContent(json.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myInfoBean;
    }

}
