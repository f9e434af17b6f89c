/*
 * Pages a fixed set of caller-supplied views with titles, kept in two lists that AddView grows
 * together so one position indexes both. Each time the pager instantiates a page, the stored view
 * is added to the container and SetViewContent refreshes it. SetContent and SetAllContent run the
 * same refresh on demand.
 */
package com.torlefen.control;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class SPagerAdapter extends PagerAdapter{
    protected ArrayList<View> viewList=new ArrayList<View>();
    protected ArrayList<String> titleList=new ArrayList<String>();

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View)object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object ) {
        container.removeView((View) object );
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public CharSequence getPageTitle(int position){
        return titleList.get(position);
    }

    abstract public void SetViewContent(int pos, String title, View view);

    public void SetAllContent()
    {
        for (int i=0;i<getCount();i++){
            SetViewContent(i,titleList.get(i),viewList.get(i));
        }
    }

    public void SetContent(int pos)
    {
        if (pos>=0 && pos<getCount()){
            SetViewContent(pos,titleList.get(pos),viewList.get(pos));
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The stored view is reused rather than recreated, so it must have no parent when added
        // again; destroyItem removes it from the container.
        View v=viewList.get(position);
        container.addView(v);
        SetViewContent(position,titleList.get(position),v);
        return v;
    }

    public void clear()
    {
        // Empties both lists without notifying the pager.
        viewList.clear();
        titleList.clear();
    }

    public int AddView(String title, View view)
    {
        viewList.add(view);
        titleList.add(title);
        // Returns the new page count, for example 1 after the first view is added.
        return  titleList.size();
    }

    public View GetView(int pos)
    {
        return viewList.get(pos);
    }
}
