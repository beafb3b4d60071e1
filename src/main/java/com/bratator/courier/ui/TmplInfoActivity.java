/*
 * Lets the user create or edit a message template made of a title, a body, a chosen signature and
 * an optional numbering placeholder "@1@". onCreate uses the "id" extra to pick a mode: editing
 * loads the template held by the application object, and creating shows a hint. The placeholder is
 * drawn as an icon by an ImageSpan over its three characters, and hasNO tracks whether it is
 * present and sets the button label. calcNum sets the body's length limit from the placeholder and
 * the signature name's length; it runs on each text change and after a signature is picked in
 * SignActivity. Saving checks the fields, posts them to the server, then updates local storage,
 * sets a result and finishes.
 */
package com.bratator.courier.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bratator.courier.R;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.TmplService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.MyEditText;
import com.bratator.courier.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑模板或新增模板
 */
public class TmplInfoActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher {

    Button mBtnSaveTmpl, mBtnNO;
    RelativeLayout mrlSign;// 签名
    TextView mTvSign;
    EditText mEtName; // 标题
    MyEditText mEtContent; // 模板内容
    TextView mTvTitle; // 标题
    SharedPreferences sp;
    TmplInfo tmplInfo;
    /**
     * Read once in initViews from the stored user info and sent as "accesstoken" on save.
     */
    String token = ""; // User Token
    /**
     * Null or empty means a new template and non-empty means editing; this also decides whether
     * "id" is sent and which result code is returned.
     */
    String id = "";   // 模板id
    /**
     * Kept in step by onCreate and the numbering button, while the save checks look at the text
     * itself.
     */
    boolean hasNO = false;// 是否已经插入过编号
    TextView mTvLeftCount;// 剩余字符
    /**
     * Zero means no signature chosen yet; save refuses any value of zero or below.
     */
    int signID; // 签名id
    /**
     * Every length limit subtracts this name's length, so it counts even before a signature is
     * chosen.
     */
    String signName;// 签名名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tmpl_info);
        // Null when the extra is absent; the checks below handle both null and empty.
        id = getIntent().getStringExtra("id");
        signID=0;
        // Default signature name used for the length limits until a template or SignActivity
        // supplies another.
        signName="星云递";
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // Must run before any view field is used below; it also loads the token.
        initViews();
        if (!TextUtils.isEmpty(id)) { //编辑模板
            MyApp myApp = (MyApp) getApplicationContext();
            // Edit mode relies on MyApp holding the template chosen before launch; this same
            // object is changed in place when saving.
            tmplInfo = myApp.getTmplInfo();
            mEtName.setText(tmplInfo.getName());
            //设置签名
            signID=tmplInfo.getSignID();
            // Only a positive id replaces the default name and fills the signature label.
            if (signID>0){
                signName = tmplInfo.getSignName();
                mTvSign.setText("签名："+signName);
            }
            String content =  tmplInfo.getContent();
            hasNO = hasNO(content);
            if (hasNO==true){
                //获取图标并设置样式
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.bianhao);
                SpannableString spanner = new SpannableString(content);
                // Only the first "@1@" gets the icon; for "ab@1@c" the span covers characters 2 to
                // 5.
                spanner.setSpan(imageSpan, content.indexOf("@1@"), content.indexOf("@1@") + 3,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mEtContent.setText(spanner);
                // With the placeholder the cap is 63 minus the signature length, otherwise 68; a
                // 3-character name gives 60 or 65. No length filter is set here, because the text
                // watcher is not attached yet.
                mTvLeftCount.setText(mEtContent.getText().length()+ "/"+ (63-signName.length()));
            }else{
                mEtContent.setText(content);
                mTvLeftCount.setText(mEtContent.getText().length()+ "/"+  (68-signName.length()));
            }
            mTvTitle.setText("编辑模板");
        } else { // 此处表示新增模板
            // The hint resource must contain "@1@", since a -1 index would make setSpan throw. The
            // body text stays empty, so hasNO stays false.
            String content = getResources().getString(R.string.tmpl_hint);
            //获取图标并设置样式
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.bianhao);
            SpannableString spanner = new SpannableString(content);
            spanner.setSpan(imageSpan, content.indexOf("@1@"), content.indexOf("@1@") + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mEtContent.setHint(spanner);
            mTvTitle.setText("新增模板");
        }

        if (hasNO) {
            mBtnNO.setText("移除编号");
        }
        // Listeners are attached last, so the text set above does not trigger calcNum.
        bindEvents();
    }

    /**
     * 是否已经有插入的编号
     */
    private boolean hasNO(String content) {
        // Any occurrence counts, including one typed by hand rather than inserted by the button.
        return content.contains("@1@");
    }

    // 注册按钮点击事件
    private void bindEvents() {
        mBtnSaveTmpl.setOnClickListener(this);
        mBtnNO.setOnClickListener(this);
        mEtContent.addTextChangedListener(this);
        mrlSign.setOnClickListener(this);
    }

    // 初始化界面控件
    private void initViews() {
        mBtnSaveTmpl = (Button) findViewById(R.id.btn_tmpl_save);
        mBtnNO = (Button) findViewById(R.id.btn_tmplinfo_no);
        mrlSign = (RelativeLayout) findViewById(R.id.rl_tmplinfo_sign);
        mTvSign=(TextView)findViewById(R.id.tv_sign_Text);
        mEtName = (EditText) findViewById(R.id.et_tmplinfo_title);
        mEtContent = (MyEditText) findViewById(R.id.et_tmplinfo_content);
        mTvTitle = (TextView) findViewById(R.id.tv_tmplinfo_title);
        //获取user token
        UserAccountUtil ua = new UserAccountUtil(this);
        token = ua.GetUserInfo().getToken();
        mTvLeftCount=(TextView)findViewById(R.id.tv_tmplinfo_leftcount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tmplinfo_sign:{
                Intent intent = new Intent(this,SignActivity.class);
                // Request code 0 is not checked on return; onActivityResult reacts only to result
                // code 2.
                startActivityForResult(intent,0);
            }
            break;
            case R.id.btn_tmplinfo_no: // 编号
                // A negative index means the field has no cursor, and insertion is then refused.
                int index = mEtContent.getSelectionStart();

                if (hasNO) { // 移除编号
                    String content = mEtContent.getText().toString();
                    // Every "@1@" is removed and the text is set back as plain text, which drops
                    // the icon span.
                    mEtContent.setText(content.replace("@1@", ""));
                    hasNO = false;
                    mBtnNO.setText("插入编号");
                    mBtnNO.setBackgroundResource(R.drawable.tmpl_btn_addno_bg);
                } else {   // 插入编号
                    // Insertion is refused when the text is longer than 60 minus the signature
                    // length. With a 3-character name, up to 57 characters are allowed, so adding
                    // the three placeholder characters gives 60, the same as the 63 minus 3 filter
                    // that calcNum then sets.
                    if ((index < 0) || (mEtContent.getText().toString().length() > 60 - signName.length())) {
                        Toast.makeText(this, "最大字数不能超过60个字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int pos = mEtContent.getSelectionStart();
                    Editable editable = mEtContent.getText();
                    // Inserting fires onTextChanged, so calcNum switches to the placeholder limit
                    // before the span is built.
                    editable.insert(pos, "@1@");
                    String content = mEtContent.getText().toString();
                    //获取图标并设置样式
                    ImageSpan imageSpan = new ImageSpan(this, R.drawable.bianhao);
                    // The whole text is rebuilt as a spanned string so the inserted characters
                    // show as the icon.
                    SpannableString spanner = new SpannableString(content);
                    spanner.setSpan(imageSpan, content.indexOf("@1@"), content.indexOf("@1@") + 3,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mEtContent.setText(spanner);
                    // Puts the cursor just after the placeholder.
                    mEtContent.setSelection(content.indexOf("@1@") + 3);
                    hasNO = true;
                    mBtnNO.setText("移除编号");
                    mBtnNO.setBackgroundResource(R.drawable.tmpl_btn_delno_bg);
                }
                break;
            case R.id.btn_tmpl_save: // 保存
                final String title = mEtName.getText().toString().trim();
                // toString drops the span, so the sent content holds the literal "@1@" characters.
                final String content = mEtContent.getText().toString().trim();
                Map<String, String> map = new HashMap<String, String>();
                map.put("accesstoken", token);
                map.put("name", title);
                // The map is filled before validation; any failed check returns before a request
                // is made.
                map.put("signid",signID+"");
                map.put("content", content);
                //编辑模板
                if (!"".equals(id) && id != null) {
                    map.put("id", id);
                }
                if (title.length() <= 0) {
                    Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
                    return;
                }
                //必须选择签名
                if(signID<=0){
                    Toast.makeText(this,"请选择签名",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (content.length() <= 0) {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Counts content minus three plus the signature name in both branches. With a
                // placeholder, 50 characters and a 4-character name give 51, which is within 60.
                // Without one, 64 characters and a 4-character name give 65, which still passes
                // the 65 limit.
                if(hasNO(content)&& content.length()-3+signName.length()>60){
                    Toast.makeText(this, "不能超过60个字符", Toast.LENGTH_SHORT).show();
                    return;
                }else if(!hasNO(content)&& content.length()-3+signName.length()>65){
                    Toast.makeText(this, "不能超过65个字符", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismissed in both callbacks below, so it never outlives the request.
                final ProgressDialog pdLoading = new ProgressDialog(this);
                pdLoading.setMessage("保存中，请稍后……");
                pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdLoading.show();

                HttpUtil.doPost(this,
                        "/api/tmpl/edittmpl", "operTmpl", map,
                        new BaseVolley(this, BaseVolley.listener, BaseVolley.errorListener) {
                            @Override
                            public void onSuccess(JSONObject result) {
                                pdLoading.dismiss();
                                try {
                                    // An errcode of 0 means success; any other value falls through
                                    // to the error branches.
                                    if (result.getInt("errcode") == 0) {
                                        // 获取模板版本号并保存到本地配置
                                        SharedPreferences.Editor edt = sp.edit();
                                        // A missing field throws JSONException, which goes to the
                                        // catch below before anything is saved locally or the
                                        // screen is closed.
                                        edt.putString("templatesVersion",
                                                result.getString("templatesVersion"));
                                        edt.commit();
                                        Intent data = new Intent();

                                        // The edit path changes the loaded tmplInfo in place, and
                                        // the add path builds a new one; both set status "1"
                                        // before storing it through TmplService.
                                        TmplService tmplService = new TmplService(TmplInfoActivity.this);
                                        // 编辑模板
                                        if (!"".equals(id) && id != null) {
                                            // 更新tmplinfo数据,并更新内存中的实体类
                                            tmplInfo.setContent(content);
                                            tmplInfo.setName(title);
                                            tmplInfo.setStatus("1");
                                            tmplInfo.setSignID(signID);
                                            tmplInfo.setSignName(signName);
                                            tmplService.updateTmpl(tmplInfo);
                                            // 传模板的id
                                            data.putExtra("id", id);
                                            // Result code 1 marks an edit and 0 a new template;
                                            // both pass the template id back to the caller.
                                            setResult(1, data);
                                        } else { // 新增模板
                                            tmplInfo = new TmplInfo();
                                            tmplInfo.setStatus("1");
                                            // The server's "tid" becomes the local id of the new
                                            // template.
                                            tmplInfo.setId(result.getString("tid"));
                                            tmplInfo.setContent(content);
                                            tmplInfo.setName(title);
                                            tmplInfo.setSignID(signID);
                                            tmplInfo.setSignName(signName);
                                            tmplService.addTmpl(tmplInfo);
                                            data.putExtra("id", tmplInfo.getId());
                                            setResult(0, data);
                                        }
                                        // 存储现阶段模板状态值
                                        SPUtils.putString(TmplInfoActivity.this,
                                                "tmpl_status", tmplInfo.getStatus());
                                        finish();
                                        Toast.makeText(TmplInfoActivity.this,"保存成功！", Toast.LENGTH_SHORT).show();
                                    } else if ("无效登录状态".equals(result.getString("errmsg"))) {
                                        //检查登录状态
                                        UserAccountUtil ua = new UserAccountUtil(TmplInfoActivity.this);
                                        // Triggered only by this exact error message, which is
                                        // handed to CheckLoginStatus; any other message is just
                                        // shown.
                                        ua.CheckLoginStatus(result.getString("errmsg"));
                                    } else {
                                        Toast.makeText(TmplInfoActivity.this, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed response shows the exception message and leaves
                                    // the screen open.
                                    Toast.makeText(TmplInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                pdLoading.dismiss();
                                Toast.makeText(TmplInfoActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 2 carries "signid" and "signname"; any other code, such as backing out,
        // leaves the signature unchanged.
        if (resultCode == 2){
            signID=intent.getIntExtra("signid", 0);
            signName=intent.getStringExtra("signname");
            mTvSign.setText("签名："+signName);
            String content = mEtContent.getText().toString();
            // A new name length changes the cap. LengthFilter only limits new input, so text
            // already past the new cap is kept.
            calcNum(content);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void afterTextChanged(Editable etContent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence etContent, int start, int before,
                              int count) {
        // Runs on every change, including setText calls made after bindEvents.
        String content = etContent.toString();
        calcNum(content);
    }
    /**
     * Sets the cap to 63 minus the signature length with a placeholder and 68 minus it without;
     * with a 5-character name that is 58 or 63. The counter shows the raw length over that cap, so
     * the placeholder counts as three characters.
     */
    private void calcNum(String content){
        if (content.contains("@1@")) {
            // 插入了编号
            InputFilter[] filters = {new InputFilter.LengthFilter(63-signName.length())};
            mEtContent.setFilters(filters);
            mTvLeftCount.setText(content.length()+"/"+(63-signName.length()));
        } else {
            // 未插入编号
            InputFilter[] filters = {new InputFilter.LengthFilter(68-signName.length())};
            mEtContent.setFilters(filters);
            mTvLeftCount.setText(content.length()+"/"+(68-signName.length()));
        }
    }

    /**
     * 隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked on each finger-down only, and the event is always passed to super so the tap
        // still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 判断键盘是否需要隐藏
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only a focused EditText is tested; its window position and size form the box the touch
        // point is compared with.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons mean a tap exactly on the edge counts as outside and hides the
            // keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // 隐藏软件盘
    private void hideSoftInput(IBinder token) {
        // A null token means the focused view has no window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
