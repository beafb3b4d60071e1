/*
 * Sends four charge-related requests and turns each JSON answer into a callback on the HttpUtil
 * passed in. Every answer handler first reads errcode: 0 leads to doHttpResult with a payload and
 * a string map, while any other value, a JSONException or a VolleyError leads to doHttpFailResult.
 * The handlers differ in what they parse: the charge record list, an Alipay order string, the
 * WeChat Pay fields, or per-tier gift amounts formatted for display. Only getPagedListByPage shows
 * no toast on a nonzero errcode or a network error.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.constants.IPConstants;
import com.bratator.courier.domain.ChargeInfo;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeService {

    private Context context;

    public ChargeService(Context context) {
        this.context = context;
    }

    /**
     * Builds the list for one page from the items array and copies total, money and giftcount into
     * the map as strings. Any item that cannot be parsed fails the whole request, so the caller
     * never gets a partial page.
     */
    public void getPagedListByPage(Map<String, String> param, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, IPConstants.CHARGE_RECORD, "chargeList", param, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    List<ChargeInfo> page = new ArrayList<ChargeInfo>();
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        JSONArray jsonArr = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            ChargeInfo chargeInfo = jsonObj2Bean(jsonObj);
                            if (chargeInfo == null) {
                                // Turns the null from jsonObj2Bean into a JSONException so the
                                // catch below reports it; for the third item the toast ends with
                                // "charge item 2 could not be parsed".
                                throw new JSONException("charge item " + i + " could not be parsed");
                            }
                            page.add(chargeInfo);
                        }
                        Map<String, String> resMap = new HashMap<String, String>();
                        // These keys are read only after all items are parsed; if one is missing,
                        // getString throws and no result is delivered.
                        resMap.put("total", jsonObject.getString("total"));
                        resMap.put("money", jsonObject.getString("money"));
                        resMap.put("giftcount", jsonObject.getString("giftcount"));
                        httpUtil.doHttpResult(page, resMap);
                    } else {
                        // No toast here, unlike the other requests; showing the server's errmsg is
                        // left to the callback.
                        httpUtil.doHttpFailResult(jsonObject);
                    }
                } catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(context, "加载错误" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                httpUtil.doHttpFailResult(volleyError);
            }
        });
    }

    /**
     * Needs money, createTime and type on the item, and getString returns numeric values as
     * strings. A missing key gives null instead of an exception, and getPagedListByPage turns that
     * null into a failure.
     */
    public ChargeInfo jsonObj2Bean(JSONObject json) {

        ChargeInfo chargeInfo = new ChargeInfo();

        try {
            chargeInfo.setMoney(json.getString("money"));
            chargeInfo.setCreateTime(json.getString("createTime"));
            chargeInfo.setType(json.getString("type"));
        } catch (JSONException e) {
            return null;
        }
        return chargeInfo;
    }

    /**
     * On errcode 0 the data field is the order string and becomes the result, with orderno in the
     * map. An empty data string counts as a failure even though errcode was 0.
     */
    public void alipay(Map<String, String> param, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, IPConstants.ALIPAY, "doAliCharge", param, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        String orderInfo = jsonObject.getString("data");
                        if (TextUtils.isEmpty(orderInfo)) {
                            httpUtil.doHttpFailResult(jsonObject);
                            Toast.makeText(context, "生成订单错误！", Toast.LENGTH_SHORT).show();
                        } else {
                            Map<String, String> resMap = new HashMap<String, String>();
                            // orderno is read only after data has proved non-empty; if it is
                            // missing, the JSONException reaches the catch and the caller sees a
                            // failure.
                            resMap.put("orderno", jsonObject.getString("orderno"));
                            httpUtil.doHttpResult(orderInfo, resMap);
                        }
                    } else {
                        httpUtil.doHttpFailResult(jsonObject);
                        Toast.makeText(context, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                httpUtil.doHttpFailResult(volleyError);
                Toast.makeText(context, "服务器错误！请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies orderno and the seven fields of the data object into the map and passes the data
     * object itself as the result. If any field is missing, the JSONException stops the copy and
     * only doHttpFailResult runs.
     */
    public void wxpay(Map<String, String> param, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, IPConstants.WXPAY, "doWxCharge", param, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        Map<String, String> resMap = new HashMap<String, String>();
                        resMap.put("orderno", jsonObject.getString("orderno"));
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        resMap.put("appid", jsonObject1.getString("appid"));
                        resMap.put("noncestr", jsonObject1.getString("noncestr"));
                        resMap.put("package", jsonObject1.getString("package"));
                        resMap.put("partnerid", jsonObject1.getString("partnerid"));
                        resMap.put("prepayid", jsonObject1.getString("prepayid"));
                        resMap.put("timestamp", jsonObject1.getString("timestamp"));
                        resMap.put("sign", jsonObject1.getString("sign"));
                        httpUtil.doHttpResult(jsonObject1, resMap);
                    } else {
                        httpUtil.doHttpFailResult(jsonObject);
                        Toast.makeText(context, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                httpUtil.doHttpFailResult(volleyError);
                CommonUtil.showToast(context, "网络错误：请重试");
            }
        });
    }

    /**
     * Reads the gift amount for each of five message-count tiers from items and stores two strings
     * per tier: the gift in thousands, under the count divided by 1000, and an equivalent unit
     * price, under "count" plus that number. Example for tier 1000000 with a gift of 200000: key
     * 1000 gets 200, and key count1000 gets 折合4.2分/条, since 1000000 / 1200000 * 5 = 4.1666.
     */
    public void getChargeGiftFee(Map<String, String> param, final HttpUtil httpUtil) {
        HttpUtil.doPost(context, IPConstants.CALC_GIFTFEE, "doCalc", param, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        JSONObject mjson = jsonObject.getJSONObject("items");
                        Map<String, String> map = new HashMap<String, String>();
                        NumberFormat nf = NumberFormat.getInstance();
                        // Rounds to at most one decimal place and drops trailing zeros, so 4.1666
                        // prints as 4.2 and 5.0 prints as 5. The instance follows the default
                        // locale, so separators can differ; for example, 1500 prints as 1,500 in a
                        // US English locale.
                        nf.setMaximumFractionDigits(1);
                        //100万条
                        int fee1000 = mjson.getInt("1000000");
                        // Dividing by 1000.0 keeps the fraction: a gift of 1250 gives 1.25, which
                        // prints as 1.2 under the formatter's default half-even rounding.
                        float fl1000 = (float) (fee1000 / 1000.0);
                        // Scales 5 by the share of bought messages in bought plus gifted ones;
                        // with a gift of 0 the result is exactly 5, and larger gifts push it
                        // lower.
                        float count1000 = (float) (1000000.0 / (1000000 + fee1000) * 5);
                        map.put("1000", nf.format(fl1000));
                        map.put("count1000", "折合" + nf.format(count1000) + "分/条");
                        //50万条
                        int fee500 = mjson.getInt("500000");
                        float fl500 = (float) (fee500 / 1000.0);
                        float count500 = (float) (500000.0 / (500000 + fee500) * 5);
                        map.put("500", nf.format(fl500));
                        map.put("count500", "折合" + nf.format(count500) + "分/条");
                        //30万条
                        int fee300 = mjson.getInt("300000");
                        float fl300 = (float) (fee300 / 1000.0);
                        float count300 = (float) (300000.0 / (300000 + fee300) * 5);
                        map.put("300", nf.format(fl300));
                        map.put("count300", "折合" + nf.format(count300) + "分/条");
                        //10万条
                        int fee100 = mjson.getInt("100000");
                        float fl100 = (float) (fee100 / 1000.0);
                        float count100 = (float) (100000.0 / (100000 + fee100) * 5);
                        map.put("100", nf.format(fl100));
                        map.put("count100", "折合" + nf.format(count100) + "分/条");
                        //5万条
                        int fee50 = mjson.getInt("50000");
                        float fl50 = (float) (fee50 / 1000.0);
                        float count50 = (float) (50000.0 / (50000 + fee50) * 5);
                        map.put("50", nf.format(fl50));
                        map.put("count50", "折合" + nf.format(count50) + "分/条");
                        // The whole answer, not just items, becomes the result. A missing tier key
                        // throws before this point, so the map reaches the caller only when it is
                        // complete.
                        httpUtil.doHttpResult(jsonObject, map);
                    } else {
                        httpUtil.doHttpFailResult(jsonObject);
                        Toast.makeText(context, jsonObject.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    httpUtil.doHttpFailResult(e);
                    Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                httpUtil.doHttpFailResult(volleyError);
                CommonUtil.showToast(context, "网络错误！");
            }
        });
    }

}
