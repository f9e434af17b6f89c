/*
 * Lists comments in two sections, hot and user, each led by a header row, and leaves filling
 * comment rows to a subclass through FillComment. setJson turns the two JSON arrays into counts
 * that include their header, and getItem, getItemId and getView map a flat position back to a
 * header or an array element. Views are recycled by layout type, which is kept as their tag.
 */
package com.torlefen.neighbours;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;

abstract class CommentAdapter extends BaseAdapter {
    Context context;
    SJson commentJson = null, hotJson = null;
    int hotCount = 0, commentCount = 0;
    final int[] inflateID = new int[]{R.layout.comment_label, R.layout.comment_item1, R.layout.comment_item2};

    CommentAdapter(Context current) {
        context = current;
    }

    /**
     * Counts include one header row each; e.g. 2 hot and 3 user comments give hotCount 3 and
     * commentCount 4, so positions 0 and 3 are headers, 1–2 hot items and 4–6 user items.
     */
    public void setJson(SJson json) {
        if (json == null) return;
        hotJson = json.NameAt("热点评论");
        hotCount = hotJson != null ? hotJson.ArrayLength() + 1 : 0;
        commentJson = json.NameAt("用户评论");
        commentCount = commentJson != null ? commentJson.ArrayLength() + 1 : 0;
    }

    @Override
    public int getCount() {
        return hotCount + commentCount;
    }

    @Override
    public Object getItem(int pos) {
        // The hotCount check comes first so that with no hot section (hotCount 0) position 0 is
        // the user header.
        if (pos == hotCount) return "用户评论";
        else if (pos == 0) return "热点评论";
        else if (pos < hotCount) return hotJson.get(pos - 1);
        else return commentJson.get(pos - 1 - hotCount);
    }

    @Override
    public long getItemId(int pos) {
        if (pos == hotCount) return -2;
        else if (pos == 0) return -1;
        SJson currentJson = pos < hotCount ? hotJson.get(pos - 1) : commentJson.get(pos - 1 - hotCount);
        return currentJson == null ? 0 : DataTypeConv.ToInt(currentJson.NameAt("ID"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        int type = 0;
        if (item instanceof SJson)
            if (((SJson) item).NameAt("回复内容") == null) type = 1;
            else type = 2;
        // The tag holds the layout type, so a recycled view is reused only when its layout
        // matches; type indexes inflateID (0 header, 1 comment, 2 comment with reply).
        if (convertView == null || !convertView.getTag().equals(type)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(inflateID[type], parent, false);
            convertView.setTag(type);
        }
        if (type != 0) FillComment(convertView, type, item);
        else {
            int highlight = item.equals("热点评论") ? 0xFFFE5A00 : 0xFF0079EA;
            (convertView.findViewById(R.id.start)).setBackgroundColor(highlight);
            TextView label = convertView.findViewById(R.id.label);
            label.setText(item.toString());
            label.setTextColor(highlight);
        }
        return convertView;
    }

    public abstract void FillComment(View v, int type, Object item);
}
