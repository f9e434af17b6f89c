/*
 * Feeds the rows of an MDDataTable to a list, leaving layout choice and filling to subclasses.
 * getView asks getInflateID for each row and reuses a recycled view only when its tag holds that
 * same ID. Otherwise it inflates the layout or, for ID 0, takes the view from ownerCreateView;
 * FillContent then writes the row into it. Item IDs come from the row's old value in the column
 * that defaultColumn names.
 */
package com.torlefen.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.modifydata.MDDataRow;
import com.torlefen.data.modifydata.MDDataTable;

public abstract class MDDataTableAdapter extends BaseAdapter {
    protected Context context = null;
    protected MDDataTable content=null;

    /**
     * With this constructor, set must supply the context and table before the list asks for views.
     */
    public MDDataTableAdapter()
    {

    }

    public MDDataTableAdapter(Context context, MDDataTable content)
    {
        this.context=context;
        this.content=content;
    }

    public void set(Context context, MDDataTable content)
    {
        this.context=context;
        this.content=content;
    }

    @Override
    public int getCount() {
        if (content==null)
            return 0;
        return content.getRows().Count();
    }

    @Override
    public Object getItem(int position) {
        if (content==null)
            return null;
        return content.getRows().get(position);
    }

    /**
     * Column read by getItemId; subclasses may override it to choose another column per position.
     */
    public String defaultColumn(int position){
        return "ID";
    }

    @Override
    public long getItemId(int position) {
        if (content==null)
            return 0L;
        // The column's old value is converted to a long, so an ID column holding 42 gives item ID
        // 42.
        return DataTypeConv.ToInt64(content.getRows().get(position).getAt(defaultColumn(position)).getOldValue());
    }

    protected abstract int getInflateID(MDDataRow row);
    /**
     * Returns null by default, so a subclass whose getInflateID can return 0 must override this.
     */
    protected View ownerCreateView(ViewGroup parent, MDDataRow row)
    {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=null;
        MDDataRow row=content.getRows().get(position);
        int inflateID=getInflateID(row);
        if(convertView==null||!convertView.getTag().equals(inflateID)) {
            // An inflate ID of 0 lets the subclass build the view itself
            if (inflateID==0) {
                v = ownerCreateView(parent,row);
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(inflateID, parent, false);
            }
            v.setTag(inflateID);
        }else{
            v=convertView;
        }
        if(content!=null) {
            FillContent(position, v, parent, content.getRows().get(position));
        }
        return v;
    }

    protected abstract void FillContent(int position, View v, ViewGroup parent, MDDataRow json);
}
