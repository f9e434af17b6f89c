/*
 * Grid adapter over a list of PhotoUpImageItem. Position 0 is a fixed "拍照" cell, and each later
 * position shows a square thumbnail of images[position - 1]. setImageList replaces the list and
 * refreshes the grid, and every cell is cellWidth pixels square.
 */
package com.torlefen.neighbours.pickphoto;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.ui.PhotoUpImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片网格：第0格是拍照，第i格是第i-1张照片的缩略图
 */
public class SelectPhotoAdapter extends BaseAdapter {
    final Context context;
    final int cellWidth;
    List<PhotoUpImageItem> images = new ArrayList<>();

    public SelectPhotoAdapter(Context context, int cellWidth) {
        this.context = context;
        this.cellWidth = cellWidth;
    }

    public void setImageList(List<PhotoUpImageItem> list) {
        images = list == null ? new ArrayList<PhotoUpImageItem>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra cell is the camera entry, so an empty list still shows one cell.
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The camera cell has no item, so this returns null for it.
        return position == 0 ? null : images.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The camera cell is built new each time instead of being reused.
            TextView camera = new TextView(context);
            camera.setText("拍照");
            camera.setGravity(Gravity.CENTER);
            camera.setBackgroundColor(Color.DKGRAY);
            camera.setTextColor(Color.WHITE);
            camera.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));
            return camera;
        }
        // Only an ImageView is reused, so a recycled camera TextView never becomes a photo cell.
        ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        iv.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail is decoded on the UI thread each time the cell is bound, with its longer
        // edge at most cellWidth; CENTER_CROP then fills the square.
        iv.setImageBitmap(Convert.BitMapFromFilePath(context, images.get(position - 1).getImagePath(), cellWidth));
        return iv;
    }
}
