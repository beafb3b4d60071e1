/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served by any registry). There is no
 * WeChat app here: registering is remembered, and every request is refused (sendReq false), so
 * no payment is ever made.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(appId);
    }

    private static final class StandInApi implements IWXAPI {
        private String registered;

        StandInApi(String appId) {
        }

        @Override
        public boolean registerApp(String appId) {
            registered = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.i("WXAPI", "WeChat not installed: request of type " + (req == null ? "?" : req.getType())
                    + " for app " + registered + " not sent");
            return false;
        }
    }
}
