/*
 * Uploads a file to an HTTP endpoint in resumable chunks, either as an AsyncTask or directly on
 * the caller's thread. Each entry method fills shared fields (URL, MD5, path, length, callback)
 * that doInBackground then reads. When big-file handling is on, files over 204800 bytes are not
 * sent; they are recorded in a local SQLite upload table keyed by MD5. The transfer first asks the
 * server for the offset it already holds, then POSTs the rest in 1 MiB segments tagged with their
 * start offset, then sends a COMPLETE request whose ok reply decides success. _bRun marks a
 * running upload and lets stop() end the segment loop early.
 */
package com.torlefen.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadFile extends AsyncTask<Object,Object,Object> {
    /**
     * Progress gives the file length and the bytes confirmed so far, or the current offset after a
     * failed segment. The finished string always has the form name,,md5,length. Errors carry the
     * exception message after a fixed prefix.
     */
    public interface Callback{
        void uploadFileProgress(int total, int pos);
        void uploadFileFinished(boolean bSuccess,String processResult);
        void uploadFileError(String information);
    }

    String _uploadUrl=null;
    String _md5;
    String _filename=null;
    String _realFile=null;
    /**
     * Set only by upload and uploadMD5, and reported by onPostExecute; SynchronousUpload leaves
     * the previous value in place.
     */
    long _length=0;
    Callback _callback=null;
    Context _context;
    /**
     * doInBackground checks this before each segment, stop() clears it, and onPostExecute clears
     * it when the task ends.
     */
    boolean _bRun=false;
    final Object waitObject = new Object();
    /**
     * Either empty or ending in '/', so uploadMD5 can append an MD5 directly to form a path.
     */
    String _localDir;
    boolean _isBigFileNeed;
    public UploadFile(Context context,String localDir,boolean isBigFileNeed){
        _context=context;
        if(localDir==null  || localDir.isEmpty()){
            _localDir="";
        }else{
            // Adds a trailing slash only when missing, e.g. "/data/files" becomes "/data/files/"
            // while "/data/files/" is kept as is.
            _localDir = localDir.charAt(localDir.length()-1)=='/'?localDir:localDir+"/";
        }
        _isBigFileNeed=isBigFileNeed;
    }

    
    /**
     * Runs on the calling thread and returns the server's verdict, or false if the file does not
     * exist. A queued big file returns true as soon as its row is written. No callback is set, so
     * progress and errors are not reported. Android rejects network I/O on the main thread, so
     * callers need a worker thread.
     */
    public boolean SynchronousUpload(String uploadUrl,String filename){
        File file = new File(filename);
        if(!file.exists()){
            return false;
        }
        _uploadUrl = uploadUrl;
        _md5 = Convert.getFileMD5(file);
        _filename=filename;
        _callback=null;
        _realFile=null;
        // Above 204800 bytes, with big-file handling on, the file is only queued. The md5 primary
        // key with insert or replace keeps one row per content.
        if(_isBigFileNeed && file.length()>204800L){
            // try-with-resources closes the database after the insert.
            try(SQLiteDatabase db = database(_context, "SailingOA"))
            {
                String sql = "insert or replace into upload(md5,fileName,url) values(?,?,?)";
                db.execSQL(sql, new Object[]{_md5,_filename,uploadUrl});
            }
            return true;
        }
        // Must be set before the transfer, because the segment loop runs only while it is true.
        _bRun = true;
        return (Boolean) doInBackground();
    }

    /**
     * Returns true at once, or false if the file is missing; results then arrive through cb. A
     * queued big file gets uploadFileFinished(true, ...) synchronously, before this method
     * returns. An AsyncTask can be executed only once, so each upload through execute needs a new
     * instance.
     */
    public boolean upload(Callback cb,String uploadUrl,String filename){
        File file = new File(filename);
        if(!file.exists()){
            return false;
        }
        // Cleared so that onPostExecute reports this file's own name rather than a name left over
        // from uploadMD5.
        _realFile = null;
        _uploadUrl = uploadUrl;
        _md5 = Convert.getFileMD5(file);
        _filename=filename;
        _length = file.length();
        _callback=cb;
        if(_isBigFileNeed && file.length()>204800L){
            SQLiteDatabase db = database(_context, "SailingOA");
            String sql = "insert or replace into upload(md5,fileName,url) values(?,?,?)";

            db.execSQL(sql, new Object[]{_md5,_filename,_uploadUrl});
            // For example, a 300000-byte "/sdcard/a.jpg" reports "/sdcard/a.jpg,,<md5>,300000",
            // with the empty middle field written out explicitly.
            _callback.uploadFileFinished(true,String.format("%s,%s,%s,%d",_filename,"",_md5,_length));
        }else{
            _bRun = true;
            execute();
        }
        return true;
    }
    /**
     * Uploads a file stored in the local directory under its MD5 as its name. md5 must have
     * exactly 32 characters or false is returned. realFile is the name reported back in place of
     * the path.
     */
    public boolean uploadMD5(Callback cb,String uploadUrl,String md5,String realFile){
        if(md5.length()!=32)
            return false;
        // For example, localDir "/files/" yields "/files/" followed by the 32-character MD5.
        _filename=_localDir+md5;
        File file = new File(_filename);
        if(!file.exists()){
            return false;
        }
        _realFile=realFile;
        _length = file.length();
        _uploadUrl = uploadUrl;
        _md5 = md5;
        _callback=cb;
        if(_isBigFileNeed && file.length()>204800L){
            SQLiteDatabase db = database(_context, "SailingOA");
            String sql = "insert or replace into upload(md5,fileName,url) values(?,?,?)";

            db.execSQL(sql, new Object[]{_md5,_filename,_uploadUrl});
            _callback.uploadFileFinished(true,String.format("%s,%s,%s,%d",_realFile,"",_md5,_length));
        }else{
            _bRun = true;
            execute();
        }
        return true;
    }
    /**
     * Returns true only if an upload was marked running. Clearing the flag stops the loop before
     * its next segment; it does not interrupt a segment already being sent.
     */
    public  boolean stop(){
        boolean bSuccess=false;
        if(_bRun){
            _bRun=false;
            bSuccess=true;
           }

        return bSuccess;
    }
    /**
     * Builds the same name,,md5,length string as the callbacks, but with the full path and the
     * file's current size, or null if the file is gone.
     */
    public String netFile(){
       File file = new File(_filename);
       if(file.exists()){
           return String.format("%s,,%s,%d",_filename,_md5,file.length());
       }
       return null;
    }

    public boolean isRun(){
        return _bRun;
    }

    /**
     * Opens or creates <dbName>.db under the app's external Documents directory. It then makes
     * sure the upload table exists, with md5 as its primary key.
     */
    public static SQLiteDatabase database(Context context,String dbName){
        File fl = context.getExternalFilesDir("Documents");
        fl.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(String.format("%s/%s.db",fl.getAbsolutePath(),dbName),null);
        if(db != null){
            String sql ="create table if not exists upload(" +
                    "md5 text primary key," +
                    "fileName text," +
                    "url text)";
            db.execSQL(sql);
        }
        return db;
    }
    /**
     * Creates the app's external Download directory if needed and returns its absolute path.
     */
    public static String defaultPath(Context context,String dbName){
        File fl = context.getExternalFilesDir("Download");
        fl.mkdirs();
        return fl.getAbsolutePath();
    }
    /**
     * Returns Boolean.TRUE only when the final COMPLETE request is answered with exactly "ok". Any
     * exception returns false and reports through uploadFileError when a callback is set.
     */
    @Override
    protected Object doInBackground(Object... objects) {
        Boolean bRet=false;
        int serverPos=0;
        try {
            String strTemp="";

            // The status GET request asks the server for the offset it has stored for this MD5. Up
            // to 100 bytes of the reply are parsed as an integer, e.g. "0" for a new file.
            URL targetUrl = new URL(_uploadUrl);
            HttpURLConnection hConnect = (HttpURLConnection) targetUrl.openConnection();
            hConnect.setDoInput(true);
            hConnect.setDoOutput(false);
            hConnect.setUseCaches(false);
            hConnect.setRequestMethod("GET");
            hConnect.setRequestProperty("MD5", _md5);
            hConnect.setRequestProperty("status", "GET");
            hConnect.setRequestProperty("User-Agent", "SailingUpload");
            // ask the server how much of the file it already has
            InputStream inStream = hConnect.getInputStream();
            byte[] buffer = new byte[100];
            int size = inStream.read(buffer);
            strTemp = new String(buffer, 0, size);
            serverPos = DataTypeConv.ToInt(strTemp);
            inStream.close();
            hConnect.disconnect();

            File file = new File(_filename);
            FileInputStream fs = new FileInputStream(file);

            int length = (int)file.length();
            int trans=0;
            int segmentSize=1024*1024;
            // Number of 1 MiB segments left, rounded up. For example, length 2500000 with
            // serverPos 0 gives 2499999/1048576+1 = 3.
            int segment = (length-serverPos-1)/segmentSize+1;

            if(length>serverPos) {
                int transCount = 0;
                int preTransPos = 0;
                int preTransCount = 0;
                int transPos = serverPos;
                // Skips the bytes the server already has, so that reading resumes at serverPos.
                fs.skip(serverPos);
                while (_bRun && transCount < segment) {
                    hConnect = (HttpURLConnection) targetUrl.openConnection();
                    hConnect.setDoOutput(true);
                    hConnect.setRequestMethod("POST");
                    hConnect.setRequestProperty("MD5", _md5);
                    // The status header carries the offset at which this segment starts, so the
                    // server can place it.
                    hConnect.setRequestProperty("status", Integer.toString(transPos));
                    hConnect.setRequestProperty("Content-Type", "multipart/form-data;");
                    hConnect.setRequestProperty("User-Agent", "SailingUpload");
                    // The last segment is shorter. For example, at transPos 2097152 of a
                    // 2500000-byte file it is 402848 bytes.
                    trans = Math.min(segmentSize, length - transPos);
                    hConnect.setRequestProperty("Content-Length", Integer.toString(trans));

                    OutputStream output = hConnect.getOutputStream();

                    int rest = trans;
                    int ilen;
                    byte[] bData = new byte[trans];
                    while (rest > 0) {
                        ilen = fs.read(bData, 0, rest);
                        if (ilen == 0)
                            break;
                        output.write(bData, 0, ilen);
                        rest -= ilen;
                        output.flush();
                    }
                    inStream = hConnect.getInputStream();
                    size = inStream.read(buffer);
                    inStream.close();
                    output.close();
                    hConnect.disconnect();
                    strTemp = new String(buffer, 0, size);
                    // A reply other than ok leaves transCount and transPos unchanged, so the same
                    // segment is sent again. preTransPos counts repeated failures of one segment.
                    // It resets when a different segment fails. Because preTransCount starts at 0,
                    // the first segment gives up on its fifth failure and later segments on their
                    // sixth.
                    if (!strTemp.equals("ok")) {
                        // retry the same segment, giving up after repeated failures
                        if (preTransCount == transCount)
                            preTransPos++;
                        else
                            preTransPos = 0;
                        // A reply of 10 or more characters ends the loop at once. Otherwise the
                        // stream is rewound to transPos, because the failed segment's bytes were
                        // already read.
                        if (strTemp.length() < 10 && preTransPos < 5) {
                            fs.getChannel().position(0);
                            fs.skip(transPos);
                        } else {
                            break;
                        }
                        preTransCount = transCount;
                    } else {
                        transCount++;
                        transPos += trans;
                    }
                    // Called after every attempt, so a failed attempt reports the unchanged
                    // offset.
                    if (_callback != null) {
                        _callback.uploadFileProgress(length, transPos);
                    }
                }
                fs.close();
                // serverPos becomes the last confirmed offset, so the COMPLETE request below is
                // sent only when every byte has been acknowledged.
                serverPos = transPos;
            }

            if(serverPos>=length){
                hConnect = (HttpURLConnection) targetUrl.openConnection();
                hConnect.setRequestMethod("GET");
                hConnect.setRequestProperty("MD5",_md5);
                hConnect.setRequestProperty("status","COMPLETE");
                hConnect.setRequestProperty("User-Agent","SailingUpload");

                // response data
                inStream = hConnect.getInputStream();
                size = inStream.read(buffer);
                strTemp = new String(buffer, 0, size);
                inStream.close();
                hConnect.disconnect();
                // end response data
                bRet = strTemp.equals("ok");
            }
        }catch(Exception ex){
            bRet=false;
            String error = ex.getMessage();
            if(_callback != null){
                _callback.uploadFileError("错误:"+error);
            }
        }

        return bRet;
    }

    /**
     * Runs on the main thread after the background task. It reports realFile if set, otherwise the
     * last path segment, e.g. "/sdcard/a.jpg" becomes "a.jpg".
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(_callback != null){
            boolean bSuccess = (boolean)o;
            String fileValue = _realFile!=null?_realFile:_filename.substring(_filename.lastIndexOf('/')+1);
            String info = String.format("%s,,%s,%d",fileValue,_md5,_length);
            _callback.uploadFileFinished(bSuccess,info);
        }
        _bRun=false;

    }



}
