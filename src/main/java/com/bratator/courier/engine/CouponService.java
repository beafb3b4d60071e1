/*
 * Posts the given params to the coupon endpoint through HttpUtil.doPost and turns the reply into
 * CouponInfo beans for the caller's HttpUtil callback. onSuccess converts each element of "items"
 * with jsonObj2Bean and passes the list on together with the "total" string.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.CouponInfo;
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
 * Fetches one page of coupons. An errcode of 0 reaches httpUtil's result; any other errcode, and
 * every network error, its failure.
 */
public class CouponService {
    private Context context;//上下文

    public CouponService(Context context) {
        super();
        this.context = context;
    }

    /**
     * Nothing is returned; the page reaches the caller only through httpUtil's callbacks.
     */
    public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, "/api/order/coupon", "couponList", params, new BaseVolley(context,
                BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    List<CouponInfo> list = new ArrayList<CouponInfo>();
                    int code = json.getInt("errcode");
                    if (code == 0) {
                        JSONArray arrJSON = json.getJSONArray("items");
                        for (int i = 0; i < arrJSON.length(); i++) {
                            JSONObject jsonObj = arrJSON.getJSONObject(i);
                            CouponInfo cp = jsonObj2Bean(jsonObj);
                            list.add(cp);
                        }
                        Map<String, String> otherResult = new HashMap<String, String>();
                        // total is required: if it is missing, the catch path runs, so the items
                        // already parsed are dropped and the caller gets a failure plus a toast.
                        otherResult.put("total", json.getString("total"));
                        httpUtil.doHttpResult(list, otherResult);
                    } else {
                        httpUtil.doHttpFailResult(json);
                    }
                } catch (JSONException e) {
                    // Covers a missing errcode, items or total; item conversion itself never
                    // throws here because jsonObj2Bean swallows its own errors.
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(context, "加载错误", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                httpUtil.doHttpFailResult(error);
            }
        });

    }

    /**
     * 将json解析为CouponInfo
     */
    public CouponInfo jsonObj2Bean(JSONObject jsonObj) {
        CouponInfo cp = new CouponInfo();
        // Any exception stops the reads at the failing field: with no "money" key, expiredDate and
        // id are set while money, status and quota keep the values a new CouponInfo starts with,
        // and the bean is still returned.
        try {
            cp.setExpiredDate(jsonObj.getString("expiredDate"));
            cp.setId(jsonObj.getString("id"));
            cp.setMoney(jsonObj.getInt("money"));
            cp.setStatus(jsonObj.getInt("status"));
            cp.setQuota(jsonObj.getInt("quota"));
        } catch (Exception e) {
        }
        return cp;
    }


}
