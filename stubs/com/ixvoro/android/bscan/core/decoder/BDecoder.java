/*
 * Stand-in for the native barcode decoder of the bscan library (its .so can't be had here): the
 * decoding of the frame is handed to ZXing. The frame is the luma of the capture area (width x
 * height bytes, as ScanPreview crops and turns it); a recognised code comes back as ZXing's Result
 * (its text, format and the points where it lies), none as an empty DecodeResult.
 */
package com.ixvoro.android.bscan.core.decoder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class BDecoder implements IDecoder {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public BDecoder() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public DecodeResult decode(byte[] data, int width, int height) {
        DecodeResult result = new DecodeResult();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        // One reader per call: ScanPreview decodes on a pool of threads and the reader keeps state.
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result decoded = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            result.result = decoded;
        } catch (NotFoundException notFound) {
            // nothing recognised in this frame
        } finally {
            reader.reset();
        }
        return result;
    }
}
