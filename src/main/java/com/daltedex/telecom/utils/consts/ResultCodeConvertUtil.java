package com.daltedex.telecom.utils.consts;

import java.net.HttpURLConnection;

public class ResultCodeConvertUtil {

    /**
     * Maps an HTTP status to an internal code: 200 gives 0, 408 gives 2, and every other status
     * gives 1.
     */
    public static int convertFromHttpRetCode(int code) {
        int tRet = 1;
        if(code == HttpURLConnection.HTTP_OK) {
            tRet = 0;
        } else if(code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            tRet = 2;
        }
        return tRet;
    }
}
