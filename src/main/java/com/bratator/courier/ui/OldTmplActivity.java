/*
 * Shows the user's message templates in a pull-to-refresh list and lets the user pick an approved
 * one, send the phone numbers saved under a template, or edit, delete or clear a template. The
 * chosen template's id goes back to the caller. onCreate builds the views and starts a refresh.
 * onRefresh asks TmplService for the server list along with the stored templatesVersion, rebuilds
 * the local template store from the reply, and reloads the data list that the adapter shows. The
 * list has an empty header view, so list positions are one higher than indexes into data.
 * selPosition carries the row picked in the context menu over to onActivityResult.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.adapter.TmplAdapter;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.TmplService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.RefreshLayout;
import com.bratator.courier.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OldTmplActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place, never replaced,
	 * so the adapter keeps seeing the same list.
	 */
	private List<TmplInfo> data;
	/**
	 * Page read from the local store; onRefresh resets it to 0 and nothing else here changes it.
	 */
	private int pageIndex;
	/**
	 * List position, header included, of the row last picked in the context menu; onActivityResult
	 * reads it back to replace the edited row.
	 */
	private int selPosition;
	private SharedPreferences sp;
	private TmplAdapter adapter;
	private TextView mAddTmpl;
	private ListView lvTmpls;
	private RefreshLayout swipeRefreshLayout;
	private PhoneService phoneService;
	/**
	 * Spinner shown while a send request is pending; the send callbacks hide it and onDestroy
	 * dismisses it.
	 */
	ProgressDialog pdLoading = null;
	private static Context context;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tmpl_list);

		// The private "config" preferences hold templatesVersion, which is sent with each list
		// request and updated from each list or delete reply.
		sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		phoneService = new PhoneService(this);
		initViews();
		bindEvents();
	}

	/**
	 * Finishes with RESULT_OK and no intent, whereas picking a template finishes with
	 * RESULT_CANCELED plus the id.
	 */
	public void goBack(View v) {
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	// 绑定响应事件
	private void bindEvents() {
		mAddTmpl.setOnClickListener(this);
	}

	// 初始化控件
	private void initViews() {

		mAddTmpl = (TextView) findViewById(R.id.ib_tmpl_add);
		lvTmpls = (ListView) findViewById(R.id.lv_tmpllist);
		// The empty header shifts every list position by one relative to data, hence the minus one
		// wherever a position becomes an index.
		lvTmpls.addHeaderView(new View(this));
		registerForContextMenu(lvTmpls);
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_tmpllist);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
				R.color.swipe_color_3, R.color.swipe_color_4);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		pdLoading = new ProgressDialog(this);
		pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss it while a send is in flight.
		pdLoading.setCancelable(false);
		lvTmpls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent i = new Intent();
				TmplInfo selTmplInfo = data.get((int)id);
				// The status is stored even when the template is refused below.
				SPUtils.putString(OldTmplActivity.this, "tmpl_status", selTmplInfo.getStatus());
				// Only status "2" may be chosen; any other status shows a toast and the activity
				// stays open.
				if (!"2".equals(selTmplInfo.getStatus())) {
					Toast.makeText(OldTmplActivity.this, "当前模板并没有通过审核！", Toast.LENGTH_SHORT).show();
				} else {
					SPUtils.putString(OldTmplActivity.this, "tmpl_id", selTmplInfo.getId());
					i.putExtra("id", selTmplInfo.getId());
					// The chosen id is also saved as tmpl_id and goes back with RESULT_CANCELED,
					// not RESULT_OK.
					setResult(Activity.RESULT_CANCELED, i);
					finish();
				}
			}
		});
		
		data = new ArrayList<TmplInfo>();
		adapter = new TmplAdapter(this, data);
		lvTmpls.setAdapter(adapter);

		// Posting defers the spinner until the view is laid out, so it shows during the first
		// load.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});

		onRefresh();
	}

	@Override
	public void onRefresh() {
		swipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 0;
				// 获取当前登录用户信息。
				final UserAccountUtil util = new UserAccountUtil(OldTmplActivity.this);
				final UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
				String token = userInfo.getToken();
				
				Map<String, String> reqParams = new HashMap<String, String>();
				reqParams.put("accesstoken", token);
				// templatesVersion defaults to "0" until a reply has stored one.
				reqParams.put("templatesVersion", sp.getString("templatesVersion", "0"));
				final TmplService tmplService = new TmplService(OldTmplActivity.this);
				
				tmplService.getPagedListByPage(reqParams, new HttpUtil() {

					@SuppressWarnings("unchecked")
					@Override
					public <T> void doHttpResult(T t, Map<String, String> resultMap) {
						String tmplId = SPUtils.getString(OldTmplActivity.this, "tmpl_id");
						final List<TmplInfo> tmplList = (List<TmplInfo>) t;
						// The fresh list is broadcast on the default EventBus before the local
						// store changes.
						EventBus.getDefault().post(tmplList);

						// The local store is wiped and rebuilt from the reply, so templates gone
						// from the server also vanish locally.
						tmplService.delAllTmpl();
						for (int i = 0; i < tmplList.size(); i++) {
							TmplInfo tmpl = tmplList.get(i);
							tmplService.addTmpl(tmpl);
							// If the current template is in the reply but no longer has status
							// "2", the saved selection is cleared.
							if (tmpl.getId().equals(tmplId)) {
								if (!"2".equals(tmpl.getStatus())) {
									SPUtils.putString(OldTmplActivity.this, "tmpl_id", "");
								}
							}
						}
						List<String> idLists = new ArrayList<>();
						for (int i = 0; i < tmplList.size(); i++) {
							idLists.add(tmplList.get(i).getId());
						}
						
						// The selection is also cleared when the reply lacks the saved id, for
						// example after the template was removed on the server.
						if (!idLists.contains(tmplId)) {
							SPUtils.putString(OldTmplActivity.this, "tmpl_id", "");
						}
						SharedPreferences.Editor editor = sp.edit();
						// Saving the returned version lets the next request send it.
						editor.putString("templatesVersion", resultMap.get("templatesVersion"));
						editor.commit();
						
						data.clear();
						// Rows shown come from the local store for pageIndex, not straight from
						// the reply.
						data.addAll(tmplService.getPagedListByPage(pageIndex));
						adapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public <T> void doHttpFailResult(T t) {
						// On failure only the spinner stops; data and the local store stay as they
						// were.
						swipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		}, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_tmpl_add:
			Intent intent = new Intent(OldTmplActivity.this, TmplInfoActivity.class);
			// Request code 0 makes onActivityResult reload the whole list instead of updating one
			// row.
			selPosition = 0;
			startActivityForResult(intent, 0);
			break;
		}
	}

	/**
	 * Handles a row's send control. The tag holds the template id and the grandparent view holds
	 * the row's count TextView, so the row layout's nesting must stay as it is.
	 */
	public void send(View view) {
		final String tmplID = "" + view.getTag();

		ViewGroup vg = (ViewGroup) view.getParent().getParent();

		final PhoneService phoneService = new PhoneService(this);
		final TextView mTvCurNum = (TextView) vg.findViewById(R.id.tv_tmplitem_curnum);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否以当前模板发送号码");
		final List<PhoneInfo> listPhone = phoneService.getAllPhonesByTmplID(tmplID);
		// With no saved numbers, nothing is sent and no dialog is shown.
		if (listPhone.size() <= 0) {
			Toast.makeText(this, "没有保存手机号！", Toast.LENGTH_SHORT).show();
		} else {
			final UserAccountUtil util = new UserAccountUtil(this);
			final UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
			// Numbers beyond the gift count cost 50 each against the balance. For example, 5
			// numbers, 2 gifts and a balance of 100 give (5-2)*50 = 150 > 100, so sending is
			// refused. A gift count larger than the number count gives a negative cost, which
			// always passes.
			if ((listPhone.size() - Integer.parseInt(userInfo.getGiftCount())) * 50 > Float.parseFloat(userInfo.getBalance())) {
				Toast.makeText(OldTmplActivity.this, "余额不足，请充值！", Toast.LENGTH_SHORT).show();
			} else {
				// The confirm dialog is built and shown only when the balance covers the cost.
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pdLoading.setMessage("发送中，请稍后……");
						pdLoading.show();
						
						Map<String, String> reqParams = new HashMap<String, String>();
						reqParams.put("accesstoken", userInfo.getToken());
						// The message is the output of CommonUtil.getSendMsgStr wrapped in braces.
						reqParams.put("mes", "{" + CommonUtil.getSendMsgStr(tmplID, listPhone) + "}");
						
						phoneService.sendPhoneByTmplID(reqParams, new HttpUtil() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> void doHttpResult(T t, Map<String, String> resultMap) {
								pdLoading.hide();
								final List<String> phoneList = (List<String>) t;
								boolean hasErr = false;
								for (int i = 0; i < phoneList.size(); i++) {
									// Each reply entry is "templateId,status". The first entry for
									// this template marks an error, its status is passed to
									// doByTmplIDAndStatus, and the loop stops.
									if (tmplID.equals(phoneList.get(i).split(",")[0])){
										hasErr = true;
										phoneService.doByTmplIDAndStatus(phoneList.get(i).split(",")[0], phoneList.get(i).split(",")[1]);
										break;
									}
								}
								// Only when the reply has no entry for this template does the send
								// count as done: the balance from "money" is saved, the numbers
								// are deleted and the row count is set to 0.
								if (!hasErr) {
									userInfo.setBalance(resultMap.get("money"));
									util.saveUserInfo(userInfo);
									phoneService.delPhonesByTmplID(tmplID);
									Toast.makeText(OldTmplActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
									mTvCurNum.setText("0");
								}
							}

							@Override
							public <T> void doHttpFailResult(T t) {
								// A failed request only hides the spinner; the saved numbers are
								// kept.
								pdLoading.hide();
							}
						});
					}
				});
				builder.setNegativeButton("否", null);
				builder.create().show();
			}
		}
	}

	/**
	 * 对话框销毁 防止报错
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its activity.
		if (pdLoading != null) {
			pdLoading.dismiss();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
	}

	// 用户选择了从Context Menu中选择一项
	@Override
	public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			selPosition = menuInfo.position;
			// The context-menu position counts the header, so minus one gives the data index.
			final TmplInfo tmplInfo = data.get(menuInfo.position - 1);

			switch (item.getItemId()) {
			// Edit hands the template over through the application object and its id in the
			// intent. Request code 1 makes onActivityResult replace just this row.
			case R.id.menu_edit_item:
				((MyApp) getApplicationContext()).setTmplInfo(tmplInfo);
				Intent intent = new Intent(OldTmplActivity.this, TmplInfoActivity.class);
				intent.putExtra("id", tmplInfo.getId());
				startActivityForResult(intent, 1);
				break;
			case R.id.menu_del_item:
				final UserAccountUtil util = new UserAccountUtil(this);
				final UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
				
				Map<String, String> reqParams = new HashMap<String, String>();
				reqParams.put("accesstoken", userInfo.getToken());
				reqParams.put("id", tmplInfo.getId());
				
				// Deletion is refused while the template still has saved numbers or is the current
				// tmpl_id. Only otherwise is the server asked.
				if (phoneService.getAllPhonesByTmplID(tmplInfo.getId()).size() > 0) {
					Toast.makeText(OldTmplActivity.this, "请先清空后号码后删除！", Toast.LENGTH_SHORT).show();
				} else {
					if (tmplInfo.getId().equals(SPUtils.getString(OldTmplActivity.this, "tmpl_id"))) {
						Toast.makeText(OldTmplActivity.this, "不能删除当前正在使用的模板！", Toast.LENGTH_SHORT).show();
					} else {
						HttpUtil.doPost(OldTmplActivity.this, "/api/tmpl/deltmpl", "doDelTmpl", reqParams, new BaseVolley(OldTmplActivity.this, BaseVolley.listener, BaseVolley.errorListener) {
							@Override
							public void onSuccess(JSONObject jObject) {
								try {
									int errcode = jObject.getInt("errcode");
									// On errcode 0, the new templatesVersion is stored and the
									// template is removed from the local store and from the list.
									// Any other code passes errmsg to CheckLoginStatus.
									if (errcode == 0) {
										SharedPreferences.Editor edit = sp.edit();
										edit.putString("templatesVersion", jObject.getString("templatesVersion"));
										edit.commit();
										new TmplService(OldTmplActivity.this).delTmpl(tmplInfo);
										data.remove(tmplInfo);
										adapter.notifyDataSetChanged();
										Toast.makeText(OldTmplActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
									} else {
										new UserAccountUtil(OldTmplActivity.this).CheckLoginStatus(jObject.getString("errmsg"));
									}
								} catch (JSONException e) {
									Toast.makeText(OldTmplActivity.this, "错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onError(VolleyError volleyError) {
								Toast.makeText(OldTmplActivity.this, "服务器错误：" + volleyError.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			case R.id.menu_removeall_item:
				if (phoneService.getAllPhonesByTmplID(tmplInfo.getId()).size() <= 0) {
					Toast.makeText(this, "没有保存手机号！", Toast.LENGTH_SHORT).show();
				} else {
					// The pressed row's count view is reset directly, before its numbers are
					// deleted.
					TextView mTvCurNum = (TextView) menuInfo.targetView.findViewById(R.id.tv_tmplitem_curnum);
					mTvCurNum.setText("0");
					phoneService.delPhonesByTmplID(tmplInfo.getId());
					adapter.notifyDataSetChanged();
					Toast.makeText(this, "清空成功！", Toast.LENGTH_SHORT).show();
				}
				break;
			}

		// Returns false even after an item was handled.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Edit result: when an id comes back, the row at selPosition-1 is replaced with the stored
		// copy of that template. Any exception, including a null intent when the editor returns
		// none, is swallowed.
		if (requestCode == 1) {
			try {
				String id = data.getStringExtra("id");
				if (!TextUtils.isEmpty(id)) {
					TmplInfo tmplInfo = this.data.get(selPosition - 1);
					TmplService tmplService = new TmplService(this);

					this.data.set(selPosition - 1, tmplService.getTmplByID(id));
					adapter.notifyDataSetChanged();
					
				}
			} catch (Exception ex) {
				
			}
		} else if (requestCode == 0){
			// Add result: any return, even a cancel, reloads the whole list with the spinner
			// shown.
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(true);
				}
			});

			onRefresh();
		}
	}
}
