/*
 * Runs an app update as three calls made in order. checkUpdateNew reads the server reply, compares
 * its version code with the installed one and stores the download URL. downloadPackage fetches the
 * package to a fixed file through DownloadFile, which reports back through the three download
 * methods. update then hands that file to the system installer. Progress reaches UpdateCallback by
 * being posted to the main thread, while the finished result is passed on directly from the thread
 * DownloadFile reports on.
 */
package com.torlefen.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.net.DownloadFile;

import java.io.File;

/**
 * 检查、下载并安装新版本。CheckVersion的回复：
 * {"版本号":版本代码,"版本名称":"1.1","下载地址":"安装包的地址","强制更新":"true|false","更新说明":"..."}
 */
public class UpdateManager implements DownloadFile.Callback {
    public interface UpdateCallback {
        void downloadProgressChanged(int progress);
        void downloadCompleted(Boolean success, CharSequence errorMsg);
        void downloadCanceled();
        void checkUpdateCompleted(Boolean hasUpdate, Boolean isForce, CharSequence info);
    }

    final Context _context;
    final String _appName;
    final UpdateCallback _callback;
    final Handler _handler = new Handler(Looper.getMainLooper());
    String _downloadUrl;
    File _apkFile;
    /**
     * downloadFileError sets this and downloadFileFinished reads it; downloadPackage clears it so
     * an earlier failure cannot mark a new download.
     */
    String _error;

    public UpdateManager(Context context, String appName, UpdateCallback callback) {
        _context = context;
        _appName = appName;
        _callback = callback;
    }

    int currentVersion() {
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            // Without package info the installed version counts as 0, so any positive version in
            // the reply is newer.
            return 0;
        }
    }

    /**
     * 有新版本时返回true并调用checkUpdateCompleted，否则返回false
     */
    public boolean checkUpdateNew(String reply) {
        SJson json = SJson.parseFrom(reply);
        if (json == null) return false;
        int latest = DataTypeConv.ToInt(json.getValue("版本号"), 0);
        _downloadUrl = json.getValue("下载地址");
        // With installed code 12, a reply of 13 plus a URL is an update; a reply of 12 or lower,
        // or no URL, gives false with no callback.
        if (latest <= currentVersion() || _downloadUrl.length() == 0) return false;
        boolean force = DataTypeConv.ToBoolean(json.getValue("强制更新"));
        _callback.checkUpdateCompleted(true, force, json.getValue("版本名称") + "\n" + json.getValue("更新说明"));
        return true;
    }

    public void downloadPackage() {
        File dir = new File(DownloadFile.defaultPath(_context, null));
        _apkFile = new File(dir, _appName + ".apk");
        // Deleting the old file first means downloadFileFinished can treat a file that exists as
        // this download's result.
        _apkFile.delete();
        _error = null;
        new DownloadFile(dir.getPath()).download(this, _downloadUrl, _apkFile.getName());
    }

    /** 请系统安装下载的安装包 */
    public void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", _apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else uri = Uri.fromFile(_apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    @Override
    public void downloadFileProgress(final int size, final int value) {
        // Multiplying as long avoids int overflow above about 21 MB: 500,000 of 2,000,000 bytes
        // gives 25, and an unknown size of 0 reports 0.
        final int percent = size > 0 ? (int) (value * 100L / size) : 0;
        _handler.post(() -> _callback.downloadProgressChanged(percent));
    }

    @Override
    public void downloadFileError(String err) {
        _error = err;
    }

    @Override
    public void downloadFileFinished(boolean cancel) {
        // Success needs no cancel, no recorded error and the file on disk. With no error but a
        // cancel or a missing file, the download is reported as cancelled. Any recorded error is
        // reported as a failure with its message.
        if (!cancel && _error == null && _apkFile.exists()) _callback.downloadCompleted(true, "");
        else if (_error == null) _callback.downloadCanceled();
        else _callback.downloadCompleted(false, _error);
    }
}
