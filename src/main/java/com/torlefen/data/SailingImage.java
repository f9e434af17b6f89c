/*
 * Parses the image descriptions produced by Convert.saveBitmap and received from the server,
 * keeping the original name, address, md5 and byte length. ImagesLists splits a ;-separated list
 * and drops entries that do not parse. getImage builds the address with downLoadName from url and
 * caches the result under the md5 name through Convert.BitMapFromWeb.
 */
package com.torlefen.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torlefen.base.Convert;

import java.io.File;
import java.util.ArrayList;

/**
 * 图像（文件）描述"原文件名,地址,md5,长度"，多个以;分隔；没有逗号时整个文本为md5
 */
public class SailingImage {
    public String originFileName = "";
    public String url = "";
    public String md5 = "";
    public long size;

    public SailingImage() {
    }

    public SailingImage(String spec) {
        parse(spec);
    }

    public boolean parse(String spec) {
        if (spec == null || spec.trim().length() == 0) return false;
        // The -1 limit keeps empty fields, so "a.jpg,,abc,1024" gives originFileName a.jpg, an
        // empty url, md5 abc and size 1024.
        String[] parts = spec.trim().split(",", -1);
        if (parts.length == 1) {
            // A spec with no comma is a bare md5; the other fields keep whatever they held before.
            md5 = parts[0];
            return true;
        }
        originFileName = parts[0];
        url = parts[1];
        md5 = parts.length > 2 ? parts[2] : "";
        size = parts.length > 3 ? DataTypeConv.ToInt64(parts[3]) : 0;
        // A multi-field spec without an md5 is rejected, because the cache file and the download
        // are both keyed by it.
        return md5.length() > 0;
    }

    public static SailingImage ImageDetail(String spec) {
        SailingImage si = new SailingImage();
        return si.parse(spec) ? si : null;
    }

    public static SailingImage[] ImagesLists(String specs) {
        ArrayList<SailingImage> list = new ArrayList<SailingImage>();
        if (specs != null) {
            for (String spec : specs.split(";")) {
                SailingImage si = ImageDetail(spec);
                if (si != null) list.add(si);
            }
        }
        return list.toArray(new SailingImage[0]);
    }

    public String fileName() {
        // Without a slash, lastIndexOf returns -1 and the whole name is kept.
        return originFileName.substring(originFileName.lastIndexOf('/') + 1);
    }

    /** 扩展名（不含点） */
    public String ext() {
        String name = fileName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public String downLoadName(String serverUrl) {
        // serverUrl is joined as given, with no separator added.
        return serverUrl + "sailingdownload.axd?md5=" + md5 + "&ext=" + ext();
    }

    /**
     * download为false时只取缓存的文件，为true时缓存中没有就从url下载；取不到返回null
     */
    public Drawable getImage(Context context, boolean download) {
        if (md5.length() == 0) return null;
        File file = new File(Convert.cacheDir(context), md5);
        // With download true, BitMapFromWeb still uses the md5-named cache file when it exists;
        // only a missing or empty file triggers a request.
        Bitmap bmp = download ? Convert.BitMapFromWeb(context, downLoadName(url), md5, 0, 0)
                : file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bmp == null ? null : new BitmapDrawable(context.getResources(), bmp);
    }
}
