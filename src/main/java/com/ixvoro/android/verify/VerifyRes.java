/*
 * Result delivered to the verify callback: a success carries the instance id, code and validate
 * from the first-verify response, and a failure carries a status code and message. The constructor
 * sets only success and message, so statusCode stays 0, equal to STATUS_SUCCESS, unless a factory
 * sets it, and every factory does.
 */
package com.ixvoro.android.verify;

public class VerifyRes {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_INSTANCE_ID_FAILURE = 1;
    public static final int STATUS_VERIFY_LIMIT = 2;
    public final boolean success;
    public final String message;
    public String instanceId;
    public String validate;
    public String code;
    public int statusCode;

    static VerifyRes success(String instanceId, String code, String validate) {
        VerifyRes result = new VerifyRes(true, "验证成功");
        result.statusCode = STATUS_SUCCESS;
        result.instanceId = instanceId;
        result.code = code;
        result.validate = validate;
        return result;
    }

    static VerifyRes init() {
        return failure(STATUS_INSTANCE_ID_FAILURE, "实例获取失败");
    }

    static VerifyRes limit() {
        return failure(STATUS_VERIFY_LIMIT, "验证过于频繁，请刷新后重试");
    }

    static VerifyRes failure(BaseResponse<?> baseResponse) {
        // A null response gets a fixed message; otherwise the server's message is used as is, even
        // if null.
        return failure(STATUS_FAILURE, baseResponse == null ? "Service returned data error" : baseResponse.message);
    }

    private static VerifyRes failure(int statusCode, String message) {
        VerifyRes res = new VerifyRes(false, message);
        res.statusCode = statusCode;
        return res;
    }

    VerifyRes(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
