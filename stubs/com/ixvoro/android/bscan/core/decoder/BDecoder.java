/*
 * Stand-in for the native barcode decoder of the bscan library (its .so can't be had here): a plain
 * decoder that recognises nothing, so the scan view runs and reports no barcode.
 */
package com.ixvoro.android.bscan.core.decoder;

public class BDecoder implements IDecoder {

    public BDecoder() {
    }

    @Override
    public DecodeResult decode(byte[] data, int width, int height) {
        return new DecodeResult();
    }
}
