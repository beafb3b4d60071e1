/*
 * Recognises content in single frames, with key-value parameters and a release for its resources.
 */
package com.ixvoro.android.zview.decoder;

import com.ixvoro.android.zview.core.image.ImageData;

/**
 * 解码器: 从一帧图像中识别内容。一个解码器同一时间只处理一帧 (由 DecoderProvider 保证)。
 */
public interface Decoder {

    DecodeResult decode(ImageData image) throws DecodeException;

    String getId();

    Object getParam(String key);

    boolean setParam(String key, Object value);

    void release();
}
