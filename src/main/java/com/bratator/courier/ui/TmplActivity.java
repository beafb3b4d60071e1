/*
 * Lists message templates fetched from the server with pull-to-refresh and mirrors them into the
 * local store through TmplService. The template the user picks is kept in SPUtils keys ("tmpl_id",
 * "tmpl_content" and others). onRefresh keeps those keys consistent with the server list, so a
 * missing or unapproved template stops being selected. A bottom popup starts creation of one of
 * three template kinds, and a long-press menu edits, deletes, clears or modifies a template's
 * saved phone numbers. Child screens are started with request code 0, and any return with that
 * code reloads the list. send(View), wired from the row layout, posts a template's saved numbers
 * after a balance check and confirmation.
 */
package com.bratator.courier.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.bratator.courier.util.BanlanceUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.NavigationBarUtil;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.RefreshLayout;
import com.bratator.courier.util.SPUtils;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TmplActivity extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private static Context context;
	private RefreshLayout swipeRefreshLayout;
	private int selPosition;
	/**
	 * Backing list shared with the adapter; it is changed in place (clear, addAll, remove) so the
	 * adapter keeps seeing the same list.
	 */
	private List<TmplInfo> data;
	private ListView lvTmpls;
	private TmplAdapter adapter;
	private int pageIndex;
	private PhoneService phoneService;
	private TextView mAddTmpl;
	private SharedPreferences sp;
	private ImageView imageAdd;
	private PopupWindow pop = null;
	private LinearLayout layout_add;
	/**
	 * Content of the add popup, also used as the anchor view when the popup is shown.
	 */
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tmpl_list);
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		phoneService = new PhoneService(this);
		initViews();
		bindEvents();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows from the current data whenever the screen comes back to the front.
		if (!adapter.equals(null)) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns RESULT_OK with no data to the caller.
	 */
	public void goBack(View view) {
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	private void bindEvents() {

	}

	private void initViews() {
		lvTmpls = (ListView) findViewById(R.id.lv_tmpllist);
		// The empty header view shifts adapter positions by one, which is why
		// onContextItemSelected subtracts 1 from the menu position.
		lvTmpls.addHeaderView(new View(this));
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvTmpls);
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.srl_tmpllist);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);
		swipeRefreshLayout.setOnRefreshListener(this);
		lvTmpls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				TmplInfo selTmplInfo = data.get((int) arg3);
				// Only templates with status "2" can be picked; others only show a toast.
				if (!"2".equals(selTmplInfo.getStatus())) {
					Toast.makeText(TmplActivity.this, "当前模板并没有通过审核！", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Falls back to the default sign when the template has no positive sign id.
					String sign = "快递助手";
					if (selTmplInfo.getSignID() > 0) {
						sign = selTmplInfo.getSignName();
					}
					String content;
					// Empty content is used as it is; otherwise the sign is put in front inside
					// 【】, e.g. sign "A" and content "hi" give "【A】hi".
					if (StringUtils.isEmpty(selTmplInfo.getContent())) {
						content = selTmplInfo.getContent();
					} else {
						content = "【" + sign + "】" + selTmplInfo.getContent();
					}
					SPUtils.putString(TmplActivity.this, "tmpl_status",
							selTmplInfo.getStatus());
					SPUtils.putString(TmplActivity.this, "tmpl_id",
							selTmplInfo.getId());
					SPUtils.putString(TmplActivity.this, "tmpl_content",
							content);
					SPUtils.putString(TmplActivity.this, "tmpl_title",
							selTmplInfo.getName());
					SPUtils.putString(TmplActivity.this, "tmpl_type",
							selTmplInfo.getType());
					intent.putExtra("id", selTmplInfo.getId());
					intent.putExtra("title", selTmplInfo.getName());
					intent.putExtra("content", content);
					intent.putExtra("type", selTmplInfo.getType());
					// The pick is returned under RESULT_CANCELED together with the same fields
					// that were just saved to SPUtils.
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		});
		data = new ArrayList<TmplInfo>();
		adapter = new TmplAdapter(this, data);
		lvTmpls.setAdapter(adapter);

		// Posting shows the spinner once the layout is ready; the load itself starts from the
		// direct onRefresh() call below.
		swipeRefreshLayout.post(new Runnable() {
			public void run() {
				swipeRefreshLayout.setRefreshing(true);

			}
		});
		onRefresh();
		
		imageAdd = (ImageView) findViewById(R.id.image_add);
		view = View.inflate(this, R.layout.model_pop, null);
		view.findViewById(R.id.layout_msg).setOnClickListener(this);
		view.findViewById(R.id.layout_voice).setOnClickListener(this);
		view.findViewById(R.id.layout_msgvoice).setOnClickListener(this);
		// The popup is focusable so it takes input while shown; the background drawable is set so
		// touches outside it dismiss it.
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new ColorDrawable());
		// Undoes what the ll_tmpl_add click does: restores full window opacity and turns the add
		// icon back from 45 to 0 degrees over 200 ms.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams param=TmplActivity.this.getWindow().getAttributes();
				param.alpha=1f;
				TmplActivity.this.getWindow().setAttributes(param);
				AnimatorSet set=new AnimatorSet();
				set.playTogether(
					ObjectAnimator.ofFloat(imageAdd, "rotation", 45, 0)
				);
				set.setDuration(200).start();
			}
		});
		layout_add = (LinearLayout) findViewById(R.id.ll_tmpl_add);
		layout_add.setOnClickListener(this);
	}

	@Override
	public void onRefresh() {

		// A zero delay still queues the request to run on the UI thread after the current message
		// finishes.
		swipeRefreshLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = 0;
				// 获取短信模板列表
				UserAccountUtil util = new UserAccountUtil(TmplActivity.this);
				UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
				String token = userInfo.getToken();
				Map<String, String> map = new HashMap<String, String>();
				map.put("accesstoken", token);
				// Sends the last saved templatesVersion, or "0" if none was saved yet, together
				// with the token.
				map.put("templatesVersion",
						sp.getString("templatesVersion", "0"));
				TmplService tmplService = new TmplService(TmplActivity.this);
				tmplService.getPagedListByPage(map, new HttpUtil() {
					public <T> void doHttpResult(T result,
							Map<String, String> strResult) {
						String tmplId = SPUtils.getString(TmplActivity.this,
								"tmpl_id");
						boolean isMatch = false;
						// Any selected template id is cleared if no returned template matches it,
						// or if the match's status is not "2". For example, a stored id "7" whose
						// returned template has status "1" leaves "tmpl_id" empty.
						List<TmplInfo> list = (List<TmplInfo>) result;
						// the local store follows the server's list (send looks the type up there)
						tmplService.delAllTmpl();
						for (int i = 0; i < list.size(); i++) {
							TmplInfo tmplInfo = list.get(i);
							tmplService.addTmpl(tmplInfo);
							if (tmplInfo.getId().equals(tmplId)) {
								isMatch = true;
								if (!"2".equals(tmplInfo.getStatus())) {
									SPUtils.putString(TmplActivity.this,
											"tmpl_id", "");
								}
							}
						}
						if (!isMatch) {
							SPUtils.putString(TmplActivity.this, "tmpl_id", "");
						}
						// The new version comes from the response's string map and is saved only
						// on success.
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("templatesVersion",
								strResult.get("templatesVersion"));
						edit.commit();
						// The store, the selection check and the visible list are all updated from
						// the same returned list.
						data.clear();
						data.addAll(list);
						adapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);

					};

					// On failure only the spinner stops; the local store and the list keep their
					// previous contents.
					public <T> void doHttpFailResult(T error) {
						swipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		}, 0);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// The three popup entries open an editor with an empty id, i.e. a new template, using
		// request code 0 so that returning reloads the list.
		case R.id.layout_msg:
			// 发布短信模板
			Intent intent = new Intent(TmplActivity.this,
					TmplInfoActivity.class);
			intent.putExtra("id", "");
			startActivityForResult(intent, 0);
			pop.dismiss();
			break;
		case R.id.layout_voice:
			// 发布语音模板
			Intent voiceIntent = new Intent(TmplActivity.this,
					TmplVoiceActivity.class);
			voiceIntent.putExtra("id", "");
			startActivityForResult(voiceIntent, 0);
			pop.dismiss();
			break;
		case R.id.layout_msgvoice:
			Intent msgvoiceIntent = new Intent(TmplActivity.this,
					TmplInfoVoiceActivity.class);
			msgvoiceIntent.putExtra("id", "");
			startActivityForResult(msgvoiceIntent, 0);
			pop.dismiss();
			break;
		case R.id.ib_tmpl_add:
			Intent addIntent = new Intent(TmplActivity.this,
					TmplInfoActivity.class);
			selPosition = 0;
			startActivityForResult(addIntent, 0);
			break;
		case R.id.ll_tmpl_add:
			// The popup sits 54 dp above the bottom, converted to pixels with rounding, plus the
			// navigation bar height when the device has one. Example: at density 2.0, 54*2+0.5 =
			// 108.5 becomes 108 px, and a 96 px bar gives 204.
			float scale = this.getResources().getDisplayMetrics().density;
			int bottomHeight;
			if(NavigationBarUtil.checkDeviceHasNavigationBar(TmplActivity.this)) {
				int barHeigh = NavigationBarUtil.getVirtualBarHeigh(TmplActivity.this);
				bottomHeight = barHeigh+(int)(54 * scale + 0.5f);
			} else {
				bottomHeight = (int)(54 * scale + 0.5f);
			}
			pop.setAnimationStyle(R.style.myPopWindow_anim);
			pop.showAtLocation(view, Gravity.BOTTOM, 0, bottomHeight);
			// Dims the window to 0.8 and turns the add icon to 45 degrees over 300 ms; the popup's
			// dismiss listener reverses both.
			WindowManager.LayoutParams params=this.getWindow().getAttributes();
			params.alpha=0.8f;
			this.getWindow().setAttributes(params);
			AnimatorSet set=new AnimatorSet();
			set.playTogether(
				ObjectAnimator.ofFloat(imageAdd, "rotation", 0, 45)
			);
			set.setDuration(300).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Called from a row's button: the button's tag carries the template id, and its grandparent is
	 * the row holding the count TextView. Nothing is sent when no numbers are saved or the balance
	 * check for this template type and number count fails. Only after the user confirms are all
	 * numbers posted as one "mes" value wrapped in braces.
	 */
	public void send(View view) {

		final String tmplID = "" + view.getTag();
		ViewGroup vg = (ViewGroup) view.getParent().getParent();
		final PhoneService phoneService = new PhoneService(this);
		final TextView mTvCurNum = (TextView) vg
				.findViewById(R.id.tv_tmplitem_curnum);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否以当前模板发送号码");
		final List<PhoneInfo> listPhone = phoneService
				.getAllPhonesByTmplID(tmplID);

		if (listPhone.size() <= 0) {
			Toast.makeText(TmplActivity.this, "没有保存手机号！", Toast.LENGTH_SHORT)
					.show();
		} else {
			TmplService mTmplService = new TmplService(this);
			TmplInfo mTmplInfo = mTmplService.getTmplByID(tmplID);
			String mType = mTmplInfo.getType();
			final UserAccountUtil util = new UserAccountUtil(
					TmplActivity.this);
			final UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
			// 检查账号余额
			if (!BanlanceUtil.checkAccount(userInfo, mType,
					listPhone.size())) {

				Toast.makeText(TmplActivity.this, "余额不足，请充值！", Toast.LENGTH_SHORT)
						.show();
			} else {
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface arg0, int arg1) {
						ProgressDialogUtils.showProgressDialog(
								TmplActivity.this, "发送中，请稍后……");
						Map<String, String> map = new HashMap<String, String>();
						map.put("accesstoken", userInfo.getToken());
						map.put(
								"mes",
								"{"
										+ CommonUtil.getSendMsgStr(tmplID,
												listPhone) + "}");
						phoneService.sendPhoneByTmplID(map, new HttpUtil() {

							@Override
							public <T> void doHttpResult(T result,
									Map<String, String> strResult) {
								ProgressDialogUtils.dismissProgressDialog();
								// Each entry is read as "id,status". The first entry whose id
								// equals this template counts as an error and is passed on with
								// its status; then the loop stops. For example, ["12,3"] for
								// template "12" calls doByTmplIDAndStatus("12","3") and skips the
								// success path.
								List<String> sendList = (List<String>) result;
								boolean hasErr = false;
								for (int i = 0; i < sendList.size(); i++) {
									if (tmplID.equals(sendList.get(i).split(
											",")[0])) {
										hasErr = true;
										phoneService.doByTmplIDAndStatus(sendList.get(i).split(",")[0], sendList.get(i).split(",")[1]);
										break;
									}
								}
								// Only on full success are the new balance ("money") saved, the
								// template's numbers deleted and the row count set to 0.
								if (!hasErr) {
									userInfo.setBalance(strResult.get("money"));
									util.saveUserInfo(userInfo);
									phoneService.delPhonesByTmplID(tmplID);
									Toast.makeText(TmplActivity.this, "发送成功！",
											Toast.LENGTH_SHORT).show();
									mTvCurNum.setText("0");
								}

							}

							@Override
							public <T> void doHttpFailResult(T error) {
								// A failed request only closes the progress dialog; the saved
								// numbers are kept.
								ProgressDialogUtils.dismissProgressDialog();

							}
						});
						
					}
				});
				builder.setNegativeButton("否", null);
				builder.create().show();
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Closes a progress dialog that send may still be showing so it does not stay attached to
		// this destroyed window.
		ProgressDialogUtils.dismissProgressDialog();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.list_menu, menu);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		selPosition = menuInfo.position;
		Intent intent;
		// Minus one for the header view added in initViews.
		final TmplInfo tmplInfo = data.get(menuInfo.position - 1);
		switch (item.getItemId()) {
		case R.id.menu_edit_item:
			// Type "1" hands the whole template over through MyApp; type "2" passes id and title.
			// Every other type passes all fields to the combined editor.
			if (tmplInfo.getType().equals("1")) {
				MyApp mApp = (MyApp) getApplicationContext();
				mApp.setTmplInfo(tmplInfo);
				intent = new Intent(TmplActivity.this, TmplInfoActivity.class);
				intent.putExtra("id", tmplInfo.getId());
				startActivityForResult(intent, 0);
			} else if (tmplInfo.getType().equals("2")) {
				intent = new Intent(TmplActivity.this, TmplVoiceActivity.class);
				intent.putExtra("id", tmplInfo.getId());
				intent.putExtra("title", tmplInfo.getName());
				startActivityForResult(intent, 0);
			} else {
				intent = new Intent(TmplActivity.this,
						TmplInfoVoiceActivity.class);
				intent.putExtra("id", tmplInfo.getId());
				intent.putExtra("title", tmplInfo.getName());
				intent.putExtra("content", tmplInfo.getContent());
				intent.putExtra("signid", tmplInfo.getSignID());
				intent.putExtra("signname", tmplInfo.getSignName());
				startActivityForResult(intent, 0);
			}

			break;
		case R.id.menu_del_item:
			// 调用删除模板接口
			UserAccountUtil util = new UserAccountUtil(TmplActivity.this);
			UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
			Map<String, String> map = new HashMap<String, String>();
			map.put("accesstoken", userInfo.getToken());
			map.put("id", tmplInfo.getId());
			List<PhoneInfo> phoneList = phoneService
					.getAllPhonesByTmplID(tmplInfo.getId());
			// Deletion is refused while numbers are saved for the template or while it is the
			// selected one; both cases return before any request is made.
			if (phoneList.size() > 0) {
				Toast.makeText(TmplActivity.this, "请先清空后号码后删除！",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			String tmplId = SPUtils.getString(TmplActivity.this, "tmpl_id");
			if (tmplInfo.getId().equals(tmplId)) {
				Toast.makeText(TmplActivity.this, "不能删除当前正在使用的模板！",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			HttpUtil.doPost(TmplActivity.this, "/api/tmpl/deltmpl", "doDelTmpl",
					map, new BaseVolley(TmplActivity.this,
							BaseVolley.listener, BaseVolley.errorListener) {
						@Override
						public void onSuccess(JSONObject jsonObject) {
							try {
								// On errcode 0 the new templatesVersion is saved and the template
								// is removed from the store and the list. Any other code passes
								// errmsg to CheckLoginStatus.
								if (jsonObject.getInt("errcode") == 0) {
									SharedPreferences.Editor edit = sp.edit();
									edit.putString("templatesVersion",
											jsonObject
													.getString("templatesVersion"));
									edit.commit();
									TmplService tmplService = new TmplService(
											TmplActivity.this);
									tmplService.delTmpl(tmplInfo);
									data.remove(tmplInfo);
									adapter.notifyDataSetChanged();
									Toast.makeText(TmplActivity.this, "删除成功！",
											Toast.LENGTH_SHORT).show();
								} else {
									UserAccountUtil util = new UserAccountUtil(
											TmplActivity.this);
									util.CheckLoginStatus(jsonObject
											.getString("errmsg"));
								}
							} catch (JSONException e) {
								Toast.makeText(TmplActivity.this,
										"错误：" + e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onError(VolleyError volleyError) {
							Toast.makeText(TmplActivity.this,
									"服务器错误：" + volleyError.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					});
			break;
		case R.id.menu_removeall_item:
			List<PhoneInfo> listPhone = phoneService
					.getAllPhonesByTmplID(tmplInfo.getId());
			if (listPhone.size() <= 0) {
				Toast.makeText(TmplActivity.this, "没有保存手机号！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The long-pressed row's count is set to 0 directly, then the saved numbers are
				// deleted.
				View itemView = menuInfo.targetView;
				TextView tmp_mTvCurNum = (TextView) itemView
						.findViewById(R.id.tv_tmplitem_curnum);
				tmp_mTvCurNum.setText("0");
				phoneService.delPhonesByTmplID(tmplInfo.getId());
				adapter.notifyDataSetChanged();
				Toast.makeText(TmplActivity.this, "清空成功！", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case R.id.menu_modify_item:
			List<PhoneInfo> listModifyPhone = phoneService
					.getAllPhonesByTmplID(tmplInfo.getId());
			if (listModifyPhone.size() <= 0) {
				Toast.makeText(TmplActivity.this, "没有保存手机号！", Toast.LENGTH_SHORT)
						.show();
			} else {
				intent = new Intent(TmplActivity.this,
						ModifySavePhoneActivity.class);
				intent.putExtra("id", tmplInfo.getId());
				// Started without a request code, so returning from it does not reload the list.
				startActivity(intent);
			}

			break;
		default:
			break;
		}
		// Each menu path returns false.
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Any result with request code 0 shows the spinner and reloads, whatever the result code.
		if (requestCode == 0) {
			swipeRefreshLayout.post(new Runnable() {
				public void run() {
					swipeRefreshLayout.setRefreshing(true);
				}
			});
			onRefresh();
		}
	}
}
