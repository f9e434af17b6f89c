/*
 * Independent platform helpers that share no state: opening this app's settings page, detecting
 * EMUI through a system property, showing the share dialog, saving a bitmap to the media store,
 * reading the status bar height, building a transaction tag, and PNG-encoding a bitmap.
 */
package com.torlefen.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;

/**
 * 系统设置、分享和图像保存等工具
 */
public class Tools {

    /** 打开本应用的系统设置页（用户在那里授予权限） */
    public static void setApplicationRights(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // The new-task flag lets a Context that is not an Activity start the settings page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 华为EMUI系统 */
    public static boolean isEMUI() {
        try {
            // SystemProperties is not public API, so it is reached through reflection. Any
            // failure, or an empty property value, means false.
            Object v = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.build.version.emui");
            return v != null && v.toString().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void shareToWX(Context context, String appId, String webpageUrl, String title,
                                 String description, Bitmap thumb, String type) {
        new ShareDialog(context, appId, webpageUrl, title, description, thumb, type).show();
    }

    /** 保存到用户的图片中 */
    public static void saveBitmap(Context context, Bitmap bmp, String fileName) {
        if (bmp == null) return;
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, fileName, fileName);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the system dimension resource is not found.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String buildTransaction(String type) {
        // Appends the current time in milliseconds, so a null type yields only the digits.
        return (type == null ? "" : type) + System.currentTimeMillis();
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The bitmap is recycled after compress has finished; with needRecycle true, the caller
        // must not use it afterwards.
        if (needRecycle) bmp.recycle();
        return out.toByteArray();
    }
}
