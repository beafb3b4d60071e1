/*
 * Builds the three HTTP calls of the captcha flow against the configured base URL: one to start an
 * instance, one to fetch its image and one to send the first answer. Each method returns an
 * anonymous Http subclass whose getRequest fills the shared request builder with the common
 * header, the URL and form fields or query just before the request is built. The image call also
 * overrides parseResponse so the body is turned into a result according to the configured verify
 * type. The instance id returned by the init call is what the caller passes into the image and
 * verify calls.
 */
package com.ixvoro.android.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixvoro.android.kit.tool.http.Http;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

class VerifyHttp {
    /**
     * Read once at construction; paths are joined by plain concatenation, so a base ending in "/"
     * yields ".../api/captcha/init" and a base without it runs the segments together.
     */
    private final String baseUrl;
    private final VerifyConfig verifyConfig;

    VerifyHttp(VerifyConfig verifyConfig) {
        this.verifyConfig = verifyConfig;
        this.baseUrl = verifyConfig.getBaseUrl();
    }

    /**
     * Called at the start of every getRequest override, so each of the three requests carries the
     * same source header.
     */
    private void addCommonHeader(Request.Builder builder) {
        builder.header("best-captcha-source", "android");
    }

    /**
     * 获取实例id
     */
    public Http<BaseResponse<InstanceRes>> getInstanceId() {
        // The request is assembled only when getRequest runs, sending appKey and the configured
        // verify type as form fields.
        return new Http<BaseResponse<InstanceRes>>() {
            @Override
            protected Request getRequest() {
                addCommonHeader(getRequestBuilder());
                url(baseUrl + "api/captcha/init");
                getFormBuilder()
                        .add("appKey", verifyConfig.getAppKey())
                        .add("type", verifyConfig.getVerifyType());
                // The superclass builds the final request from the builder, URL and form filled in
                // above.
                return super.getRequest();
            }
        };
    }

    /**
     * 获取验证码图片
     */
    public Http<BaseResponse<Object>> getVerifyImage(final String instanceId) {
        return new Http<BaseResponse<Object>>() {
            @Override
            protected Request getRequest() {
                addCommonHeader(getRequestBuilder());
                // appendPath encodes appKey and instanceId as separate path segments, and t
                // carries the current milliseconds so each fetch has a distinct query, e.g.
                // .../api/captcha/image/{appKey}/{instanceId}?t=....
                String url = Uri.parse(baseUrl + "api/captcha/image/")
                        .buildUpon()
                        .appendPath(verifyConfig.getAppKey())
                        .appendPath(instanceId)
                        .appendQueryParameter("t", String.valueOf(System.currentTimeMillis()))
                        .build()
                        .toString();
                // Built directly as a GET on the shared builder, without super.getRequest or the
                // form builder.
                return getRequestBuilder().url(url).get().build();
            }

            @Override
            protected BaseResponse<Object> parseResponse(Response response) throws Exception {
                // Default result with success left false; it is returned when the body is null,
                // the type matches none of the four branches, or no bitmap or tiles were produced.
                BaseResponse<Object> bitmapResponse = new BaseResponse<>();
                if (response.body() != null) {
                    if (VerifyConfig.VERIFY_TYPE.ROTATE.equals(verifyConfig.getVerifyType())) {
                        // Rotate: the raw body bytes are decoded into one Bitmap, and success is
                        // true only when that bitmap is non-null.
                        bitmapResponse.data = kit().runSafely(new Callable<Bitmap>() {
                            @Override
                            public Bitmap call() throws Exception {
                                byte[] bytes = response.body().bytes();
                                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                        });
                        bitmapResponse.success = bitmapResponse.data != null;
                    } else if (VerifyConfig.VERIFY_TYPE.SLIDE.equals(verifyConfig.getVerifyType())) {
                        // Slide and text-select bodies are JSON; the parsed response replaces
                        // bitmapResponse entirely and is returned as parsed, after its base64
                        // fields are decoded into bitmaps.
                        Type type = new TypeToken<BaseResponse<SlideImage>>() {
                        }.getType();
                        BaseResponse resp = (BaseResponse) kit().json().fromJson(response.body().string(), type);
                        if (resp != null && resp.data instanceof SlideImage) {
                            SlideImage slideImage = (SlideImage) resp.data;
                            slideImage.imageBitmap = fromBase64(slideImage.image);
                            slideImage.cropImageBitmap = fromBase64(slideImage.cropImage);
                        }
                        return resp;
                    } else if (VerifyConfig.VERIFY_TYPE.TEXT_SEL.equals(verifyConfig.getVerifyType())) {
                        Type type = new TypeToken<BaseResponse<TextImage>>() {
                        }.getType();
                        BaseResponse resp = (BaseResponse) kit().json().fromJson(response.body().string(), type);
                        if (resp != null && resp.data instanceof TextImage) {
                            TextImage textImage = (TextImage) resp.data;
                            textImage.imageBitmap = fromBase64(textImage.image);
                        }
                        return resp;
                    } else if (VerifyConfig.VERIFY_TYPE.INFERENCE.equals(verifyConfig.getVerifyType())) {
                        // Inference: the body is a raw image that is cut into eight tiles stored
                        // with the whole bitmap.
                        InferenceImage inferenceImage = new InferenceImage();
                        inferenceImage.imageBitmap = kit().runSafely(new Callable<Bitmap>() {
                            @Override
                            public Bitmap call() throws Exception {
                                byte[] bytes = response.body().bytes();
                                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                        });
                        if (inferenceImage.imageBitmap != null) {
                            int width = inferenceImage.imageBitmap.getWidth();
                            int height = inferenceImage.imageBitmap.getHeight();
                            // Four columns by two rows using integer division, so remainders are
                            // dropped; e.g. 403x201 gives 100x100 tiles and the rightmost 3 pixel
                            // columns and bottom pixel row are not used.
                            int gap_w = width / 4;
                            int gap_h = height / 2;
                            Bitmap[] bitmaps = new Bitmap[8];
                            for (int i = 0; i < 4; i++) {
                                bitmaps[0 + i] = Bitmap.createBitmap(inferenceImage.imageBitmap, gap_w * i, 0, gap_w, gap_h);
                                // Indices 0-3 are the top row left to right and 4-7 the bottom
                                // row; with integer halving height - gap_h is never below gap_h,
                                // so both rows share the same height.
                                bitmaps[4 + i] = Bitmap.createBitmap(inferenceImage.imageBitmap, gap_w * i, gap_h, gap_w, Math.min(height - gap_h, gap_h));
                            }
                            inferenceImage.bitmapList = Arrays.asList(bitmaps);
                        }
                        // bitmapList is assigned only inside the non-null branch above, so the
                        // bitmap check must come first for the isEmpty call to see a list.
                        if (inferenceImage.imageBitmap != null && !inferenceImage.bitmapList.isEmpty()) {
                            bitmapResponse.data = inferenceImage;
                            bitmapResponse.success = true;
                        }
                    }
                }
                return bitmapResponse;
            }

            // Null or empty strings give a null bitmap instead of reaching the decoder.
            private Bitmap fromBase64(String base64Str) {
                if (kit().isEmpty(base64Str)) {
                    return null;
                }
                return kit().image().fromBase64(base64Str);
            }
        };
    }

    /**
     * 首次验证
     */
    public Http<BaseResponse<FirstVerifyRes>> firstVerify(final String instanceId, final String verifyReq) {
        return new Http<BaseResponse<FirstVerifyRes>>() {
            @Override
            protected Request getRequest() {
                addCommonHeader(getRequestBuilder());
                // Sends appKey, the instance id and the caller's answer string as form fields.
                url(baseUrl + "api/captcha/verify/first");
                getFormBuilder()
                        .add("appKey", verifyConfig.getAppKey())
                        .add("instanceId", instanceId)
                        .add("verifyReq", verifyReq);
                return super.getRequest();
            }
        };
    }

}
