package com.ixvoro.android.verify;

import com.google.gson.annotations.SerializedName;

/**
 * {
 *     "type": "rotate_pic",
 *     "instanceId": "xxxxxxxxxxxxxxxx"
 * }
 */
public class InstanceRes {
    /**
     * type holds one of the VerifyConfig.VERIFY_TYPE strings. VerifyDialog rejects the response if
     * type or instanceId is empty.
     */
    @SerializedName("type")
    public String type; // 认证类型 旋转类型：rotate_pic 拖动拼图：slide_pic 语序点选：textSel_pic 智能推理：inference_pic
    @SerializedName("instanceId")
    public String instanceId; //认证实例
}
