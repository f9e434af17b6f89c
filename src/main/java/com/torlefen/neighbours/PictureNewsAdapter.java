/*
 * Pager adapter for gallery pages: one page per SailingImage, in list order, plus a trailing page
 * supplied by the subclass. instantiateItem inflates the subclass's layout, adds it to the pager
 * at once and starts a thread that downloads the image by md5 and queues a view and bitmap pair in
 * ViewImages. The Handler, created in the constructor on the constructing thread's looper, drains
 * that queue and either calls showImage or hides pages whose download gave no bitmap. Subclasses
 * choose the layout per page, build the trailing page and decide how a bitmap is shown.
 */
package com.torlefen.neighbours;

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

abstract class PictureNewsAdapter extends PagerAdapter {
    Context context = null;
    protected String httpUrl = null;
    protected ArrayList<SailingImage> images = new ArrayList<SailingImage>();
    // Download threads add while the UI thread drains under the same lock.
    List<SetImage> ViewImages = Collections.synchronizedList(new ArrayList<SetImage>());
    Handler handler=null;

    /**
     * Pairs a page view with its downloaded bitmap; a null bmp marks a failed download.
     */
    protected class SetImage{
        public View view;
        public Bitmap bmp;
        public SetImage( View view, Bitmap bmp )
        {
            this.view = view;
            this.bmp = bmp;
        }
    }

    /**
     * Returning 0 makes the page a plain empty View.
     */
    protected abstract int getInflateID(int page, SailingImage image);

    protected abstract Object inflatComment(ViewGroup container);

    protected abstract void showImage(SetImage image);

    public PictureNewsAdapter(Context context, String httpUrl) {
        this.context = context;
        this.httpUrl = httpUrl;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // One message may drain pairs queued by several threads, so later messages can
                // find the list empty.
                synchronized (ViewImages) {
                    while (ViewImages.size() > 0) {
                        SetImage image = ViewImages.remove(0);
                        if (image!=null && image.bmp!=null)
                            showImage(image);
                        else
                            image.view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
    }

    public void ParseNetFile(String files)
    {
        // Entries are separated by ";" and any that fail to parse are skipped; "a;b" gives up to
        // two images.
        String[] netfiles = files.split(";");
        for(int i=0; i<netfiles.length; i++)
        {
            SailingImage si = new SailingImage();
            if (si.parse(netfiles[i]))
                images.add(si);
        }
    }

    public void AddUrlImage(String url)
    {
        // Unlike ParseNetFile, the image is kept whether or not parse succeeds.
        SailingImage si = new SailingImage();
        si.parse(url);
        images.add(si);
    }

    @Override
    public int getCount() {
        // The extra page is the trailing comment page.
        return images.size()+1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page object is its own view.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The index just past the last image is the trailing page.
        if (position==images.size())
        {
            return inflatComment(container);
        }
        final SailingImage image = images.get(position);
        int iRID = getInflateID(position, image);
        final View iv;
        if (iRID==0)
            iv = new View( context );
        else {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iv = mInflater.inflate(iRID, null);
        }
        iv.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        final String md5 = image.md5;
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    // The current width is used for both size arguments of the download.
                    int iWidth = iv.getWidth();
                    ViewImages.add(new SetImage(iv, Convert.BitMapFromWeb(context,
                            String.format("%ssailingdownload.axd?md5=%s", httpUrl, md5), md5, iWidth, iWidth)));
                }catch( Exception e )
                {
                    // Any failure still queues a pair, so the page gets hidden instead of staying
                    // blank.
                    ViewImages.add( new SetImage( iv, null ) );
                }
                // The message is sent after the pair is queued, so the handler always finds it.
                handler.sendEmptyMessage(0);
            }
        });
        thread.start();
        // The page shows right away; its image is filled in when the download finishes.
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup)container).removeView((View)object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View)object );
        // The parent method forwards to the View overload above, which calls removeView again;
        // removing a view that is no longer a child has no effect.
        super.destroyItem(container, position, object);
    }
}
