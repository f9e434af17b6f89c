/*
 * Background task that reads the device's videos and/or images from MediaStore, turns each row
 * whose file still exists into a PhotoUpImageItem, and sorts the combined list newest first.
 * Callers get an instance from getHelper, call init with a context and a type flag, optionally set
 * a callback, and then execute the task. doInBackground fills the shared imageList, and
 * onPostExecute passes that list to the callback on the main thread.
 */
package com.torlefen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SelectPhoneHelper extends AsyncTask<Object,Object,Object> {
    final String TAG=this.getClass().getSimpleName();
    Context context;

    ContentResolver cr;
    /**
     * A new list is created on each run, and it is filled on the background thread.
     */
    public List<PhotoUpImageItem> imageList=null;

    SelectPhotoHelperCallback _callback=null;

    public static SelectPhoneHelper getHelper()
    {
        return new SelectPhoneHelper();
    }

    /**
     * Bit 2 selects videos and bit 1 selects images, so the default 3 loads both, 2 loads only
     * videos and 1 loads only images.
     */
    int _flag=3;

    /**
     * Only the first call has any effect, because context is set once and later calls skip the
     * whole block, flag included.
     */
    public void init(Context act,int flag)
    {
        if(context==null)
        {
            this.context=act;
            _flag=flag;
            cr=context.getContentResolver();

            // An activity that implements the callback is wired up automatically;
            // setSelectPhotoCallback can replace it afterwards.
            if(act instanceof SelectPhotoHelperCallback)
            {
                _callback=(SelectPhotoHelperCallback)act;
            }
        }

    }

    /**
     * The callback is only read in onPostExecute, so it must be set before the task finishes.
     */
    public void setSelectPhotoCallback(SelectPhotoHelperCallback callback)
    {
        _callback=callback;
    }

    @Override
    protected Object doInBackground(Object... objects) {

        imageList=new ArrayList<>();

        if((_flag&2)==2) {
            String[] vprojection = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED};
            Cursor vCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    vprojection, null, null, MediaStore.Video.Media.DATE_MODIFIED+" desc");

            // Throws if a column is missing from the projection, which ends the background work
            // before any rows are read.
            int cid =vCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int cpath =vCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int cduname =vCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int cdate =vCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            int index=0;
            // An empty cursor makes moveToFirst false, so no video items are added and the cursor
            // is still closed.
            if(vCursor.moveToFirst())
            {
                do {
                    try {
                        String path = vCursor.getString(cpath);
                        File f=new File(path);
                        // missing files are skipped without counting toward the limit
                        if (!f.exists()) {
                            continue;
                        }

                        // Videos are built with true and their duration, while images below use
                        // false and a duration of 0.
                        PhotoUpImageItem item = new PhotoUpImageItem(true,vCursor.getString(cid), path, vCursor.getLong(cduname), vCursor.getLong(cdate));
                        imageList.add(item);
                    }  catch (Exception e) {
                        Log.d("SelectPhoneHelper",String.valueOf(e.getMessage()));
                    }
                    index++;
                }while (vCursor.moveToNext()&&index<500);
            }

            vCursor.close();
        }

        if((_flag&1)==1) {
            String[] iprojection = { MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED};
            Cursor iCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    iprojection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED+ " desc");

            int cid =iCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int cpath =iCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int cdate =iCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
            int index=0;
            if(iCursor.moveToFirst())
            {
                do {

                    try {
                        String path = iCursor.getString(cpath);
                        File f=new File(path);
                        // missing files are skipped without counting toward the limit
                        if (!f.exists()) {
                            continue;
                        }

                        PhotoUpImageItem item = new PhotoUpImageItem(false,iCursor.getString(cid), path, 0,iCursor.getLong(cdate));

                        imageList.add(item);
                    }  catch (Exception e) {
                        Log.d("SelectPhoneHelper",String.valueOf(e.getMessage()));
                    }
                    index++;
                }while (iCursor.moveToNext()&&index<500);
            }
            iCursor.close();
        }

        // Returning 1 when the first date is smaller puts larger dates first, so the separately
        // loaded videos and images merge into one newest-first list. For example, dates 5, 9 and 7
        // end up as 9, 7, 5.
        imageList.sort(new Comparator<PhotoUpImageItem>() {
            @Override
            public int compare(PhotoUpImageItem photoUpImageItem, PhotoUpImageItem other) {
               long first= photoUpImageItem.get_date();
               long second= other.get_date();
               if(first<second)
                   return 1;
               else if(first==second)
                   return 0;
               return -1;
            }
        });

        // The result is passed to onPostExecute, which casts it back to a list.
        return imageList;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Runs on the main thread; with no callback set, the list can only be read through
        // imageList.
        if(_callback!=null)
          _callback.SelectPhotoSuccessed((List<PhotoUpImageItem>)o);
    }
}
