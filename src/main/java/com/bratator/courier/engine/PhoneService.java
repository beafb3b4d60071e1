/*
 * Keeps the local PhoneInfo table in a greenDAO database and sends phone-related requests to the
 * server. The local methods sort rows by their Tmplid: rows whose Tmplid is empty or null are
 * standalone numbers, and the rest are grouped by template, so each group can be read or deleted
 * by template id. The network methods post params through HttpUtil.doPost and report back through
 * the HttpUtil instance passed in. They call doHttpResult when errcode is 0 and doHttpFailResult
 * otherwise, and most failures also show a Toast.
 */
package com.bratator.courier.engine;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.DaoSession;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.PhoneInfoDao;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.GreenDaoManager;
import com.bratator.courier.util.HttpUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneService {

	private Context context;
	private PhoneInfoDao phoneInfoDao;

	public PhoneService(Context context) {
		this.context = context;
		// The DAO comes from a session requested from GreenDaoManager when the object is built, so
		// every query in this instance goes through that one session.
		DaoSession daoSession = GreenDaoManager.getInstance(context).getNewSession();
		phoneInfoDao = daoSession.getPhoneInfoDao();
	}

	// 增加
	public void addPhone(PhoneInfo phoneInfo) {
		phoneInfoDao.insert(phoneInfo);
	}

	// 删除
	public void delPhoneByKey(long key) {
		phoneInfoDao.deleteByKey(key);
	}

	// 修改
	public void updatePhone(PhoneInfo phoneInfo) {
		phoneInfoDao.update(phoneInfo);
	}

	// 查询单个
	public List<PhoneInfo> getPhone(String id) {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		qb.where(PhoneInfoDao.Properties.Id.eq(id));
		// Returns an empty list, not null, when no row has this id.
		return qb.list();
	}

	// 查询单个
	public PhoneInfo getPhoneByID(String id) {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		qb.where(PhoneInfoDao.Properties.Id.eq(id));
		// greenDAO's uniqueOrThrow throws when no row matches and also when more than one row
		// does; unlike TmplService.getTmplByID, nothing here catches that.
		return qb.uniqueOrThrow();
	}

	public void delPhone(PhoneInfo phoneInfo) {
		phoneInfoDao.delete(phoneInfo);
	}

	public void delPhonesByTmplID(String id) {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		qb.where(PhoneInfoDao.Properties.Tmplid.eq(id));
		// The delete runs as one SQL statement, and entities already loaded stay in the session's
		// identity scope, so this session can still hand out cached objects for the removed rows.
		qb.buildDelete().executeDeleteWithoutDetachingEntities();
	}

	public void delNoTmplPhones() {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		// Both the empty string and null are matched because either one marks a row with no
		// template.
		qb.whereOr(PhoneInfoDao.Properties.Tmplid.eq(""), PhoneInfoDao.Properties.Tmplid.isNull());
		qb.buildDelete().executeDeleteWithoutDetachingEntities();
	}

	public void delAllPhone() {
		phoneInfoDao.deleteAll();
	}

	public List<PhoneInfo> getAllPhones() {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		// Results are sorted by the Id property in descending order.
		qb.whereOr(PhoneInfoDao.Properties.Tmplid.eq(""), PhoneInfoDao.Properties.Tmplid.isNull()).orderDesc(PhoneInfoDao.Properties.Id);
		return qb.list();
	}

	public List<PhoneInfo> getAllTmplPhones() {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		// Both conditions must hold, so rows with Tmplid "" or null are left out; this is the
		// exact complement of getAllPhones.
		qb.where(PhoneInfoDao.Properties.Tmplid.notEq(""), PhoneInfoDao.Properties.Tmplid.isNotNull());
		return qb.list();
	}

	public List<PhoneInfo> getAllPhonesByTmplID(String id) {
		QueryBuilder<PhoneInfo> qb = phoneInfoDao.queryBuilder();
		qb.where(PhoneInfoDao.Properties.Tmplid.eq(id));
		return qb.list();
	}

	public List<PhoneInfo> getPagedListByPage(int page) {
		List<PhoneInfo> list;
		QueryBuilder<PhoneInfo> queryBuilder = phoneInfoDao.queryBuilder();
		// Loads every row with no filter and no order.
		list = queryBuilder.list();
		return list;
	}

	public void doByTmplIDAndStatus(String id, String status) {
		// A new TmplService is built on each call; getTmplByID returns null when the template is
		// absent or not unique, and then no message is shown.
		TmplService tmplService = new TmplService(context);
		TmplInfo tmplInfo = tmplService.getTmplByID(id);
		if (tmplInfo != null) {
			// Status "4" reports the template as deleted and asks the user to contact support, "3"
			// reports it as unavailable and "1" as awaiting review; any other status shows
			// nothing.
			if ("4".equals(status)) {
				Toast.makeText(context, "【" + tmplInfo.getName() + "】模板以被删除，请联系客服恢复！", Toast.LENGTH_SHORT).show();
			} else if ("3".equals(status)) {
				Toast.makeText(context, "【" + tmplInfo.getName() + "】模板不可用！", Toast.LENGTH_SHORT).show();
			} else if ("1".equals(status)) {
				Toast.makeText(context, "【" + tmplInfo.getName() + "】模板待审核！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void sendPhoneByTmplID(Map<String, String> params, final HttpUtil httpUtil) {
		HttpUtil.doPost(context, "/api/message/send", "doSend", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {

			// On errcode 0 the caller gets the invalidtmpl entries as strings, plus a map that
			// holds money and giftcount.
			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						JSONArray jsonArray = result.getJSONArray("invalidtmpl");
						List<String> lists = new ArrayList<String>();
						for (int i = 0, len = jsonArray.length(); i < len; i++) {
							// Prefixing "" turns each element, whether number or string, into its
							// text form; for example, 12 becomes "12".
							lists.add("" + jsonArray.get(i));
						}
						Map<String, String> object = new HashMap<String, String>();
						object.put("money", result.getString("money"));
						object.put("giftcount", result.getString("giftcount"));
						httpUtil.doHttpResult(lists, object);
					} else {
						// The failure callback runs before errmsg is read, so if errmsg is
						// missing, the JSONException branch then calls doHttpFailResult a second
						// time.
						httpUtil.doHttpFailResult(result);
						Toast.makeText(context, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Reached when errcode, invalidtmpl, money or giftcount is missing or has the
					// wrong type.
					httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				// Volley network and server errors end here with a generic retry message.
				httpUtil.doHttpFailResult(error);
				Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void canSaveTmpl(Map<String, String> params, final HttpUtil httpUtil) {
		// Handles errcode the same way as sendPhoneByTmplID, but passes the whole result object to
		// doHttpResult with a null map.
		HttpUtil.doPost(context, "/api/tmpl/checktmpl", "doCanSave", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						httpUtil.doHttpResult(result, null);
					} else {
						httpUtil.doHttpFailResult(result);
						Toast.makeText(context, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				httpUtil.doHttpFailResult(error);
				Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void resend(Map<String, String> params, final HttpUtil httpUtil) {
		// Success and failure are handled exactly as in canSaveTmpl; only the endpoint and the
		// "doResend" string differ.
		HttpUtil.doPost(context, "/api/message/resend", "doResend", params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (result.getInt("errcode") == 0) {
						httpUtil.doHttpResult(result, null);
					} else {
						httpUtil.doHttpFailResult(result);
						Toast.makeText(context, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					httpUtil.doHttpFailResult(e);
					Toast.makeText(context, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				httpUtil.doHttpFailResult(error);
				Toast.makeText(context, "网络错误：请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
