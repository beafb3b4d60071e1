/*
 * Lets the user create or edit a text-and-voice template made of a title, a body that may hold one
 * @1@ number marker drawn as an image, a chosen signature and a recording of about 50 seconds at
 * most. onCreate reads the template from the intent, fills the views and, when editing, fetches
 * the saved recording's duration from the server. Holding the record area records through
 * AudioRecoderUtils, whose callbacks update the timer and keep the finished file path. Playback
 * prefers that local file over the server copy and animates the mic icon with a Runnable that
 * re-posts itself on mHandler. Saving validates the form and uploads it with HttpUtil, and the
 * upload callback reports back through mHandler, which closes the screen on success.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.courier.R;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.AudioRecoderUtils;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyEditText;
import com.bratator.courier.util.MyLogger;
import com.bratator.courier.util.NetCheckUtils;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PopupWindowFactory;
import com.bratator.courier.util.ProgressDialogUtils;
import com.bratator.courier.util.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button and popup action, and as the text watcher that
 * re-applies the length cap whenever the body changes.
 */
public class TmplInfoVoiceActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	private LinearLayout layoutVoice;

	private TextView textRecord;

	private ImageView imageRecord;
	private TextView mTextView;
	private LinearLayout layoutPlay;
	/**
	 * Holds the elapsed recording time while recording and, during playback, the clip's duration,
	 * which the playback animation compares against.
	 */
	private long voiceTime;
	Button mBtnSaveTmpl, mBtnNO;
	EditText mEtName;
	MyEditText mEtContent;
	TextView mTvTitle, mTvLeftCount, mTvSign;
	RelativeLayout mrlSign;
	SharedPreferences sp;
	/**
	 * An empty id means a new template; a non-empty id means editing and also names the server's
	 * mp3 for this template.
	 */
	String token = "", id = "";
	/**
	 * Base URL for saved template recordings; a template's file is this value, then its id, then
	 * .mp3.
	 */
	private String VIOCEURL = "";
	boolean hasNO = false;
	// 语音录制管理类
	private AudioRecoderUtils mAudioRecoderUtils;
	/**
	 * Path of the latest finished recording; it stays empty until the recorder reports a stop, and
	 * both saving and playback read empty as no new recording.
	 */
	private String mfilePath = "";
	// 播放录制相关变量
	private MediaPlayer player = null;
	/**
	 * Content of the permission popup, built once in initViews and shown through
	 * PopupWindowFactory when recording is not permitted.
	 */
	private View view;
	private TextView textView;
	/**
	 * Wall-clock start of playback, from which the animation works out the elapsed time it shows.
	 */
	private long startPlayTime;
	TmplInfo tmplInfo;
	/**
	 * Zero means no signature has been chosen yet, and saving is refused in that case.
	 */
	int signID;
	String signName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tmpl_infovoice);

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		signID = intent.getIntExtra("signid", 0);
		// Default signature, used in the length limits until the intent or SignActivity supplies
		// another.
		signName = "云小递";
		// A courier.legacyUrl system property, when set, overrides the base URL taken from
		// resources.
		VIOCEURL = System.getProperty("courier.legacyUrl", getResources().getString(R.string.baseUrl))
				+ "/upload/voices/tmpl/mp3/";

		initViews();
		// voiceInit calls setTime, which reads id, so id has to be taken from the intent before
		// this call.
		voiceInit();
		// A saved signature replaces the default only when signid is positive, and it is set
		// before the length counts below read signName.
		if (signID > 0) {
			signName = intent.getStringExtra("signname");
			mTvSign.setText("签名：" + signName);
		}

		if (TextUtils.isEmpty(id)) {
			// 新增模板
			content = getResources().getString(R.string.tmpl_hint);
			// The hint's @1@ is drawn as the number image, with the span covering exactly the
			// three characters of its first occurrence.
			ImageSpan imgSpan = new ImageSpan(this, R.drawable.bianhao);
			SpannableString spannableString = new SpannableString(content);
			spannableString.setSpan(imgSpan, content.indexOf("@1@"),
					content.indexOf("@1@") + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mEtContent.setHint(spannableString);
			mTvTitle.setText("新增文字语音模板");
		} else {
			// 编辑模板
			mEtName.setText(title);
			hasNO = hasNO(content);
			if (hasNO) {
				ImageSpan imgSpan = new ImageSpan(this, R.drawable.bianhao);
				SpannableString spannableString = new SpannableString(content);
				spannableString.setSpan(imgSpan, content.indexOf("@1@"),
						content.indexOf("@1@") + 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mEtContent.setText(spannableString);
				// With a marker the limit shown is 63 minus the signature length, for example 60
				// for a three-character signature; without a marker it is 68 minus it, so 65.
				mTvLeftCount.setText(mEtContent.getText().length() + "/"
						+ (63 - signName.length()));
			} else {
				mEtContent.setText(content);
				mTvLeftCount.setText(mEtContent.getText().length() + "/"
						+ (68 - signName.length()));
			}
			mTvTitle.setText("编辑文字语音模板");

		}
		if (hasNO) {
			mBtnNO.setText("移除编号");
		}
		// Listeners are attached last, so the setText calls above do not trigger onTextChanged and
		// calcNum.
		bindEvents();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The hold-to-record listener is attached only when permission is granted; otherwise a tap
		// on the record area opens the permission popup from onClick.
		if (PermissionUtils.voice(this)) {
			// 有权限
			StartListener();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SignActivity reports a chosen signature with result code 2; the limits are recalculated
		// because they depend on the signature's length.
		if (resultCode == 2) {
			signID = data.getIntExtra("signid", 0);
			signName = data.getStringExtra("signname");
			mTvSign.setText("签名：" + signName);
			calcNum(mEtContent.getText().toString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Removes any pending animation frame so the Runnable does not touch the views after the
		// activity is gone.
		mHandler.removeCallbacks(mUpdateMicStatusTimer);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private boolean hasNO(String content) {
		return content.contains("@1@");
	}

	private void bindEvents() {
		mBtnSaveTmpl.setOnClickListener(this);
		mBtnNO.setOnClickListener(this);
		mEtContent.addTextChangedListener(this);
		mrlSign.setOnClickListener(this);
	}

	private void initViews() {
		mBtnSaveTmpl = (Button) findViewById(R.id.btn_tmpl_save);
		mBtnNO = (Button) findViewById(R.id.btn_tmplinfo_no);
		mrlSign = (RelativeLayout) findViewById(R.id.rl_tmplinfo_sign);
		mTvSign = (TextView) findViewById(R.id.tv_sign_Text);
		mEtName = (EditText) findViewById(R.id.et_tmplinfo_title);
		mEtContent = (MyEditText) findViewById(R.id.et_tmplinfo_content);
		mTvTitle = (TextView) findViewById(R.id.tv_tmplinfo_title);
		token = new UserAccountUtil(this).GetUserInfo().getToken();
		mTvLeftCount = (TextView) findViewById(R.id.tv_tmplinfo_leftcount);
		// 初始化popview
		view = View.inflate(this, R.layout.conform_pop_view, null);
		textView = (TextView) view.findViewById(R.id.pop_title);
		view.findViewById(R.id.pop_sure).setOnClickListener(this);
		view.findViewById(R.id.pop_cancel).setOnClickListener(this);

	}

	/**
	 * 显示语音时长
	 */
	private void setTime() {
		if (!id.equals("")) {
			// Used only to read the saved recording's duration; the player is released once
			// prepared or on error, and the field is cleared only if palyRecord has not replaced
			// it meanwhile.
			player = new MediaPlayer();
			try {
				player.setDataSource(VIOCEURL + id + ".mp3");
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						int voiceTime = mp.getDuration();
						// This rounds the duration up to whole seconds, so 12300 ms is shown as 13000 ms.
						// The duration is read once the remote file has been prepared in the background.
						long time = (int) Math.ceil(voiceTime / 1000.00) * 1000;
						mTextView.setText(TimeUtils.long2String(time));
						mp.release();
						if (player == mp) {
							player = null;
						}
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						if (player == mp) {
							player = null;
						}
						// Returning true marks the error as handled.
						return true;
					}
				});
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
				player = null;
			}

		}

	}

	/**
	 * 语音录制初始化
	 */
	private void voiceInit() {
		textRecord = (TextView) findViewById(R.id.text_record);
		layoutVoice = (LinearLayout) findViewById(R.id.layout_record_voice);
		layoutVoice.setOnClickListener(this);
		imageRecord = (ImageView) findViewById(R.id.image_infoVoice_record);
		mTextView = (TextView) findViewById(R.id.text_record_time);
		layoutPlay = (LinearLayout) findViewById(R.id.layout_play_record);
		layoutPlay.setOnClickListener(this);
		setTime();
		mAudioRecoderUtils = new AudioRecoderUtils();
		// 录音回调
		mAudioRecoderUtils
				.setOnAudioStatusUpdateListener(new AudioRecoderUtils.OnAudioStatusUpdateListener() {

					// Receives the current loudness and elapsed time; the icon level is 4500 plus
					// 45 per unit of db, so 0 gives 4500 and 100 gives 9000.
					@Override
					public void onUpdate(double db, long time) {
						// 根据分贝值来设置录音时话筒图标的上下波动
						imageRecord.getDrawable().setLevel(
								(int) (4500 * db / 100 + 4500));
						voiceTime = time;
						// Recording is cut off once it reaches 51 seconds, ending it without the
						// finger being lifted.
						if (voiceTime >= 51000) {
							CommonUtil
									.showToast(TmplInfoVoiceActivity.this,
											"录音时间请控制在50秒以内！");
							mAudioRecoderUtils.stopRecord();
						} else {
							mTextView.setText(TimeUtils.long2String(time));

						}

					}

					@Override
					public void onStop(String filePath) {
						// Keeps the finished file for playback and upload; level 1000 returns the
						// mic icon to its idle look.
						mfilePath = filePath;
						imageRecord.getDrawable().setLevel(1000);
					}

				});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence etContent, int start, int before,
			int count) {
		// Runs on every edit, including the setText calls from the number button, so the filter
		// follows the current marker state.
		calcNum(etContent.toString());
	}

	/**
	 * 根据是否含编号和签名长度限制输入字数并显示计数
	 */
	private void calcNum(String etContent) {
		// For example, with the default three-character signature the cap is 60 characters with a
		// marker and 65 without, and the marker's three characters count toward it.
		if (etContent.contains("@1@")) {
			InputFilter[] filters = { new InputFilter.LengthFilter(63
					- signName.length()) };
			// New filters apply only to later input; text already over the new cap is left as it
			// is.
			mEtContent.setFilters(filters);
			mTvLeftCount.setText(etContent.length() + "/"
					+ (63 - signName.length()));
		} else {
			InputFilter[] filters = { new InputFilter.LengthFilter(68
					- signName.length()) };
			mEtContent.setFilters(filters);
			mTvLeftCount.setText(etContent.length() + "/"
					+ (68 - signName.length()));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a fresh touch-down is checked, and the event is still dispatched normally
		// afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		boolean shouldHide = false;
		// Compares the touch with the focused EditText's rectangle in window coordinates; a touch
		// exactly on its edge counts as outside.
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (!(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom)) {
				shouldHide = true;
			}
		}
		return shouldHide;
	}

	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirming in the permission popup opens the app's system settings page.
		case R.id.pop_sure:
			PermissionUtils.openAppDetailSettings(TmplInfoVoiceActivity.this);
			break;
		case R.id.pop_cancel:
			PopupWindowFactory.dismiss();
			break;
		case R.id.rl_tmplinfo_sign:
			Intent intent = new Intent(this, SignActivity.class);
			// The request code is not checked in onActivityResult, which looks only for result
			// code 2.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_tmplinfo_no:
			int index = mEtContent.getSelectionStart();
			if (!hasNO) {
				// The marker is refused once the body exceeds 60 less the signature's length, since
				// that plus the three marker characters reaches the length the filter allows. It is
				// also refused when there is no cursor position.
				if (index < 0 || mEtContent.getText().toString().length() > 60 - signName.length()) {
					Toast.makeText(this, "最大字数不能超过60个字", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				int startIndex = mEtContent.getSelectionStart();
				// The marker text is inserted first, then the whole body is rebuilt as a
				// SpannableString so the image covers the marker and the cursor lands just after
				// it.
				mEtContent.getText().insert(startIndex, "@1@");
				String content = mEtContent.getText().toString();
				ImageSpan imgSpan = new ImageSpan(this, R.drawable.bianhao);
				SpannableString spannableString = new SpannableString(content);
				spannableString.setSpan(imgSpan, content.indexOf("@1@"),
						content.indexOf("@1@") + 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mEtContent.setText(spannableString);
				mEtContent.setSelection(content.indexOf("@1@") + 3);
				hasNO = true;
				mBtnNO.setText("移除编号");
				mBtnNO.setBackgroundResource(R.drawable.tmpl_btn_delno_bg);
			} else {
				String content = mEtContent.getText().toString();
				// Removal strips every @1@, and the plain string that replaces the body carries no
				// image spans.
				mEtContent.setText(content.replace("@1@", ""));
				hasNO = false;
				mBtnNO.setText("插入编号");
				mBtnNO.setBackgroundResource(R.drawable.tmpl_btn_addno_bg);
			}
			break;
		case R.id.btn_tmpl_save:
			saveInofVoice();// 保存模板
			break;
		case R.id.layout_play_record:
			palyRecord(); // 播放录音
			break;
		case R.id.layout_record_voice:
			if (!PermissionUtils.voice(this)) {
				textView.setText("录音权限被拒绝，请在设置中心更改！");
				PopupWindowFactory.show(this, view);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 文字语音模板保存
	 */
	private void saveInofVoice() {
		// Checks run in order and the first failure shows its message: title, signature, empty
		// body, length, missing recording, network.
		if (mEtName.getText().toString().equals("")) {
			CommonUtil.showToast(TmplInfoVoiceActivity.this, "未设置标题！");
		} else if (signID <= 0) {
			Toast.makeText(this, "请选择签名", Toast.LENGTH_SHORT).show();
		} else {
			// Both length checks subtract the marker's three characters and add the signature
			// length; for example a 60-character body with a marker and a three-character
			// signature gives 60 and passes, while 61 fails.
			String content = mEtContent.getText().toString();
			if (content.equals("")) {
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "模板内容不能为空！");
			} else if (hasNO(content)
					&& ((content.length() - 3 + signName.length()) > 60)) {
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "不能超过60个字符！");
			} else if (!hasNO(content)
					&& ((content.length() - 3 + signName.length()) > 65)) {
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "不能超过65个字符！");
			} else if (mfilePath.equals("") && id.equals("")) {
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "您还未录制语音！");
			} else if (!NetCheckUtils.isNetAvailable(this)) {
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "请检测网络连接！");
			} else {
				// A recording is required only for new templates; when editing without
				// re-recording, file stays null and the existing id is sent.
				ProgressDialogUtils.showProgressDialog(this, "上传中...");
				File file = null;
				if (!mfilePath.equals("")) {
					file = new File(mfilePath);// 获取录音文件
				}
				try {
					// The callback does not touch views directly; it only dismisses the dialog and
					// sends its outcome to mHandler.
					HttpUtil.sendDataByHttpClientPost(
							TmplInfoVoiceActivity.this,
							"/api/tmpl/edittmpl", token, "1", id,
							mEtName.getText().toString(), mEtContent.getText()
									.toString(), 3, signID, file,
							new HttpUtil.PostFileCallBack() {

								@Override
								public void callBack(String res) {
									ProgressDialogUtils
											.dismissProgressDialog();
									JSONObject mJson;
									// The literal string fail marks a failed request; otherwise
									// the reply is JSON, where errcode 0 means success and any
									// other code has its errmsg shown.
									if (res.equals("fail")) {
										mHandler.sendEmptyMessage(3);
									} else {
										try {
											mJson = new JSONObject(res);
											if (mJson.getString("errcode")
													.equals("0")) {
												MyLogger.e("errcode", "000");
												mHandler.sendEmptyMessage(1);
											} else {
												Message msg = Message
														.obtain(mHandler, 2,
																new String(
																		mJson.getString("errmsg")));
												mHandler.sendMessage(msg);
											}
										} catch (JSONException e) {
											mHandler.sendEmptyMessage(3);
										}
									}

								}
							});

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
					ProgressDialogUtils.dismissProgressDialog();
				}
			}
		}
	}

	/**
	 * Created during construction on the main thread, so it runs there: what 1 means success and
	 * closes the screen, 2 shows the server message held in obj, 3 is a generic upload failure. It
	 * also runs the playback animation frames.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "上传成功");
				finish();
				break;
			case 2:

				CommonUtil.showToast(TmplInfoVoiceActivity.this,
						msg.obj.toString());
				break;
			case 3:
				CommonUtil.showToast(TmplInfoVoiceActivity.this, "上传失败，请重试");
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 长按监听
	 */
	public void StartListener() {
		// Returning true consumes the whole gesture so UP and CANCEL reach this listener, and the
		// click listener on the record area no longer fires once this is attached.
		layoutVoice.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					layoutVoice.setBackgroundResource(R.drawable.record_back2);
					textRecord.setText("松开保存");
					mAudioRecoderUtils.startRecord();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mAudioRecoderUtils.stopRecord();
					layoutVoice.setBackgroundResource(R.drawable.record_back1);
					textRecord.setText("按住录音");
					break;
				}
				return true;
			}
		});
	}

	/**
	 * 播放录音
	 */
	private void palyRecord() {
		if (mfilePath.equals("") && id.equals("")) {
			Toast.makeText(this, "您还未录制语音！", Toast.LENGTH_SHORT).show();
		} else {
			// A fresh local recording takes precedence over the saved server copy; prepare blocks
			// until the source is ready, a remote one included.
			player = new MediaPlayer();
			try {
				if (!mfilePath.equals("")) {
					player.setDataSource(mfilePath);
				} else {
					player.setDataSource(VIOCEURL + id + ".mp3");
				}

				player.setLooping(false);
				player.prepare();
				// The duration becomes the point at which the playback animation stops.
				voiceTime = player.getDuration();
				player.start();
				startPlayTime = System.currentTimeMillis();
				playAnima();
				// The record and play areas stay disabled until playback completes.
				layoutVoice.setEnabled(false);
				layoutPlay.setEnabled(false);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {

						player.release();
						player = null;
						layoutVoice.setEnabled(true);
						layoutPlay.setEnabled(true);
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						CommonUtil.showToast(TmplInfoVoiceActivity.this,
								"出现异常，无法播放！");
						// Returning false lets MediaPlayer go on to call onCompletion, which
						// releases the player and re-enables both areas.
						return false;
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
				player.release();
				player = null;
				CommonUtil.showToast(TmplInfoVoiceActivity.this,
						"出现异常，无法播放！");
			}
		}
	}

	/**
	 * Delay in milliseconds between animation frames.
	 */
	private int SPACE = 200;// 间隔取样时间

	private void playAnima() {
		mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
	}

	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			// A random value from 1 to 100 gives icon levels from 5040 to 9000, so the icon
			// flickers while playing.
			int num = (int) (Math.random() * 100 + 1);
			long playingTime = System.currentTimeMillis() - startPlayTime;
			mTextView.setText(TimeUtils.long2String(playingTime));

			// Elapsed time is measured by the wall clock from startPlayTime, so the loop stops
			// once it passes the clip's duration, after about 50 frames for a 10-second clip.
			if (playingTime > voiceTime) {
				// 停止播放不显示动画
				imageRecord.getDrawable().setLevel(1000);

			} else {
				imageRecord.getDrawable().setLevel(num * 4000 / 100 + 5000);

				playAnima();
			}

		}
	};
}
