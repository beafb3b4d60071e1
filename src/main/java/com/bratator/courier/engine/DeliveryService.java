/*
 * Posts params to the delivery-info endpoint and converts each element of the reply's "items" into
 * a DeliveryInfo, passing the list to the caller's HttpUtil callback. An errcode other than 0, a
 * malformed reply and a Volley error all end in httpUtil's failure callback; only the malformed
 * case also shows a toast.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.DeliveryInfo;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryService {
    private Context context;//上下文

    public DeliveryService(Context context) {
        super();
        this.context = context;
    }

    /**
     * Results arrive only through httpUtil; the extra-result map handed over on success is always
     * empty, so callers get no total for paging here.
     */
    public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, "/api/common/getdeliveryinfo", "deliveryList", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            List<DeliveryInfo> list = new ArrayList<>();
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                JSONArray arrJSON = json.getJSONArray("items");
                                for (int i = 0; i < arrJSON.length(); i++) {
                                    JSONObject jsonObj = arrJSON.getJSONObject(i);
                                    // The loop index is passed along so each bean is numbered by
                                    // its position: the third item gets "2".
                                    DeliveryInfo cp = jsonObj2Bean(jsonObj, i);
                                    list.add(cp);
                                }
                                Map<String, String> otherResult = new HashMap<>();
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
                        httpUtil.doHttpFailResult(error);
                    }
                });

    }

    /**
     * 将json解析为DeliveryInfo
     */
    public DeliveryInfo jsonObj2Bean(JSONObject jsonObj, int fakeNumber) {
        DeliveryInfo di = new DeliveryInfo();
        // A JSONException leaves the bean partly filled and still returned: if "context" is
        // missing nothing is set, because the index is stored only after the detail; if "time" is
        // missing, the detail and the index are kept.
        try {
            //用序号代替真实的物流编号
            String orderNumber = fakeNumber + "";
            di.setDetail(jsonObj.getString("context"));
            di.setExpTextName(orderNumber);
            di.setTime(jsonObj.getString("time"));
        } catch (JSONException e) {
        }
        return di;
    }


}
