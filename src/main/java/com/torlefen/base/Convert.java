/*
 * Static helpers used across the app: dp/px conversion, a device id kept in preferences, loading
 * images from the web or local files into Bitmaps, saving bitmaps under their MD5, MD5 and hex
 * digests, JavaScript-style URI encoding and escaping, a connectivity check, and drawing a
 * Drawable into a Bitmap. The image helpers find their files through cacheDir, so files written by
 * BitMapFromWeb and saveBitmap land in the folder that callers later read by name. saveBitmap
 * names its file after getMD5 of the compressed bytes and returns the "name,,md5,length" text that
 * SailingImage parses.
 */
package com.torlefen.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 尺寸、图像、文件摘要和编码的转换函数
 */
public class Convert {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, cast to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // Uses the same rounding in the other direction: 28 px at density 2.75 gives 10.18 + 0.5,
        // cast to 10.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 设备的唯一标识：第一次生成后保存在"Device"配置中（不在登录时清空的"Setting"中）
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Device", Context.MODE_PRIVATE);
        // A missing key reads as the empty default, and that empty value is what triggers
        // generation below.
        String uuid = sp.getString("uuid", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned and later
            // calls get the same value.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /** The app's external cache folder, or its internal one when there is no external storage. */
    public static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir can return null when external storage is unavailable, and the
        // fallback gives callers a folder in that case too.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * 下载图像（缓存在cacheDir/cacheName），width和height大于0时缩放；失败返回null
     */
    public static Bitmap BitMapFromWeb(Context context, String url, String cacheName, int width, int height) {
        try {
            File file = new File(cacheDir(context), cacheName);
            // A zero-length file counts as absent, so an empty cached file is fetched again
            // instead of being decoded.
            if (!file.exists() || file.length() == 0) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // Any reply other than 200 yields null and leaves no file behind.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                // The download goes into a .tmp sibling and is renamed only after the copy
                // finishes, so the cache name never points at a half-written file.
                File tmp = new File(file.getPath() + ".tmp");
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                copy(in, out);
                out.close();
                in.close();
                if (!tmp.renameTo(file)) return null;
            }
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            if (bmp == null) {
                // An undecodable cached file is deleted, so the next call downloads it again
                // instead of failing every time.
                file.delete();
                return null;
            }
            // Scaling happens only when both sizes are positive, and it stretches the image to
            // exactly width by height without keeping the aspect ratio.
            if (width > 0 && height > 0)
                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies in 8 KiB chunks until read reports end of stream.
     */
    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * 读本地图像，较长的边不超过maxEdgeLength
     */
    public static Bitmap BitMapFromFilePath(Context context, String path, int maxEdgeLength) {
        // The same limit is passed for both sides, and because BitMapFromFile takes the smaller
        // ratio, this bounds the longer edge.
        return BitMapFromFile(context, path, maxEdgeLength, maxEdgeLength);
    }

    /**
     * 读本地图像，按比例缩小到maxWidth×maxHeight之内（0为不限）
     */
    public static Bitmap BitMapFromFile(Context context, String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the full image is not loaded just to choose
        // a scale.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth, height = opts.outHeight;
        // A missing file or a non-image leaves the dimensions non-positive and gives null.
        if (width <= 0 || height <= 0) return null;
        float scale = 1f;
        // scale starts at 1, so images already within the limits are never enlarged; a limit of 0
        // skips that side.
        if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / width);
        if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / height);
        opts.inJustDecodeBounds = false;
        // The loop doubles inSampleSize while the next power of two still would not shrink the
        // image below the target. For a 4000×3000 image with limits of 1000×1000, scale is 0.25,
        // the loop stops at 4, and the decode comes out at about 1000×750.
        opts.inSampleSize = 1;
        while (scale * opts.inSampleSize * 2 <= 1f) opts.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        // When no shrinking is needed, the sampled decode is already the result, and a null from
        // decodeFile is passed through.
        if (bmp == null || scale >= 1f) return bmp;
        // The exact size is computed from the original dimensions, not the sampled ones:
        // round(4000·0.25) = 1000 by 750 in the example above. Math.max keeps very thin images at
        // least 1 pixel wide.
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bmp, w, h, true);
    }

    /**
     * 保存到cacheDir/md5，返回图像描述"文件名,,md5,长度"；jpeg为false时存为PNG
     */
    public static String saveBitmap(Context context, Bitmap bmp, String fileName, boolean jpeg) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument; JPEG uses quality 90.
        bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, bos);
        byte[] data = bos.toByteArray();
        // The MD5 of the compressed bytes becomes the file name, so identical output shares one
        // cache file.
        String md5 = getMD5(data, data.length);
        try {
            FileOutputStream out = new FileOutputStream(new File(cacheDir(context), md5));
            out.write(data);
            out.close();
        } catch (Exception e) {
            // A write failure returns null instead of a description.
            return null;
        }
        // The empty second field is the address slot: SailingImage.parse reads this text as
        // originFileName, an empty url, md5 and size.
        return String.format("%s,,%s,%d", fileName, md5, data.length);
    }

    static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff maps negative bytes to 0–255, so each byte gives exactly two lowercase
        // hex digits.
        for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String getFileMD5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            // The file is hashed in 8 KiB chunks, so a large file is never held in memory at once.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            return hex(md.digest());
        } catch (Exception e) {
            // Any failure, such as a missing file, yields an empty string instead of an exception.
            return "";
        }
    }

    public static String getMD5(byte[] buf, int count) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Only the first count bytes are hashed, so the buffer may be longer than its content.
            md.update(buf, 0, count);
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Characters that encodeURI leaves unchanged, in addition to letters and digits.
     */
    static final String URI_KEEP = ";,/?:@&=+$-_.!~*'()#";

    /**
     * 与JavaScript的encodeURI相同
     */
    public static String EncodeURI(String s) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URI_KEEP.indexOf(c) >= 0) {
                sb.append(c);
                continue;
            }
            // A high surrogate is encoded together with the character after it, so a character
            // outside the BMP becomes its 4-byte UTF-8 form. A high surrogate at the very end is
            // encoded on its own.
            int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
            // Each UTF-8 byte becomes %XX in uppercase hex: a space gives %20, and a two-byte
            // character gives two such groups.
            for (byte b : s.substring(i, end).getBytes("UTF-8"))
                sb.append(String.format("%%%02X", b & 0xff));
            // After this assignment, the loop's i++ moves just past the code units that were
            // consumed.
            i = end - 1;
        }
        return sb.toString();
    }

    /**
     * Characters that escape leaves unchanged, in addition to letters and digits.
     */
    static final String ESCAPE_KEEP = "@*_+-./";

    /**
     * 与JavaScript的escape相同：%XX和%uXXXX
     */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Works on one UTF-16 unit at a time: units below 256 become %XX and all others
            // %uXXXX. For example, é gives %E9, and a surrogate pair gives two %u groups.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ESCAPE_KEEP.indexOf(c) >= 0)
                sb.append(c);
            else if (c < 256)
                sb.append(String.format("%%%02X", (int) c));
            else
                sb.append(String.format("%%u%04X", (int) c));
        }
        return sb.toString();
    }

    /**
     * 与JavaScript的unescape相同：不合规的%序列原样保留
     */
    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // %uXXXX is tried first. The bound check ensures all four digits exist before
                // isHex reads them, and i += 5 skips the whole sequence.
                if (i + 5 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                }
                // Then %XX is tried. A % without two hex digits after it, such as a trailing %4 or
                // %zz, falls through and is kept as a literal.
                if (i + 2 < s.length() && isHex(s, i + 1, 2)) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static boolean isHex(String s, int start, int count) {
        // Character.digit accepts both upper and lower case; the caller must keep start + count
        // within the string.
        for (int i = start; i < start + count; i++)
            if (Character.digit(s.charAt(i), 16) < 0) return false;
        return true;
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service and a missing active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // For a BitmapDrawable, its own bitmap is returned directly instead of drawing a new one.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without an intrinsic size report -1, and clamping to 1 keeps createBitmap from
        // getting an invalid size.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // setBounds decides where draw paints, so the drawable fills the whole new bitmap.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bmp;
    }
}
