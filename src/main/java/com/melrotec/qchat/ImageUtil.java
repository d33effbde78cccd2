/*
 * Turns a picked gallery image or video into a base64 data: URL string for the web page. For an
 * image, the content resolver is read twice. The first read gets only the dimensions, which pick a
 * power-of-two subsample. The second decodes at that subsample and, if the image is still too big,
 * scales it so the longest side equals maxSide before JPEG compression. A video is copied byte for
 * byte under a size cap. Both methods catch every error and return null, which callers treat as a
 * cancel or failure.
 */
package com.melrotec.qchat;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 相册图片工具：缩小尺寸并重编码成 JPEG，转成 data: URL 交给前端。
 */
public final class ImageUtil {

    private ImageUtil() {}

    /**
     * 读取一张图：按比例缩小到最大边 {@code maxSide}，JPEG 压缩，返回 data: URL。
     * 失败返回 null。
     */
    @Nullable
    public static String uriToDataUrl(Activity activity, Uri uri, int maxSide, int quality) {
        try {
            ContentResolver cr = activity.getContentResolver();
            // 先只取尺寸，算 inSampleSize
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels and just fills outWidth and outHeight. When
            // the stream cannot be decoded these stay non-positive, and the method returns null.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = cr.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            if (w <= 0 || h <= 0) return null;

            int sample = 1;
            // The sample doubles while the subsampled longest side still exceeds twice maxSide, so
            // the decode lands within 2x of the target and the exact scale does the rest. Example:
            // 4000 px with maxSide 1280 gives 4000 > 2560, so sample becomes 2; then 2000 ≤ 2560
            // stops the loop, and the decode is about 2000 px.
            int largest = Math.max(w, h);
            while (largest / sample > maxSide * 2) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap src;
            try (InputStream in = cr.openInputStream(uri)) {
                src = BitmapFactory.decodeStream(in, null, opts);
            }
            if (src == null) return null;

            int sw = src.getWidth(), sh = src.getHeight();
            int big = Math.max(sw, sh);
            Bitmap scaled = src;
            if (big > maxSide) {
                // The factor maps the longest side exactly to maxSide. Example: 2000x1500 with
                // maxSide 1280 gives s = 0.64 and a 1280x960 result. Math.max(1, …) keeps a very
                // thin image from rounding a side down to zero.
                float s = (float) maxSide / big;
                int nw = Math.max(1, Math.round(sw * s));
                int nh = Math.max(1, Math.round(sh * s));
                scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
                // createScaledBitmap can hand back the same instance, so the source is recycled
                // only when a new bitmap was produced.
                if (scaled != src) src.recycle();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // After compression the JPEG bytes live in the stream, so the bitmap's pixel memory
            // can be released before encoding.
            scaled.recycle();
            String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            return "data:image/jpeg;base64," + b64;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 读取一个视频：原样转 base64 data: URL（不重编码）。
     * 超过 {@code maxBytes} 返回 null。
     */
    @Nullable
    public static String videoToDataUrl(Activity activity, Uri uri, long maxBytes) {
        try {
            ContentResolver cr = activity.getContentResolver();
            String mime = cr.getType(uri);
            // Falls back to video/mp4 when the resolver reports no type or a non-video type, so
            // the URL always carries a video MIME type.
            if (mime == null || !mime.startsWith("video/")) mime = "video/mp4";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = cr.openInputStream(uri)) {
                if (in == null) return null;
                byte[] buf = new byte[65536];
                long total = 0;
                int n;
                // The running total is checked before each write. An oversized file is therefore
                // dropped without being fully buffered, while a file of exactly maxBytes passes. A
                // read of zero or -1 ends the loop.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > maxBytes) return null; // 太大：直接放弃
                    out.write(buf, 0, n);
                }
            }
            String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            return "data:" + mime + ";base64," + b64;
        } catch (Throwable t) {
            return null;
        }
    }
}
