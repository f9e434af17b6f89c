/*
 * Shows one drawable per page as the background of a full-size view, with a list of links kept in
 * step with the drawables so both share positions. AddImage without a URL stores an empty link,
 * which never gets a click handler; clear empties both lists and notifies the pager.
 */
package com.torlefen.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager of drawables; a page with a link opens it when tapped.
 */
public class ImageAdapter extends PagerAdapter{
    Context context=null;
    ArrayList<Drawable> images=new ArrayList<Drawable>();
    ArrayList<String> urls=new ArrayList<>();

    public ImageAdapter(Context context){
        this.context=context;
    }

    public void AddImage(Drawable drawable)
    {
        images.add(drawable);
        // Keeps urls the same length as images, so urls.get(position) always finds an entry.
        urls.add("");
    }

    public void AddImage(Drawable drawable, String url)
    {
        images.add(drawable);
        urls.add(url);
    }

    public void clear()
    {
        images.clear();
        urls.clear();
        notifyDataSetChanged();
    }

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
        View v=new View(this.context);
        v.setBackground(images.get(position));
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(v);
        final String url=urls.get(position);
        // Only links longer than ten characters make the page tappable; shorter or null links
        // leave it inert.
        if (url!=null && url.length()>10) {
            v.setOnClickListener( new View .OnClickListener(){
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW starts whichever activity handles that URI.
                    Intent it=new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(url));
                    context.startActivity(it);
                }
            });
        }
        return v;
    }

    /**
     * Overload taking a plain View; the container is cast to ViewGroup before removal.
     */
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
