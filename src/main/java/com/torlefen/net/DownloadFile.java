/*
 * Downloads one URL into a file under a fixed local directory on an AsyncTask worker, and reports
 * progress, errors and completion to a Callback on the UI thread. download encodes the URL, stores
 * it and starts the task. doInBackground takes the file name either from the caller or from the
 * Content-Disposition header, rejects names that resolve outside the directory or that name an
 * existing file, and then streams the body while _bRun stays true. stop only clears _bRun, and
 * onPostExecute reports whether the download was stopped. Since an AsyncTask executes once, each
 * instance serves a single download.
 */
package com.torlefen.net;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.base.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile extends AsyncTask<Object,Object,Object> {
    public interface Callback
    {
        /**
         * The size is the server's Content-Length, which is -1 when the server does not send it;
         * the value is the number of bytes written so far.
         */
        void downloadFileProgress(int size, int value);
        void downloadFileError(String err);
        /**
         * This runs after every task, including one that failed, so an error report is followed by
         * this call.
         */
        void downloadFileFinished(boolean cancel);
    }
    String _localDir;
    String _downloadUrl = null;
    String _saveFileName = null;
    Callback _callback = null;
    /**
     * download sets this flag, and stop or onPostExecute clears it; the worker checks it before
     * each read.
     */
    boolean  _bRun = false;
    Context _context = null;

    public DownloadFile(String localDir)
    {
        _localDir = localDir;
    }

    public boolean download(Callback callback, String url, String saveFileName)
    {
        try {
            // When encoding fails, the error is reported synchronously and no task is started.
            url = Convert.EncodeURI(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (callback != null)
                callback.downloadFileError("不正确的url:" + url);
            return false;
        }
        _downloadUrl = url;
        _callback = callback;
        _saveFileName = saveFileName;
        _bRun = true;
        // An AsyncTask can execute only once, so calling download again on the same instance
        // throws IllegalStateException.
        execute();
        return true;
    }


    public boolean stop()
    {
        // This returns false when nothing is running; otherwise it only clears the flag, and the
        // worker stops before its next read.
        if (!_bRun)
            return  false;
        _bRun = false;
        return true;
    }

    public boolean isRun()
    {
        return _bRun;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        try
        {
            URL url = new URL(_downloadUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setInstanceFollowRedirects(true);
            con.connect();
            if (_saveFileName == null)
            {
                String s = con.getHeaderField("Content-Disposition");//attachment;filename=Install.msi"
                if (s != null && s.length() > 0)
                {
                    int index = s.indexOf("filename=");
                    if (index >= 0)
                    {
                        // For example, attachment;filename="Install.msi";size=5 is cut after
                        // filename=, split at ";" and unquoted, which gives Install.msi.
                        s = s.substring(index + 9).split(";")[0].replace("\"", "").trim();
                        _saveFileName = s;
                    }
                }
            }
            if (_saveFileName == null)
            {
                if (_callback != null)
                    publishProgress("下载的文件未获取文件名称");
                return false;
            }

            int size = con.getContentLength();
            int pos = 0;

            File file = new File(_localDir, _saveFileName);
            // Canonical paths turn a name such as ../x into its real location, so the file is
            // refused if it lands outside _localDir.
            if (!isInsideLocalDir(file))
            {
                if (_callback != null)
                    publishProgress("不正确的文件名称:" + _saveFileName);
                return false;
            }
            // An existing file is never overwritten; it is reported as an error instead.
            if (file.exists())
            {
                if (_callback != null)
                    publishProgress("文件已经存在了");
                return false;
            }
            InputStream is = con.getInputStream();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[2048];
            int n = -1;
            boolean done = false;
            try {
                // Because the flag is checked before each read, stop takes effect after the
                // current chunk.
                while (_bRun && (n = is.read(temp)) > 0)
                {
                    fos.write(temp, 0, n);
                    pos += n;
                    if (_callback != null)
                        publishProgress(size, pos);
                }
                // done is set only when the loop ends without an exception, and a stop also ends
                // the loop normally, so the !_bRun test is what removes a stopped file.
                done = true;
            } finally {
                fos.close();
                is.close();
                con.disconnect();

                // a stopped or failed download leaves no partial file behind
                if (!_bRun || !done)
                {
                    file.delete();
                }
            }
            // The result is true even when the download was stopped; the cancel flag in
            // onPostExecute tells the two cases apart.
            return true;
        }
        catch (Exception e)
        {
            String s = e.getMessage();
            if (_callback != null)
                publishProgress("下载错误:" + s);
            return false;
        }
    }

    private boolean isInsideLocalDir(File file) throws IOException
    {
        // Resolving "." canonicalises the base directory, and the separator added after it stops a
        // sibling such as dl2 from matching the prefix dl.
        String base = new File(_localDir, ".").getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /** Progress (size, pos) and errors (their text) reach the callback on the UI thread. */
    @Override
    protected void onProgressUpdate(Object... values) {
        // One value is error text and two are size and position; both are published only when
        // _callback is non-null, so it is not checked again here.
        if (values.length == 1)
            _callback.downloadFileError((String) values[0]);
        else
            _callback.downloadFileProgress((Integer) values[0], (Integer) values[1]);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (_callback != null)
            _callback.downloadFileFinished(!_bRun);
        _bRun = false;
    }

    public static String defaultPath(Context context, String image)
    {
        // The result is the app-specific external Download directory, created if it does not yet
        // exist.
        File files = context.getExternalFilesDir("Download");
        files.mkdirs();
        return files.getAbsolutePath();
    }
}
