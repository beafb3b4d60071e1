/*
 * Holds the app and device fields, which are fixed at construction, and builds a user-agent string
 * from them. getUserAgent starts with the user agent of the registered WalkieTalkie callback, if
 * there is one. It then appends either a constant suffix or a slash-separated list of the info
 * fields, most of them cleaned by trimUserAgentField.
 */
package com.daltedex.telecom.voip;

import android.util.Log;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import android.text.TextUtils;

public class AppInfo {

    private static final String TAG = "AppInfo";

    private String mVersion;
    private String mChannel;
    private String mManufacturer;
    private String mModel;
    private String mSystemVersion;

    public AppInfo(String version, String channel, String manufacturer, String model, String systemVersion) {
        mVersion = version;
        mChannel = channel;
        mManufacturer = manufacturer;
        mModel = model;
        mSystemVersion = systemVersion;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    public String getSystemVersion() {
        return mSystemVersion;
    }

    /**
     * Example without the flag: callback UA "X", version "1.2", channel "c1", manufacturer "Maker
     * A", model "M 1" and system "14" give
     * "X/sdk.com.daltedex.andes/1.2/Android/c1/Maker_A/M_1/14". The channel is not cleaned, and
     * String.format writes a null channel as "null".
     */
    public static String getUserAgent(AppInfo info, boolean isTpd9527) {
        String channelCode = info.getChannel();
        String version = trimUserAgentField(info.getVersion());
        String manufacturer = trimUserAgentField(info.getManufacturer());
        String model = trimUserAgentField(info.getModel());
        String systemVersion = trimUserAgentField(info.getSystemVersion());
        StringBuilder sb = new StringBuilder();
        IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
        // With no callback registered, the result begins directly with "/".
        if(callback != null) {
            String callbackUA = callback.getUserAgent();
            sb.append(callbackUA);
        }
        // With the flag set, the info fields are still read but none of them reach the output,
        // which is a fixed suffix.
        if(isTpd9527) {
            sb.append("/com.daltedex.smartdialer/");
            sb.append("9527/");
            sb.append("Android/");
            sb.append("010000");
        } else {
            sb.append(String.format("/%s/%s/%s/%s/%s/%s/%s", "sdk.com.daltedex.andes", version, "Android", channelCode, manufacturer, model, systemVersion));
        }
        Log.i(TAG, sb.toString());
        return sb.toString();
    }

    // replaces every character other than letters, digits and '.' with '_'
    private static String trimUserAgentField(String inputString){
        // Null or empty input becomes "", which leaves an empty segment such as "//" in the user
        // agent.
        String result="";
        if(TextUtils.isEmpty(inputString)){
            return "";
        }else{
            result=inputString.replaceAll("[^a-zA-Z0-9.]", "_");
        }

        return result;
    }
}
