/*
 * Wraps the WalkieTalkie engine and the helpers Activator, Verifier, Login, RemainVerify and
 * RemainMinutes behind one lazily created singleton. setCompanyInfo must run first: it initializes
 * PrefHelper and stores the channel code, app key and secret that initSDK, doActive and
 * registerVoipAccount read back. initialize then wires the caller's listener into
 * WalkieTalkieCallback, starts the engine, and either activates the device or re-registers the
 * stored account. Account state lives in PrefEssentialUtil under PrefEssentialKeys, and the
 * call-control methods share the call id that callVoipDirector stores under CID. Results from the
 * asynchronous helpers are forwarded to the caller's TPLoginCallback or TPRemainCallback.
 */
package com.daltedex.telecom.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.preference.PrefEssentialKeys;
import com.daltedex.telecom.sdk.callback.TPChargeCallback;
import com.daltedex.telecom.sdk.callback.TPChargeUtil;
import com.daltedex.telecom.sdk.callback.TPLoginCallback;
import com.daltedex.telecom.sdk.callback.TPRemainCallback;
import com.daltedex.telecom.utils.Activator;
import com.daltedex.telecom.utils.Login;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefHelper;
import com.daltedex.telecom.utils.RemainMinutes;
import com.daltedex.telecom.utils.RemainVerify;
import com.daltedex.telecom.utils.Verifier;

import java.util.Random;

public class DalteDexVoipSDK {

    private static final String TAG = "DalteDexVoipSDK";

    private static final String VERIFIED = "verified";
    private static final String USER_ID = "user_id";
    public static final int RESULT_CODE_AUTH_AUTHORIZE_FAIL = 4104;
    public static final int RESULT_CODE_AUTH_VERIFICATION_EXPIRED = 4101;
    /**
     * Sent by getValidateRemainTimes when the reported remaining SMS count is zero or negative.
     */
    public static final int RESULT_CODE_SERVICE_OVER_LIMIT = 4100;
    public static final int RESULT_CODE_PHONE_FORMAT_ERROR = 4101;

    public static final int RESULT_CODE_DATA_NOT_FOUND = 4103;
    public static final int RESULT_CODE_VALIDATE_CODE_INVALID = 4104;

    //--------------------------------------error code--------------------------------------
    public static final int RESULT_CODE_OK = 2000;
    public static final int RESULT_CODE_FAIL = 20000;
    public static final int RESULT_CODE_INPUT_INSUFFIENT = 4102;
    public static final int RESULT_CODE_NET_PERMISSION_DENY = 20001;
    public static final int RESULT_CODE_USER_PERMISSION_DENY = 20002;

    /**
     * Error code given to getErrorInfo when requesting a verification code fails or the SMS quota
     * query fails.
     */
    public static final int REQUEST_FAIL = -1;



    private IWalkieTalkieNotify mWalkieTalkieNotify;
    private Context mContext;
    private WalkieTalkieCallback walkieTalkieCallback;

    /**
     * Set back to null by deinitialize and by a failing initialize, so the next getInstance call
     * builds a new object.
     */
    private static DalteDexVoipSDK mInstance = null;
    private static final String TPSDK_VERSION = "v3.0";

    private static final String BulidNumber = "v3.0";

    /**
     * Double-checked lazy creation: the second check, inside the lock, stops two threads that both
     * saw null from each constructing an instance.
     */
    public static DalteDexVoipSDK getInstance(){
        if(mInstance == null){
            synchronized (DalteDexVoipSDK.class){
                if(mInstance == null){
                    mInstance = new DalteDexVoipSDK();
                }
            }
        }
        return mInstance;
    }

    public void initialize(Context context, IWalkieTalkieNotify walkieTalkieCallback) {
        Log.e(TAG, "initialize " + TPSDK_VERSION);
        // Stored before initSDK because both WalkieTalkieCallback and the engine receive this
        // context, and the activation toasts use it later.
        mContext = context;

        try {
            initSDK(walkieTalkieCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during setup is printed and the singleton is dropped; a caller still
            // holding this object keeps it, but getInstance will return a fresh one.
            mInstance = null;
        }
    }

    public static int isInitialized(){
        // Static, so it can be queried without an instance; it returns the engine's state value
        // unchanged.
        return  WalkieTalkie.getInitState();
    }


    public void deinitialize(){
        // Logs the engine out and forgets the singleton. Unlike logoutAccount, it leaves stored
        // credentials untouched, so a later initialize re-registers the same account.
        WalkieTalkie.logout();
        mInstance = null;
    }

    private void initSDK(IWalkieTalkieNotify walkieTalkieNotify){

        // Empty string when setCompanyInfo has not stored a key.
        String appkey = (String)PrefHelper.getInstance().getData("tp_appkey", "");
        walkieTalkieCallback = new WalkieTalkieCallback(mContext);
        // addNotifiee is called on the class, so the listener is registered statically rather than
        // on the callback object just created.
        WalkieTalkieCallback.addNotifiee(walkieTalkieNotify);
        WalkieTalkie.initialize(mContext, appkey, walkieTalkieCallback);

        OptionParam optionParam = new OptionParam();
        // Value 1 switches the option on, the same convention mute and speaker use.
        optionParam.arg0 = 1;
        WalkieTalkie.setOption(WalkieTalkie.OPTION_LOG_SWITCH, optionParam);
        //优先激活逻辑
        String user_id_auth_token = PrefEssentialUtil.getKeyString(PrefEssentialKeys.AUTH_TOKEN, "");
        String user_id_password = PrefEssentialUtil.getKeyString(PrefEssentialKeys.PASSWORD, "");
        // Without both a stored auth token and a stored password there is no account to restore,
        // so the device is activated and setup ends here.
        if(TextUtils.isEmpty(user_id_auth_token) || TextUtils.isEmpty(user_id_password)){
            doActive();
            return ;
        }else{
            // isVoipLogin tests the same two stored values, so on this branch the stored phone
            // number and password are re-registered.
            if(isVoipLogin()){
                registerVoipAccount(getLoginNumber(), user_id_password);
            }
        }

    }

    /**
     * 注册公司信息，initialize前，也就是客户端启动后，刚开始调用
     *
     */
    public static void setCompanyInfo(Context context, String channelCode, String appKey, String appSecret, String callBackUrl){
        // Must come first, because every other method here reaches preferences through
        // PrefHelper.getInstance.
        PrefHelper.init(context);
        // Empty values only raise a warning toast; they are still saved and overwrite any earlier
        // value.
        if(TextUtils.isEmpty(channelCode)) {
            Toast.makeText(context, "请设置渠道号", Toast.LENGTH_SHORT).show();
        }
        PrefHelper.getInstance().saveData("tp_channelcode", channelCode);
        if(TextUtils.isEmpty(appKey)) {
            Toast.makeText(context,"请设置appkey", Toast.LENGTH_SHORT).show();
        }
        PrefHelper.getInstance().saveData("tp_appkey", appKey);

        if(TextUtils.isEmpty(appSecret)) {
            Toast.makeText(context, "请设置appsecret", Toast.LENGTH_SHORT).show();
        }
        PrefHelper.getInstance().saveData("tp_appsecret", appSecret);

        // An empty callback URL is skipped, so a previously stored one is kept.
        if (!TextUtils.isEmpty(callBackUrl)) {
            PrefHelper.getInstance().saveData("tp_callbackurl", callBackUrl);
        }
    }
    //激活
    public void doActive(){
        // Read from preferences on each call, so a key changed by setCompanyInfo is used on the
        // next activation.
        String appkey = (String)PrefHelper.getInstance().getData("tp_appkey", "");
        Log.i(TAG, "激活appkey->" + appkey);
        Activator.doActivate("new", new Activator.IActivateCallBack() {
            @Override
            public void onActivateSuccess(String info) {
                Log.i(TAG, "激活->"+ info);
                // The toasts use mContext, so this depends on initialize having stored a context.
                Toast.makeText(mContext, "激活成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onActivateFailed() {
                Log.i(TAG, "激活失败");
                Toast.makeText(mContext, "激活失败", Toast.LENGTH_SHORT).show();
            }
        },appkey);
    }

    /**
     * 获取验证码，注册也使用此接口
     * @param phoneNumber
     */
    public void getVerifyCode(final String phoneNumber, final TPLoginCallback callback){
        Verifier.verify(new Verifier.IVerifyCallBack() {
            @Override
            public void onVerifySuccess() {
                // Both outcomes are skipped when callback is null; on success the same phone
                // number is handed back to sendCode.
                if(null != callback) {
                    Log.i(TAG, "获取验证码成功");
                    callback.sendCode(phoneNumber);
                }
            }

            @Override
            public void onVerifyFailed() {
                if(null != callback) {
                    Log.i(TAG, "获取验证码失败");
                    callback.getErrorInfo(REQUEST_FAIL, "获取验证码失败");
                }
            }
        }, phoneNumber);
    }

    public void getValidateRemainTimes(final String phoneNumber, final TPLoginCallback callback) {
        Log.e(TAG, "getValidateRemainTimes " + phoneNumber);
        RemainVerify.remain(phoneNumber, new RemainVerify.IRemainVerify() {
            @Override
            public void remainVerifySuccess(int remain) {
                // A positive count goes to remainSms, so 3 gives remainSms(3); 0 or a negative
                // count is reported as RESULT_CODE_SERVICE_OVER_LIMIT (4100).
                if(remain >0){
                    if(null != callback) {
                        callback.remainSms(remain);
                    }
                }else if(null != callback) {
                    callback.getErrorInfo(RESULT_CODE_SERVICE_OVER_LIMIT, "短信超过当日限制");
                }
            }

            @Override
            public void remainVerifyFail() {
                Log.i(TAG, "查询剩余当日剩余短信失败");
                if(null != callback) {
                    callback.getErrorInfo(REQUEST_FAIL, "查询剩余当日剩余短信失败");
                }
            }
        });

    }

    public void login(final String phoneNumber, String validateCode, final TPLoginCallback callback){
        Login.login(new Login.ILogin() {
            @Override
            public void loginSuccess(String secret) {
                // callback is used without a null check here, so login needs a non-null one. Right
                // after the caller is told, the returned secret becomes the password for
                // registerVoipAccount.
                callback.login(phoneNumber,secret);
                registerVoipAccount(phoneNumber,secret);
            }

            @Override
            public void loginFail() {
                // Failure is reported with code 0 and an empty message.
                callback.getErrorInfo(0, "");
            }
        },phoneNumber,validateCode);
    }

    public void registerVoipAccount(String phoneNumber, String password){
        // Every call stores a new 15-digit random user id, so each registration presents a
        // different id.
        PrefEssentialUtil.setKey(PrefEssentialKeys.ACCOUNT_USER_ID, getRandomString(15));
        // Read back from storage, so the value passed on is the one the store holds.
        String user_id = PrefEssentialUtil.getKeyString(PrefEssentialKeys.ACCOUNT_USER_ID, "");
        // The auth token comes from storage, while the password comes from the caller.
        String token = PrefEssentialUtil.getKeyString(PrefEssentialKeys.AUTH_TOKEN, "");
        String account_password = password;

        String channel_code = (String) PrefHelper.getInstance().getData("tp_channelcode", "");
        String appkey = (String) PrefHelper.getInstance().getData("tp_appkey", "");
        // Argument order is phone number, generated user id, password, stored token, channel code.
        WalkieTalkie.setAccount(phoneNumber, user_id, account_password, token, channel_code);
    }

    public boolean isVoipLogin(){
        String password = PrefEssentialUtil.getKeyString(PrefEssentialKeys.PASSWORD, "");
        String token = PrefEssentialUtil.getKeyString(PrefEssentialKeys.AUTH_TOKEN, "");
        // Only the stored password and auth token are checked; an empty stored phone number still
        // counts as logged in.
        if(TextUtils.isEmpty(password) || TextUtils.isEmpty(token)) {
            return false;
        }else{
            return true;
        }
    }

    public String getLoginNumber(){
        // Empty string when no number is stored.
        return PrefEssentialUtil.getKeyString(PrefEssentialKeys.PHONE_NUMBER, "");
    }

    public void logoutAccount(){
        WalkieTalkie.logout();
        // The user id and password are cleared, but the auth token and phone number stay; with the
        // password empty, the next initSDK takes the activation path.
        PrefEssentialUtil.setKey(PrefEssentialKeys.ACCOUNT_USER_ID, "");
        PrefEssentialUtil.setKey(PrefEssentialKeys.PASSWORD, "");
        // Re-activates right away, which also shows an activation toast.
        doActive();
    }

    public void callVoipDirector(String called, String timeout, String randomId){
        // Normalized by generatePhoneNumber, so "13812345678" becomes "+8613812345678".
        String callerNumberPlusCountryCode = generatePhoneNumber(called);
        boolean isVideo = false;
        String customProfile = "profile.voip.example";

        // Joined with '|': timeout "30" and randomId "a1" give "30|a1".
        String prvDataStr = timeout+"|"+randomId;

        int cid = WalkieTalkie.makeCall(WalkieTalkie.FREE_CALL, callerNumberPlusCountryCode, isVideo, customProfile, prvDataStr);
        // Saved so that hungup, acceptAnswer, playDigits and callVoipBack can address this call
        // later.
        PrefEssentialUtil.setKey(PrefEssentialKeys.CID, cid);
    }


    public void callVoipBack(String called, String timeout, String randomId){
        generatePhoneNumber(called);

        // Targets whatever call id was last stored, or -1 if none.
        int cid = PrefEssentialUtil.getKeyInt(PrefEssentialKeys.CID, -1);
        WalkieTalkie.callbackCall(cid);
    }


    /**
     * @param called 用户账号
     */
    @Deprecated
    public boolean isUserOnline(String called){
        // Returns false for every input.
        return false;
    }


    /**
     * 查询剩余通话分钟数
     */
    public void getVoipRemainMinutes(final TPRemainCallback callback){
        RemainMinutes.remain(new RemainMinutes.IRemainMinutes() {
            @Override
            public void remainMinutesSuccess(long minutes) {
                // callback is used unchecked here, so it must not be null.
                callback.OnRemainSuccess(minutes);
            }

            @Override
            public void remainMinutesFail() {
                callback.OnRemainFail();
            }
        });
    }

    /**
     * 静音
     * @param muteOn  true: on, false: off
     */
    public void mute(boolean muteOn){
        OptionParam optionParam=new OptionParam();
        // 1 turns muting on and 0 turns it off.
        optionParam.arg0 = muteOn ? 1 : 0;
        WalkieTalkie.setOption(WalkieTalkie.OPTION_AUDIO_MUTE, optionParam);
    }

    /**
     * 外放
     * @param on  true: on, false: off
     */
    public void speaker(boolean on){
        OptionParam optionParam=new OptionParam();
        optionParam.arg0 = on ? 1 : 0;
        WalkieTalkie.setOption(WalkieTalkie.OPTION_AUDIO_SPEAKER, optionParam);
    }

    /**
     * 挂断电话
     */
    public void hungup(){
        // Ends the call whose id is stored under CID (-1 if none), with the user-hangup reason
        // code.
        WalkieTalkie.hangUpCall(PrefEssentialUtil.getKeyInt(PrefEssentialKeys.CID, -1), WalkieTalkie.CODE_USER_HANGUP);
    }

    /**
     * voip接听功能
     */
    public void acceptAnswer(){
        // Accepts the call whose id was last stored, or -1 if none.
        int cid = PrefEssentialUtil.getKeyInt(PrefEssentialKeys.CID, -1);
        WalkieTalkie.acceptCall(cid);
    }

    /**
     * 充值
     */
    public void charge(String tpUserId, int account, TPChargeCallback callback) {
        TPChargeUtil.charge(tpUserId, account, callback);
    }

    /**
     * 拨号盘的发送内容
     * @param c
     */
    public void playDigits(char c){
        int cid = PrefEssentialUtil.getKeyInt(PrefEssentialKeys.CID, -1);
        // Sends one dial-pad character to the call whose id is stored under CID.
        WalkieTalkie.playDigits(c, cid);
    }

    /**
     * Each character is drawn uniformly from the ten digits with a new Random per call; leading
     * zeros can occur and are kept, since the result stays a string.
     */
    private static String getRandomString(int length){
        String str="0123456789";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            int number=random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 如果是中国手机号， 就加上"+86"，即"+86" + phoneNumber；
     * 以"86"开头的号码前加"+"，以"00"开头的号码把"00"换成"+"，否则就不做改动
     * @param phoneNumber
     * @return
     */
    private String generatePhoneNumber(String phoneNumber) {

        // Exact Chinese mobile numbers get "+86" in front: "13812345678" becomes "+8613812345678".
        if(isChinaMobilePhoneNumber(phoneNumber)) {
            phoneNumber = "+86" + phoneNumber;
        } else if(!TextUtils.isEmpty(phoneNumber)&& phoneNumber.length() > 2) {
            if(phoneNumber.length() < 2){
                return phoneNumber;
            }
            String number = phoneNumber.substring(0 , 2);
            // For example, "8613812345678" has 13 digits, fails the mobile test, and becomes
            // "+8613812345678".
            if (number.equalsIgnoreCase("86")) {
                phoneNumber = "+" + phoneNumber;
            }else if (number.equalsIgnoreCase("00")) {
                // For example, "00441234" becomes "+441234".
                phoneNumber = "+" + phoneNumber.substring(2, phoneNumber.length());
            }
        }
        return phoneNumber;
    }

    /**
     * 大陆手机号码11位数
     *
     * @param mobiles
     * @return
     * @category 验证手机号码
     */
    public static boolean isChinaMobilePhoneNumber(String mobiles) {
        // matches() requires the whole string to fit, exactly 11 digits, so "+8613812345678" and
        // "16012345678" both return false.
        String telRegex = "[1][34578]\\d{9}";// "[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        // Null and empty input return false.
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        } else {
            return mobiles.matches(telRegex);
        }

    }
}
