/*
 * Parses one JSON event payload from the speech engine into a value object and answers questions
 * about it. parseJson keeps the raw text, reads the error code and result type, and reads the
 * recognized texts only when the error code is zero. The recognizer in this package calls hasError
 * on each parsed payload to decide whether to route it as a result or as an error.
 */
package com.bratator.courier.ui.recognize.baidu;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdRecognizeResult {

    private static final int ERROR_NONE = 0;

    private String mBestResult;
    private int mErrorCode;
    private String mOriginJson;
    private String[] mResultsRecognition;
    private String mResultType;
    private String mSn;
    private String mOriginResult;

    /**
     * Never returns null and never throws on bad JSON: empty input gives an object with error 0
     * and a null type, so hasError and every is...Result check return false, and on a parse
     * exception the fields set before the failure stay. Example:
     * {"error":0,"result_type":"final_result","best_result":"hi","results_recognition":["hi","high"]}
     * gives isFinalResult true, best result "hi" and a two-element array; {"error":7} gives
     * hasError true and a null best result.
     */
    static BdRecognizeResult parseJson(String json) {
        BdRecognizeResult result = new BdRecognizeResult();
        result.setOriginJson(json);
        if (TextUtils.isEmpty(json)) {
            // 空数据
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // 错误码，0为正常
            int error = jsonObject.optInt("error", ERROR_NONE);
            result.setErrorCode(error);
            // The type is read even for error payloads, so an error can still report its result
            // type.
            result.setResultType(jsonObject.optString("result_type"));
            if (error == ERROR_NONE) {
                // 最佳识别结果
                result.setBestResult(jsonObject.optString("best_result"));
                // 识别引擎的原始结果
                result.setOriginResult(jsonObject.optString("origin_result"));

                // A missing array leaves the recognition results null rather than empty.
                JSONArray array = jsonObject.optJSONArray("results_recognition");
                if (array != null) {
                    int length = array.length();
                    String[] resultArray = new String[length];
                    for (int i = 0; i < length; i++) {
                        resultArray[i] = array.getString(i);
                    }
                    result.setResultsRecognition(resultArray);
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * A payload without an "error" key was stored as 0, so it counts as having no error.
     */
    public boolean hasError() {
        return mErrorCode != ERROR_NONE;
    }

    public boolean isFinalResult() {
        return "final_result".equals(mResultType);
    }

    public boolean isPartialResult() {
        return "partial_result".equals(mResultType);
    }

    public boolean isNluResult() {
        return "nlu_result".equals(mResultType);
    }

    public String getOriginJson() {
        return mOriginJson;
    }

    public void setOriginJson(String mOriginJson) {
        this.mOriginJson = mOriginJson;
    }

    public String[] getResultsRecognition() {
        return mResultsRecognition;
    }

    public void setResultsRecognition(String[] mResultsRecognitionArray) {
        this.mResultsRecognition = mResultsRecognitionArray;
    }

    public String getSn() {
        return mSn;
    }

    public void setSn(String mSn) {
        this.mSn = mSn;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public String getOriginResult() {
        return mOriginResult;
    }

    public void setOriginResult(String mOriginResult) {
        this.mOriginResult = mOriginResult;
    }

    public String getResultType() {
        return mResultType;
    }

    public void setResultType(String mResultType) {
        this.mResultType = mResultType;
    }

    public String getBestResult() {
        return mBestResult;
    }

    public void setBestResult(String mBestResult) {
        this.mBestResult = mBestResult;
    }
}
