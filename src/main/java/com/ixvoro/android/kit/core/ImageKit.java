/*
 * Bitmap and Drawable helpers for Android: saving bitmaps to files, rotating, scaling and graying
 * them, converting between Bitmap, Drawable and Base64 text, loading drawables and colors from
 * resources, and capturing a ScrollView's content. Each method either catches its failures with
 * try/catch plus log(...) or hands the work to runSafely; the try/catch paths report failures as
 * false, null or, for colors, white. The drawing conversions share one pattern: allocate a target
 * Bitmap, wrap it in a Canvas and draw into it. Base64 work goes through cipher() and stream
 * closing through io().
 */
package com.ixvoro.android.kit.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@SuppressWarnings("unused")
public class ImageKit extends BestKit {

    ImageKit() {
    }

    /**
     * 保存Bitmap，quality为是jpeg
     * @param path 保存路径
     * @param bitmap Bitmap
     * @param quality 质量0-100
     */
    public boolean saveBitmap(String path, Bitmap bitmap, int quality){
        // Delegates with JPEG, where quality 0-100 trades file size against detail.
        return saveBitmap(path, bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * 保存Bitmap
     * @param path 保存路径
     * @param bitmap Bitmap
     * @param format 图片类型
     * @param quality 质量0-100
     */
    public boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if(isEmpty(path) || null == bitmap) return false;
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // A missing parent directory is created; an old file at the path is deleted first only
            // when the parent already exists.
            if(!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            else if (file.exists())
                file.delete();

            out = new FileOutputStream(file);
            // If compress returns false the method returns false; the stream is still closed by
            // the finally block.
            if (!bitmap.compress(format, quality, out)) return false;
            out.flush();
            return true;
        } catch (Exception e) {
            log(e);
        } finally {
            io().close(out);
        }
        return false;
    }

    /**
     * 旋转Bitmap
     * @param origin Bitmap
     * @param alpha 旋转的角度
     */
    public Bitmap rotateBitmap(Bitmap origin, float alpha) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(alpha);
            // createBitmap fits the result to the rotated bounds, so a 200x100 bitmap rotated by
            // 90 degrees comes back 100x200; filtering is off, and a null origin throws and ends
            // in null.
            return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false);
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * 根据资源获取Drawable
     * @param context Context
     * @param resId resId
     * @return Drawable
     */
    public Drawable getDrawable(Context context, int resId) {
        try {
            return ContextCompat.getDrawable(context, resId);
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * 根据资源获取颜色
     * @param context context
     * @param resId 颜色资源
     */
    public int getColor(Context context, int resId) {
        try {
            // Failures fall back to Color.WHITE, so a caller cannot tell a missing resource from a
            // real white.
            return ContextCompat.getColor(context, resId);
        } catch (Exception e) {
            log(e);
        }
        return Color.WHITE;
    }


    /**
     * 设置Drawable颜色
     * @param context context
     * @param drawableRes Drawable的资源
     * @param colorRes 颜色资源
     * @param mode 颜色处理方式
     */
    public Drawable colorDrawable(Context context, int drawableRes, int colorRes, PorterDuff.Mode mode) {
        try {
            // If the drawable cannot be loaded it is null, the next call throws, and the method
            // returns null.
            Drawable drawable = getDrawable(context, drawableRes);
            drawable.setColorFilter(getColor(context, colorRes), mode);
            return drawable;
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * Bitmap转Drawable
     * @param res resources
     * @param bitmap bitmap
     * @return Drawable
     */
    public Drawable toDrawable(Resources res, Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            // Before Jelly Bean the Resources argument is not used; the bitmap's own density is
            // set as the target density instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                drawable.setTargetDensity(bitmap.getDensity());
                return drawable;
            } else {
                return new BitmapDrawable(res, bitmap);
            }
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * 获取Drawable转Bitmap
     * @param drawable drawable
     * @return Bitmap
     */
    public Bitmap toBitmap(Drawable drawable) {
        if (null == drawable) return null;
        try {
            // A BitmapDrawable hands back its own bitmap rather than a new one, so the result is
            // shared with the drawable.
            if (drawable instanceof BitmapDrawable)
                return ((BitmapDrawable) drawable).getBitmap();

            Bitmap.Config config;
            // Drawables that are not opaque need the alpha channel of ARGB_8888; opaque ones use
            // RGB_565, which has no alpha and takes half the memory.
            if (drawable.getOpacity() != PixelFormat.OPAQUE)
                config = Bitmap.Config.ARGB_8888;
            else
                config = Bitmap.Config.RGB_565;
            // Drawables without an intrinsic size report -1, which makes createBitmap throw and
            // the method return null.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            // The bounds cover the whole canvas so the drawable fills the bitmap at its intrinsic
            // size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * 根据drawable资源获取bitmap
     * @param context context
     * @param resId drawable id
     * @return Bitmap
     */
    public Bitmap getBitmap(Context context, int resId){
        return toBitmap(getDrawable(context, resId));
    }

    /**
     * Bitmap灰度化处理
     * @param origin Bitmap
     * @return Bitmap
     */
    public Bitmap grayBitmap(Bitmap origin) {
        return grayBitmap(origin, Bitmap.Config.ARGB_8888);
    }

    /**
     * Bitmap灰度化处理
     * @param origin Bitmap
     * @return Bitmap
     */
    public Bitmap grayBitmap(Bitmap origin, Bitmap.Config config) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns every pixel grey while keeping alpha; the origin is left
            // unchanged and a new bitmap of the same size receives the result.
            colorMatrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(origin, 0, 0, paint);
            return bitmap;
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * Bitmap缩放
     * @param origin Bitmap
     * @param scale 缩放系数
     */
    public Bitmap scaledBitmap(final Bitmap origin, final float scale){
        return runSafely(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // Sizes are cut to int, so 201x101 at scale 0.5 gives 100x50; a scale that yields
                // a zero dimension throws inside the callable, and that is left to runSafely.
                return Bitmap.createScaledBitmap(origin, (int) (origin.getWidth() * scale), (int) (origin.getHeight() * scale), false);
            }
        });
    }

    /**
     * 截取scrollView的屏幕
     * @param scrollView ScrollView
     */
    public Bitmap shotScrollView(ScrollView scrollView) {
        try {
            if (scrollView.getChildCount() > 0) {
                // The bitmap takes the ScrollView's width and its first child's full height, so
                // content scrolled out of view is captured too; a ScrollView without a child
                // yields null.
                View view = scrollView.getChildAt(0);
                int height = view.getHeight();
                int width = scrollView.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas cas = new Canvas(bitmap);
                scrollView.draw(cas);
                return bitmap;
            }
        } catch (Throwable e) {
            log(e);
        }
        return null;
    }

    /**
     * Bitmap转换为base64字符串
     * @param data Bitmap
     * @return base64字符串
     */
    public String toBase64(final Bitmap data) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                final byte[] bytes;
                // PNG is lossless, so the quality value 100 does not change the output; the bytes
                // are then Base64-encoded by cipher() and made into a String with the platform
                // default charset.
                data.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bytes=baos.toByteArray();
                return new String(cipher().toBase64(bytes));
            }
        });
    }

    /**
     * base64转Bitmap
     * @param data base64字符串
     * @return Bitmap
     */
    public Bitmap fromBase64(final String data){
        return runSafely(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                byte[] bytes=cipher().fromBase64(data);
                // decodeByteArray returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        });
    }
}
