/*
 * Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): the codes the stand-in reports.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** No utility was created (SpeechUtility.createUtility) before the recognizer. */
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;
}
