/*
 * Two bitmap helpers. One renders content as a ZXing QR matrix into an ARGB bitmap; the other
 * writes a bitmap as JPEG into Constant.PIC_PATH and asks the media scanner to index it. Both
 * report failure as null or false instead of throwing.
 */
package com.bratator.courier.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.bratator.courier.common.Constant
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream

/**
 * A QR code of content, width x height pixels; null when it can't be made.
 */
fun generateEncodedBitmap(content: String, width: Int, height: Int): Bitmap? {
    // Empty content and non-positive sizes are rejected before ZXing is called.
    if (content.isEmpty() || width <= 0 || height <= 0) return null
    return try {
        // UTF-8 lets non-ASCII content encode; the margin is the quiet zone around the code, in
        // modules.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Row-major order: pixel (x, y) goes to index y*width+x, so with width 200, (5, 2)
                // lands at 405.
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Saves bitmap as Constant.PIC_PATH + fileName + ".jpg" and tells the gallery.
 * @return true when saved
 */
fun saveBitmap2Device(context: Context, fileName: String, bitmap: Bitmap): Boolean {
    return try {
        val dir = File(Constant.PIC_PATH)
        if (!dir.exists() && !dir.mkdirs()) return false
        // A file with the same name is overwritten.
        val file = File(dir, "$fileName.jpg")
        // A failed compress returns false from saveBitmap2Device itself, after use has closed the
        // stream.
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return false
            out.flush()
        }
        // Asks the media scanner to index the new file so the gallery can show it.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
