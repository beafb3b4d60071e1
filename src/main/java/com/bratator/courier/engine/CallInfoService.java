/*
 * Combines local CallInfo storage with three server calls tied to a call. The storage methods go
 * through one CallInfoDao taken in the constructor. The server methods post the caller's map to
 * PRE_CALL, CALL_SUCCESS or AFTERCALLING and answer through the HttpUtil passed in. In each answer
 * handler an errcode of 0 leads to doHttpResult with an empty list and a string map, while any
 * other errcode, a JSONException or a VolleyError leads to doHttpFailResult and a toast on the
 * stored context.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.constants.IPConstants;
import com.bratator.courier.domain.CallInfo;
import com.bratator.courier.domain.CallInfoDao;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.GreenDaoManager;
import com.bratator.courier.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoService {
    /**
     * Taken once in the constructor from the session that getNewSession returns, and used by every
     * storage method of this instance.
     */
    private CallInfoDao mCallInfoDao;
    private Context context;

    public CallInfoService(Context context) {
        mCallInfoDao = GreenDaoManager.getInstance(context).getNewSession().getCallInfoDao();
        this.context = context;
    }

    /**
     * Returns the records whose State property equals false; no ordering is applied.
     */
    public List<CallInfo> selectPart() {
        return mCallInfoDao.queryBuilder().where(CallInfoDao.Properties.State.eq(false)).build().list();
    }

    public void insert(CallInfo callInfo) {
        mCallInfoDao.insert(callInfo);
    }

    /**
     * Newest first: the records are ordered by StartTime descending.
     */
    public List<CallInfo> selectAll() {
        return mCallInfoDao.queryBuilder().orderDesc(CallInfoDao.Properties.StartTime).build().list();
    }

    /**
     * Deletes the records one by one, each in its own DAO call; an empty set deletes nothing.
     */
    public void delete(Set<CallInfo> set) {
        Iterator<?> iter = set.iterator();
        while (iter.hasNext()) {
            CallInfo tr = (CallInfo) iter.next();
            mCallInfoDao.delete(tr);
        }
    }

    /**
     * Uses the same one-by-one deletion as delete, but over a list.
     */
    public void deleteAll(List<CallInfo> list) {
        Iterator<?> iter = list.iterator();
        while (iter.hasNext()) {
            CallInfo tr = (CallInfo) iter.next();
            mCallInfoDao.delete(tr);
        }
    }

    /**
     * On errcode 0 the caller receives an empty list and a map whose only key, callTime, holds the
     * lefttime field as a string; for example, a lefttime of 120 arrives as "120".
     */
    public void getCallTime(Map<String, String> queryMap, final HttpUtil http) {
        HttpUtil.doPost(context, IPConstants.PRE_CALL, "getCallTime", queryMap, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                List<String> emptyResult = new ArrayList<String>();
                try {
                    // getInt throws when errcode is missing or not numeric, which sends the
                    // response to the catch and reports a failure.
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        String callTime = jsonObject.getString("lefttime");
                        Map<String, String> resMap = new HashMap<String, String>();
                        resMap.put("callTime", callTime);
                        http.doHttpResult(emptyResult, resMap);
                    } else {
                        http.doHttpFailResult(jsonObject);
                        String data = jsonObject.getString("errmsg");
                        Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    http.doHttpFailResult(e);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure reaches the caller as the VolleyError itself, together with a
                // fixed toast asking the user to retry.
                http.doHttpFailResult(volleyError);
                Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts to CALL_SUCCESS; success carries an empty list and an empty map, so the caller learns
     * only that the server accepted the request.
     */
    public void setLock(Map<String, String> queryMap, final HttpUtil http) {

        HttpUtil.doPost(context, IPConstants.CALL_SUCCESS, "setLock", queryMap, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                List<String> emptyResult = new ArrayList<String>();
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        Map<String, String> resMap = new HashMap<String, String>();
                        http.doHttpResult(emptyResult, resMap);
                    } else {
                        http.doHttpFailResult(jsonObject);
                        String data = jsonObject.getString("errmsg");
                        Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    http.doHttpFailResult(e);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                http.doHttpFailResult(volleyError);
                Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts to AFTERCALLING and handles the answer the same way as setLock.
     */
    public void relaseLock(Map<String, String> queryMap, final HttpUtil http) {

        HttpUtil.doPost(context, IPConstants.AFTERCALLING, "relaseLock", queryMap, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                List<String> emptyResult = new ArrayList<String>();
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode == 0) {
                        Map<String, String> resMap = new HashMap<String, String>();
                        http.doHttpResult(emptyResult, resMap);
                    } else {
                        http.doHttpFailResult(jsonObject);
                        String data = jsonObject.getString("errmsg");
                        Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    http.doHttpFailResult(e);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                http.doHttpFailResult(volleyError);
                Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
