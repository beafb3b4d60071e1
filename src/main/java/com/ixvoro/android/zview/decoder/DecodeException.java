/*
 * A checked decoding failure that carries the frame being decoded.
 */
package com.ixvoro.android.zview.decoder;

import com.ixvoro.android.zview.core.image.ImageData;

public class DecodeException extends Exception {

    /**
     * The field is transient, so a serialized and restored exception has a null image.
     */
    private final transient ImageData image;

    public DecodeException(ImageData image, String message) {
        super(message);
        this.image = image;
    }

    public DecodeException(ImageData image, Throwable cause) {
        super(cause);
        this.image = image;
    }

    public ImageData getImage() {
        return image;
    }
}
