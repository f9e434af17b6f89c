/*
 * Adapts the elements of an SJson array to a list, with subclasses choosing a layout per element
 * and filling it. getView reuses a recycled view only when its tag equals the layout ID chosen for
 * this position; otherwise it inflates that layout and tags it. Item IDs come from the element's
 * field named by defaultColumn.
 */
package com.torlefen.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;

public abstract class SJsonAdapter extends BaseAdapter {
    protected Context context = null;
    protected SJson content=null;

    public SJsonAdapter()
    {

    }

    public SJsonAdapter(Context context,SJson content)
    {
        this.context=context;
        this.content=content;
    }

    /**
     * Stores the content either way and returns whether it is an array, the only shape getCount
     * and getView walk.
     */
    public Boolean set(Context context, SJson content)
    {
        this.context=context;
        this.content=content;
        return content.type()== SJson.JsonType.Array;
    }

    @Override
    public int getCount() {
        if (content==null)
        return 0;
        return content.ArrayLength();
    }

    @Override
    public Object getItem(int position) {
        if (content==null)
            return null;
        return content.get(position);
    }

    protected abstract String defaultColumn(int position);
    protected abstract int getInflateID(int position, SJson json);

    @Override
    public long getItemId(int position) {
        // An empty defaultColumn gives every item ID 0.
        if (content==null || defaultColumn(position)=="")
            return 0L;
        // The named field's text is converted to a long, so a field holding 7 gives item ID 7.
        return DataTypeConv.ToInt64(content.get(position).NameAt(defaultColumn(position)).toString());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=null;
        SJson json=content.get(position);
        int inflateID=getInflateID(position,json);

        if(convertView==null||!convertView.getTag().equals(inflateID)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(inflateID, parent, false);
            if (content!=null){
                v.setTag(inflateID);
            }
        }else{
            v=convertView;
        }
        FillContent(position, v, parent, json);
        return v;
    }

    protected abstract void FillContent(int position, View v, ViewGroup parent, SJson json);
}
