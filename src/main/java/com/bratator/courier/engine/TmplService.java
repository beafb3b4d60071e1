/*
 * Stores templates locally through TmplInfoDao and loads the template list from the server. The
 * server path parses each item into a TmplInfo with jsonObj2Bean, then hands the list and
 * templatesVersion to the caller's HttpUtil. Nothing in this class writes the fetched list to the
 * database; addTmpl and updateTmpl are separate calls.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.DaoMaster;
import com.bratator.courier.domain.DaoSession;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.domain.TmplInfoDao;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.GreenDaoManager;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyLogger;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TmplService {

	private Context context;
	private TmplInfoDao tmplInfoDao;
	private DaoSession session;
	private DaoMaster master;
	private DaoMaster.DevOpenHelper helper;

	public TmplService(Context context) {
		this.context = context;
		// The DAO comes from a session requested from GreenDaoManager when the object is built.
		DaoSession daoSession = GreenDaoManager.getInstance(context).getNewSession();
		tmplInfoDao = daoSession.getTmplInfoDao();

	}

	// 增加
	public void addTmpl(TmplInfo tmplInfo) {
		tmplInfoDao.insert(tmplInfo);
	}

	// 修改
	public void updateTmpl(TmplInfo tmplInfo) {
		tmplInfoDao.update(tmplInfo);
	}

	// 查询单个
	public List<TmplInfo> getTmpl(String id) {
		QueryBuilder<TmplInfo> qb = tmplInfoDao.queryBuilder();
		qb.where(TmplInfoDao.Properties.Id.eq(id));
		return qb.list();
	}

	// 查询单个
	public TmplInfo getTmplByID(String id) {
		QueryBuilder<TmplInfo> qb = tmplInfoDao.queryBuilder();
		qb.where(TmplInfoDao.Properties.Id.eq(id));
		try {
			// uniqueOrThrow throws both when nothing matches and when several rows match; either
			// case becomes null here, and PhoneService.doByTmplIDAndStatus relies on that null to
			// skip its message.
			return qb.uniqueOrThrow();
		} catch (Exception e) {
			return null;
		}
	}

	public void delTmpl(TmplInfo tmplInfo) {
		tmplInfoDao.delete(tmplInfo);
	}

	public void delAllTmpl() {
		tmplInfoDao.deleteAll();
	}

	public void getPagedListByPage(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/tmpl/list", "tmplList", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						List<TmplInfo> list = new ArrayList<TmplInfo>();
						JSONArray jsonArr = result.getJSONArray("items");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject json = jsonArr.getJSONObject(i);
							list.add(jsonObj2Bean(json));
						}

						Map<String, String> object = new HashMap<String, String>();
						// templatesVersion goes to the caller as text in the map, next to the
						// parsed list.
						object.put("templatesVersion", result.getString("templatesVersion"));
						httpUtil.doHttpResult(list, object);
					} else {
						httpUtil.doHttpFailResult(result);
						// If errmsg is missing, reading it throws after doHttpFailResult has
						// already run, so the catch below calls doHttpFailResult a second time.
						Toast.makeText(context, "加载错误" + result.getString("errmsg"), Toast.LENGTH_SHORT).show();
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

	public List<TmplInfo> getPagedListByPage(int page) {
		List<TmplInfo> list;
		QueryBuilder<TmplInfo> queryBuilder = tmplInfoDao.queryBuilder();
		list = queryBuilder.list();
		// Returns every stored template, unfiltered and unordered.
		return list;
	}

	public TmplInfo jsonObj2Bean(JSONObject jsonObj) {
		// The full JSON of each item is logged under the tag "tmpl" as it is parsed.
		MyLogger.e("tmpl", jsonObj.toString());
		TmplInfo tmplInfo = new TmplInfo();
		try {
			tmplInfo.setContent(jsonObj.getString("content"));
			tmplInfo.setId(jsonObj.getString("id"));
			tmplInfo.setName(jsonObj.getString("name"));
			tmplInfo.setStatus(jsonObj.getString("status"));
			tmplInfo.setOrder(jsonObj.getString("order"));
			tmplInfo.setType(jsonObj.getString("type"));
			// getInt also accepts a numeric string such as "12"; a non-numeric signid throws and
			// leaves signname unset.
			tmplInfo.setSignID(jsonObj.getInt("signid"));
			tmplInfo.setSignName(jsonObj.getString("signname"));
		} catch (JSONException e) {
		}
		// A JSONException ends the copying at the first bad key and is swallowed, so the result
		// may be only partly filled, but it is never null.
		return tmplInfo;
	}
}
