/*
 * Lists the images that SailingImage.ImagesLists parses out of one string, with subclasses
 * choosing a layout per image and filling it. getView reuses a recycled view only when its tag
 * matches the chosen layout ID; otherwise it inflates and tags a new view. It then hands the view
 * and the image to FillContent.
 */
package com.torlefen.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlefen.data.SailingImage;

public abstract class SailingImageAdapter extends BaseAdapter
{
    protected Context context = null;
    protected SailingImage[] content=null;

    public SailingImageAdapter(Context context, String content)
    {
        this.context=context;
        this.content= SailingImage.ImagesLists(content);
    }

    /**
     * Reparses the string and replaces the previous array without notifying the list.
     */
    public void set(Context context, String content)
    {
        this.context=context;
        this.content= SailingImage.ImagesLists(content);
    }

    @Override
    public int getCount() {
        if (content==null)
            return 0;
        return content.length;
    }

    @Override
    public Object getItem(int position) {
        if (content==null)
            return null;
        return content[position];
    }

    /**
     * Images carry no ID of their own, so the position serves as the item ID.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract int getInflateID(int position, SailingImage image);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=null;
        SailingImage image=content[position];
        int inflateID=getInflateID(position,image);
        if(convertView==null||!convertView.getTag().equals(inflateID)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(inflateID, parent, false);
            if (content!=null){
                v.setTag(inflateID);
            }
        }else{
            v=convertView;
        }
        FillContent(position, v, parent, image);
        return v;
    }

    protected abstract void FillContent(int position, View v, ViewGroup parent, SailingImage image);
}
