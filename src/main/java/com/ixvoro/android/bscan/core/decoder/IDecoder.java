/*
 * Decodes one preview frame, given as raw bytes with its pixel width and height, into a
 * DecodeResult.
 */
package com.ixvoro.android.bscan.core.decoder;

/**
 * 预览帧解码器
 */
public interface IDecoder {
    DecodeResult decode(byte[] data, int width, int height);
}
