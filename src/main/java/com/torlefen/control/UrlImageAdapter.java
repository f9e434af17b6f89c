/*
 * Pages images downloaded from a server by their md5, with a subclass choosing each page's layout
 * and showing the bitmap. instantiateItem adds the page view at once, then starts a thread that
 * downloads a bitmap sized to the view's width. That thread queues the bitmap with its view in
 * ViewImages and posts an empty message. The handler drains the queue, hiding views whose download
 * failed and passing the rest to showImage.
 */
package com.torlefen.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlefen.base.Convert;
import com.torlefen.data.SailingImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class UrlImageAdapter  extends PagerAdapter {
    Context context=null;
    protected ArrayList<SailingImage> images=new ArrayList<SailingImage>();
    // Download threads add while the UI thread drains, so every call takes the list's lock.
    List<SetImage> ViewImages=Collections.synchronizedList(new ArrayList<SetImage>());
    protected String httpUrl;
    /**
     * Bound to the Looper of the thread running the constructor, which must be the UI thread
     * because the handler changes views.
     */
    Handler handler=null;
    public UrlImageAdapter(Context context,String httpUrl)
    {
        this.context=context;
        this.httpUrl=httpUrl;
        handler=new Handler() {
            public void handleMessage(Message msg) {
                while(ViewImages.size()>0){
                    SetImage p=ViewImages.remove(0);
                    if (p.bmp==null) {
                        p.view.setVisibility(View.INVISIBLE);
                    }else{
                        showImage(p);
                    }
                }
            }
        };
    }

    /**
     * A page view and its downloaded bitmap, which is null when the download threw.
     */
    protected class SetImage{
        public View view;
        public Bitmap bmp;
        public SetImage(View v,Bitmap b){
            view=v;
            bmp=b;
        }
    }

    /**
     * Entries are separated by semicolons, and only the entries SailingImage.parse accepts are
     * kept: "a;b" with b rejected adds one image.
     */
    public void ParseNetFile(String imgs){
        String[] s=imgs.split(";");
        for (int i=0;i<s.length;i++){
            SailingImage si=new SailingImage();
            if (si.parse(s[i])){
                images.add(si);
            }
        }
    }

    public void AddUrlImage(String url){
        SailingImage si=new SailingImage();
        // Unlike ParseNetFile, this adds the image even when parse fails.
        si.parse(url);
        images.add(si);
    }

    protected abstract int getInflateID(int position, SailingImage si);

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    public Object instantiateItem(ViewGroup container, int position)
    {
        SailingImage si=images.get(position);
        View v=null;
        int nID=getInflateID(position, si);
        // A layout ID of 0 gives a bare View.
        if (nID==0) {
            v=new View(context);
        }else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v=inflater.inflate(nID, null);
        }
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(v);
        final String md5=si.md5;
        final View itemView=v;
        // Download the image in the background and hand it to the UI thread via the handler
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    int iWidth=itemView.getWidth();
                    // The request appends the download path and md5 to httpUrl, and the view's
                    // width serves as both target dimensions.
                    ViewImages.add(new SetImage(itemView,
                            Convert.BitMapFromWeb(context, httpUrl+"sailingdownload.axd?md5=" + md5, md5, iWidth, iWidth)));
                } catch (Exception e) {
                    ViewImages.add(new SetImage(itemView, null));
                }
                // One message is sent per download; a message may find the queue already drained
                // by an earlier one and do nothing.
                handler.sendEmptyMessage(0);
            }
        }).start();
        return v;
    }

    protected abstract void showImage(SetImage p );

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View)object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object ) {
        container.removeView((View) object );
        super.destroyItem(container, position, object);
    }
}
