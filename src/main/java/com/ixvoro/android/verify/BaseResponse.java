/*
 * Gson-mapped envelope for the verification responses: a string code, a success flag, a message
 * and a payload of type T. Because of type erasure, Gson fills data as T only when given the full
 * parameterized type, for example through a TypeToken.
 */
package com.ixvoro.android.verify;

import com.google.gson.annotations.SerializedName;

/**
 * 返回结果保持一致
 * <p>
 * {
 *     "code": "100",
 *     "success": true,
 *     "message": "成功",
 *     "data":xxxxxxxxxxxxxxxxx
 * }
 */
public class BaseResponse<T> {
    @SerializedName("code")
    public String code;
    @SerializedName("data")
    public T data;
    @SerializedName("success")
    public boolean success;
    @SerializedName("message")
    public String message;

    @Override
    public String toString() {
        return "BaseResponse{" +
                "code='" + this.code + '\'' +
                ", success=" + this.success +
                ", data=" + this.data +
                ", message='" + this.message + '\'' +
                '}';
    }
}
