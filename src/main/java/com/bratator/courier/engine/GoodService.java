/*
 * Talks to the goods endpoints for orders, goods lists, goods detail and payment, each a POST
 * through HttpUtil.doPost whose BaseVolley subclass parses the JSON reply and reports to the
 * caller's HttpUtil. Every handler takes the same path: errcode 0 goes to doHttpResult with a
 * result object and a map of extra strings, another errcode to doHttpFailResult plus a toast of
 * "errmsg", a JSONException to doHttpFailResult plus a toast of its message, and a Volley error to
 * doHttpFailResult plus a network toast. Server image paths are joined onto baseUrl, and integer
 * prices are divided by 1000.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.bean.OrderBean;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 海淘及售卖商品有关的服务类
 */
public class GoodService {

    private Context context;
    /**
     * Prefix joined onto every image path; set once in the constructor and shared by getGoodInfo
     * and jsonObj2Bean.
     */
    private String baseUrl;

    public GoodService(Context context) {
        // The system property courier.legacyUrl, when set, replaces the R.string.baseUrl resource
        // as the image prefix; the resource is still read, since it is the default argument.
        this.context = context;
        //图片的baseUrl，商品图片路径需拼接在其后
        this.baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl));
    }

    /**
     * 获取订单
     *
     * @param params
     * @param httpUtil
     */
    public void getOrderInfo(Map<String, String> params, final HttpUtil httpUtil) {
        // Reports only through httpUtil; on success the list holds OrderBean items in reply order.
        HttpUtil.doPost(context, "/api/goods/orderlist", "orderInfo", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            List<OrderBean> list = new ArrayList<OrderBean>();
                            // A reply without errcode throws here and takes the catch path.
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                JSONArray arrJSON = json.getJSONArray("items");
                                for (int i = 0; i < arrJSON.length(); i++) {
                                    JSONObject jsonObj = arrJSON.getJSONObject(i);
                                    OrderBean reicever = jsonToBean(jsonObj);
                                    // Each order must parse fully: jsonToBean returns null on any
                                    // missing field, and this throw sends that to the catch path,
                                    // so one bad order fails the whole list and the toast shows
                                    // "错误：订单数据不完整".
                                    if (reicever == null) {
                                        throw new JSONException("订单数据不完整");
                                    }
                                    list.add(reicever);
                                }
                                //额外信息
                                Map<String, String> otherResult = new HashMap<>();
                                // The extra map is empty for this endpoint; only the list carries
                                // data.
                                httpUtil.doHttpResult(list, otherResult);
                            } else {
                                //加载错误反馈
                                httpUtil.doHttpFailResult(json);
                                Toast.makeText(context, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            httpUtil.doHttpFailResult(e);
                            // The toast text includes the exception's message, so the
                            // incomplete-order case shows the text thrown above.
                            Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        //加载错误反馈
                        httpUtil.doHttpFailResult(error);
                        Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * 获取商品列表
     *
     * @param params
     * @param httpUtil
     */
    public void getGoodList(Map<String, String> params, final HttpUtil httpUtil) {
        // Posts to the goods list endpoint; success yields GoodBean items in reply order and an
        // empty extra map.
        HttpUtil.doPost(context, "/api/goods/list", "goodList", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            List<GoodBean> list = new ArrayList<GoodBean>();
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                JSONArray arrJSON = json.getJSONArray("items");
                                for (int i = 0; i < arrJSON.length(); i++) {
                                    JSONObject jsonObj = arrJSON.getJSONObject(i);
                                    // jsonObj2Bean never returns null, so unlike the order list a
                                    // bad item does not fail the page; it appears with only the
                                    // fields read before the error.
                                    GoodBean reicever = jsonObj2Bean(jsonObj);
                                    list.add(reicever);
                                }
                                //额外信息
                                Map<String, String> otherResult = new HashMap<>();
                                httpUtil.doHttpResult(list, otherResult);
                            } else {
                                //加载错误反馈
                                httpUtil.doHttpFailResult(json);
                                Toast.makeText(context, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            httpUtil.doHttpFailResult(e);
                            Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        //加载错误反馈
                        httpUtil.doHttpFailResult(error);
                        Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * 获取商品详情
     *
     * @param params
     * @param httpUtil
     */
    public void getGoodInfo(Map<String, String> params, final HttpUtil httpUtil) {
        // Unlike the list calls, success yields a one-element list plus a map of detail strings.
        HttpUtil.doPost(context, "/api/goods/info", "goodInfo", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // The single bean is built from the top-level fields of the reply,
                            // which describes one good rather than carrying an items array.
                            List<GoodBean> list = new ArrayList<GoodBean>();
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                MyLogger.e("json", json.toString());
                                GoodBean reicever = new GoodBean();
                                //基本信息赋值
                                reicever.setId(json.getInt("id"));
                                reicever.setGoodName(json.getString("name"));
                                reicever.setGoodIntro(json.getString("remark"));
                                reicever.setGoodNum(json.getInt("stock"));
                                //图片拼接
                                String pic = baseUrl + json.getString("pic");
                                reicever.setGoodPicUrl(pic);

                                //价格计算
                                int price_int = json.getInt("realPrice");
                                // Price is realPrice divided by 1000 in float arithmetic:
                                // realPrice 12500 gives 12.5.
                                float price = (float) (price_int * 1.0) / 1000.0F;
                                reicever.setGoodPrice(price);
                                list.add(reicever);

                                //辅助信息
                                String goodUse = json.getString("use");
                                String goodAdv = json.getString("advantage");
                                //上部Banner
                                JSONArray bannerArray = json.getJSONArray("covers");
                                String mBannerPicList = "";

                                // Each cover path becomes baseUrl plus path followed by '#', so
                                // covers "a.jpg" and "b.jpg" give
                                // baseUrl+"a.jpg#"+baseUrl+"b.jpg#" with a trailing separator, and
                                // an empty array gives an empty string; the value is one
                                // '#'-terminated string rather than a list.
                                for (int i = 0; i < bannerArray.length(); i++) {
                                    String forPic = baseUrl + (String) bannerArray.get(i);
                                    mBannerPicList = mBannerPicList + forPic + "#";
                                }
                                //下部详情
                                JSONArray showArray = json.getJSONArray("detailImgs");
                                String mGoodShowPicList = "";
                                // Same '#'-terminated join, applied to detailImgs.
                                for (int i = 0; i < showArray.length(); i++) {
                                    String forPic = baseUrl + (String) showArray.get(i);
                                    mGoodShowPicList = mGoodShowPicList + forPic + "#";
                                }

                                //额外信息
                                Map<String, String> otherResult = new HashMap<>();
                                // All extras are strings: price goes in as its float text, so 12.5
                                // becomes "12.5", and pic is the already prefixed "pic" URL also
                                // stored on the bean.
                                otherResult.put("goodUse", goodUse);
                                otherResult.put("goodAdv", goodAdv);
                                //公共图片
                                otherResult.put("pic", pic);
                                otherResult.put("name", json.getString("name"));
                                otherResult.put("price", price + "");

                                //图片列表
                                otherResult.put("mBannerPicList", mBannerPicList);
                                otherResult.put("mGoodShowPicList", mGoodShowPicList);
                                httpUtil.doHttpResult(list, otherResult);
                            } else {
                                //加载错误反馈
                                httpUtil.doHttpFailResult(json);
                                Toast.makeText(context, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            httpUtil.doHttpFailResult(e);
                            Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        //加载错误反馈
                        httpUtil.doHttpFailResult(error);
                        Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * 将json解析为GoodBean
     *
     * @param jsonObj
     * @return
     */
    public GoodBean jsonObj2Bean(JSONObject jsonObj) {
        GoodBean reicever = new GoodBean();
        // A JSONException is printed and the partly filled bean returned, never null: with no
        // "stock" key the bean keeps id, name and intro but gets no picture URL or price.
        try {
            reicever.setId(jsonObj.getInt("id"));
            reicever.setGoodName(jsonObj.getString("name"));
            reicever.setGoodIntro(jsonObj.getString("remark"));
            reicever.setGoodNum(jsonObj.getInt("stock"));
            //图片拼接
            String pic = baseUrl + jsonObj.getString("pic");
            reicever.setGoodPicUrl(pic);

            //价格计算
            int price_int = jsonObj.getInt("realPrice");
            // The division is done in double and then narrowed to float: 12500 gives 12.5.
            float price = (float) (price_int * 1.0 / 1000.0);
            reicever.setGoodPrice(price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reicever;
    }


    /**
     * 将json解析为OrderBean
     *
     * @param jsonObj
     * @return
     */
    public OrderBean jsonToBean(JSONObject jsonObj) {
        OrderBean reicever = new OrderBean();
        // If any field is missing, null is returned instead of a partly filled bean.
        try {
            reicever.setOrderNumber(jsonObj.getString("orderno"));
            reicever.setOrderTime(jsonObj.getString("createOn"));
            //价格计算
            int price_int = jsonObj.getInt("money");

            // money is divided by 1000.0 in double, narrowed to float and stored as text: 2500
            // gives "2.5" and 3000 gives "3.0".
            float price = (float) (price_int / 1000.0);

            reicever.setOrderPayNum(price + "");
            reicever.setOrderStatus(jsonObj.getInt("status"));
        } catch (JSONException e) {
            e.printStackTrace();
            // getOrderInfo turns this null into its "订单数据不完整" failure for the whole list.
            return null;
        }
        return reicever;
    }

    /**
     * 支付宝支付
     *
     * @param params
     * @param httpUtil
     */
    public void alipay(Map<String, String> params, final HttpUtil httpUtil) {
        // Both payment methods post to the same endpoint and differ in paymethod, "1" here and "2"
        // in wxpay; the key is written into the caller's map, so params must be mutable and still
        // holds the key after the call.
        params.put("paymethod", "1");
        HttpUtil.doPost(context, "/api/goods/pay", "doAliPayGoods", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                String orderInfo = json.getString("data");

                                // An empty "data" with errcode 0 is reported to httpUtil as a
                                // failure and shows a toast.
                                if (TextUtils.isEmpty(orderInfo)) {
                                    httpUtil.doHttpFailResult(json);
                                    Toast.makeText(context, "生成订单错误！", Toast.LENGTH_SHORT).show();
                                } else {
                                    // On success the result object is the data string itself, and
                                    // the extra map carries only orderno.
                                    Map<String, String> otherResult = new HashMap<String, String>();
                                    otherResult.put("orderno", json.getString("orderno"));
                                    httpUtil.doHttpResult(orderInfo, otherResult);
                                }
                            } else {
                                //加载错误反馈
                                httpUtil.doHttpFailResult(json);
                                Toast.makeText(context, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            httpUtil.doHttpFailResult(e);
                            Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        //加载错误反馈
                        httpUtil.doHttpFailResult(error);
                        Toast.makeText(context, "服务器错误！请重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * 微信支付
     *
     * @param params
     * @param httpUtil
     */
    public void wxpay(Map<String, String> params, final HttpUtil httpUtil) {

        // Same flow as alipay but with paymethod "2" and a data reply that is a JSON object rather
        // than a string.
        params.put("paymethod", "2");
        HttpUtil.doPost(context, "/api/goods/pay", "doWxPayGoods", params,
                new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            int code = json.getInt("errcode");
                            if (code == 0) {
                                // data must be an object holding all seven fields appid through
                                // sign; each is copied into the extra map as a string alongside
                                // orderno, and a missing one sends the whole reply to the catch
                                // path.
                                Map<String, String> otherResult = new HashMap<String, String>();
                                otherResult.put("orderno", json.getString("orderno"));
                                JSONObject args = json.getJSONObject("data");
                                otherResult.put("appid", args.getString("appid"));
                                otherResult.put("noncestr", args.getString("noncestr"));
                                otherResult.put("package", args.getString("package"));
                                otherResult.put("partnerid", args.getString("partnerid"));
                                otherResult.put("prepayid", args.getString("prepayid"));
                                otherResult.put("timestamp", args.getString("timestamp"));
                                otherResult.put("sign", args.getString("sign"));
                                // The data object itself is also passed as the result, so callers
                                // can read either it or the copied strings.
                                httpUtil.doHttpResult(args, otherResult);
                            } else {
                                //加载错误反馈
                                httpUtil.doHttpFailResult(json);
                                Toast.makeText(context, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            httpUtil.doHttpFailResult(e);
                            Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        //加载错误反馈
                        httpUtil.doHttpFailResult(error);
                        CommonUtil.showToast(context, "网络错误：请重试");
                    }
                });
    }

}
