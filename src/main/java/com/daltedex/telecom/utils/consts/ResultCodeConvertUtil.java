package com.daltedex.telecom.utils.consts;

public class ResultCodeConvertUtil {

    public static int convertFromHttpRetCode(int code) {
        int tRet = 1;
        if(code == 200) {
            tRet = 0;
        } else if(code == 408) {
            tRet = 2;
        }
        return tRet;
    }
}
