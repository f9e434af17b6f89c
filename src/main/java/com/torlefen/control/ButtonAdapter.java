/*
 * Lays a flat list of button descriptions out as ViewPager pages, each a grid of rows by columns
 * with one button per entry. instantiateItem builds each page and takes each icon from the
 * drawable resource array or from a SailingImage. When neither yields an icon, it shows the
 * array's last drawable and queues the button in _refrushButtons. A thread started per page drains
 * that queue, loads each icon, moves hits to _willShowButtons and calls showButton, whose message
 * makes the handler set the icons on its own thread. Clicks reach the subclass through
 * OnClickButton.
 */
package com.torlefen.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SailingImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ButtonAdapter extends PagerAdapter {
    Context _context=null;
    /**
     * Entries in insertion order; entry i lands on page i / (rows * columns).
     */
    ArrayList<ButtonArgu> _buttons=new ArrayList<ButtonArgu>();
    /**
     * Drawable resource IDs: a numeric Icon indexes into this array, and its last element is the
     * placeholder, so it must hold at least one ID.
     */
    int[] _btnImgs=null;

    int _pageRow=1;
    int _pageColumn=4;
    /**
     * Layout resource inflated once per button; its root must be a Button, since the result is
     * cast.
     */
    int _buttonID=0;

    /**
     * When positive, every icon gets square bounds of this many pixels; otherwise each icon uses
     * its own minimum width and height.
     */
    public int ButtonIconWidth =0;
    /**
     * Replaces the URL of any queued icon whose URL is shorter than five characters or does not
     * start with "http".
     */
    public String serverAddress="";

    Thread _thread=null;

    /**
     * Built by both constructors through createHandle, so it binds to the Looper of the
     * constructing thread; that must be the UI thread, because the handler changes button
     * drawables.
     */
    Handler _handle=null;

    // Loader threads and the UI thread share both queues, so every call takes the list's lock.
    List<RefrushButton> _refrushButtons=Collections.synchronizedList(new ArrayList<RefrushButton>());
    List<RefrushButton> _willShowButtons=Collections.synchronizedList(new ArrayList<RefrushButton>());

    /**
     * Both rows and column must be positive, since getCount divides by their product.
     */
    public ButtonAdapter(Context context, int rows, int column, int buttonID, int[] btnImgs)
    {
        _context=context;
        _pageRow=rows;
        _pageColumn=column;
        _buttonID=buttonID;
        _btnImgs=btnImgs;
        createHandle();
    }

    /**
     * Keeps the default grid of one row of four buttons.
     */
    public ButtonAdapter(Context context, int buttonID, int[] btnImgs)
    {
        _context=context;
        _buttonID=buttonID;
        _btnImgs=btnImgs;
        createHandle();
    }

    void createHandle()
    {
        // On each message, drains _willShowButtons, sizes each loaded icon the same way
        // instantiateItem does, and puts it above the button text.
        _handle=new Handler() {
            public void handleMessage(Message msg) {
                Bundle adata=msg.getData();
                if (adata!=null) {
                    for (String key:adata.keySet()) {
                        if (key=="showButton") {
                            // One message may empty the queue for several loader posts, so later
                            // messages find it empty and do nothing.
                            while (_willShowButtons.size()>0) {
                                RefrushButton rb=_willShowButtons.remove(0);
                                if (rb!=null&& rb.img!=null){
                                    if (ButtonIconWidth >0) {
                                        rb.img.setBounds(0, 0, ButtonIconWidth, ButtonIconWidth);
                                    }else {
                                        rb.img.setBounds(0, 0, rb.img.getMinimumWidth(), rb.img.getMinimumHeight());
                                    }
                                    rb.button.setCompoundDrawables(null, rb.img, null, null);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Called from loader threads; the bundle only carries the key the handler checks, and the
     * icons travel through _willShowButtons.
     */
    protected void showButton()
    {
        Message msg=new Message();
        Bundle adata=new Bundle();
        adata.putString("showButton","1");
        msg.setData(adata);

        _handle.sendMessage(msg);
    }

    public int getPageRow(){
        return _pageRow;
    }
    public void setPageRow(int value){
        _pageRow=value;
    }

    public void setPageColumn(int value){
        _pageColumn=value;
    }

    public int getPageColumn(){
        return _pageColumn;
    }

    public int getButtonNumber()
    {
        return _buttons.size();
    }
    public void AddButton(ButtonArgu argu)
    {
        _buttons.add(argu);
    }

    public void AddButton(String icon, String name, String function, int special, String argument)
    {
        ButtonArgu argu=new ButtonArgu();
        argu.Icon=icon;
        argu.Name=name;
        argu.Function=function;
        argu.Special=special;
        argu.Argument=argument;
        _buttons.add(argu);
    }

    public void clear()
    {
        _buttons.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        int aCount=_buttons.size();
        int pagebtnCount=_pageRow*_pageColumn;
        // Ceiling division: 9 buttons on a 1-by-4 grid give (9+3)/4 = 3 pages, and no buttons give
        // 0.
        return (aCount+pagebtnCount-1)/pagebtnCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    /**
     * Describes one button; Icon is either an index into the drawable array or a string for
     * SailingImage.
     */
    public static class ButtonArgu
    {
        public String Icon ="";
        public String Name ="";
        public String Function ="";
        public int Special=0;
        public String Argument ="";
    }

    public Object instantiateItem(final ViewGroup container, int position)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = new LinearLayout(_context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        // Index of the first entry on this page: page 2 of a 1-by-4 grid starts at entry 8.
        int aPos=position*_pageRow*_pageColumn;
        for(int aRow=0;aRow<_pageRow;aRow++) {
            LinearLayout tLL=new LinearLayout(_context);
            // Zero height with weight 1 shares the page height equally among the rows.
            tLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1));
            tLL.setOrientation(LinearLayout.HORIZONTAL);
            ll.addView(tLL);
            for(int aCol=0;aCol<_pageColumn;aCol++){
                if (aPos<_buttons.size()) {
                    Button aButton = (Button) inflater.inflate(_buttonID, container, false);
                    aButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    tLL.addView(aButton);
                    ButtonArgu argu=_buttons.get(aPos);
                    aButton.setText(argu.Name);

                    Drawable img=null;
                    // A non-negative number selects a resource from _btnImgs; otherwise, with -1
                    // as the fallback, the Icon string is handed to SailingImage.
                    int imgIdx= DataTypeConv.ToInt(argu.Icon,-1);
                    if (imgIdx<0){
                        img=new SailingImage(argu.Icon).getImage(_context, false);
                    }
                    else
                    {
                        img = _context.getResources().getDrawable(_btnImgs[imgIdx]);
                    }
                    if( img!=null) {
                        if (ButtonIconWidth >0) {
                            img.setBounds(0, 0, ButtonIconWidth, ButtonIconWidth);
                        }else {
                            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                        }
                            // The top compound drawable places the icon above the button text.
                            aButton.setCompoundDrawables( null, img, null, null);
                    }else {
                        // Show the last placeholder image until the real icon is loaded in the background
                        Resources s=_context.getResources();
                        int i= _btnImgs.length-1;
                        int aid=_btnImgs[i];
                            img=s.getDrawable(aid);
                        if (ButtonIconWidth >0) {
                            img.setBounds(0, 0, ButtonIconWidth, ButtonIconWidth);
                        }else {
                            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                        }
                        aButton.setCompoundDrawables(null, img, null, null);
                        // Queued with its Icon string so a loader thread can fetch the real image
                        // later.
                        RefrushButton rb=new RefrushButton(aButton, argu.Icon);
                        _refrushButtons.add(rb);
                    }
                    // The tag carries the entry, so onClick reads it back from the clicked view.
                    aButton.setTag(_buttons.get(aPos));
                    aButton.setOnClickListener( new View .OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ButtonArgu aArgu=(ButtonArgu) v.getTag();
                            OnClickButton((Button)v,aArgu.Function,aArgu.Special,aArgu.Argument);
                        }
                    });
                    aPos++;
                }
                else
                {
                    // An empty view of the same weight fills each unused cell, so buttons on a
                    // partly filled last page keep the width they have on full pages.
                    View aView=new View(_context);
                    aView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1));
                    tLL.addView(aView);
                }
            }
        }
        // Started for every page built, so several loaders may share _refrushButtons; each one
        // exits as soon as it finds the queue empty.
        _thread=new Thread( new Runnable(){

            @Override
            public void run() {
                while (true) {
                    RefrushButton rb;
                    // Several loader threads take from this queue, so the check and the take
                    // happen under the list's lock together.
                    synchronized (_refrushButtons) {
                        if (_refrushButtons.size()==0) break;
                        rb=_refrushButtons.remove(0);
                    }
                    SailingImage aImage=new SailingImage(rb.icon);
                    // An icon string without an http URL, such as a three-character one, is
                    // fetched from serverAddress instead.
                    if (aImage.url.length()<5 || !aImage.url.substring(0,4).equals("http"))
                        aImage.url=serverAddress;
                    try {
                        // A null result leaves the placeholder in place; an exception is logged
                        // and the loop moves on to the next button.
                        Drawable d=aImage.getImage(_context,true);
                        if (d!=null) {
                            rb.img=d;
                            _willShowButtons.add(rb);
                            showButton();
                        }
                    }catch (Exception e){
                        Log.e("ButtonAdapter",e.getMessage());
                    }
                }
            }
        });
        _thread.start();

        // The outer layout is both added to the container and returned as the page key, which is
        // what isViewFromObject compares.
        container.addView(ll);
        return ll;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object ) {
        container.removeView((View) object );
    }


    /**
     * Receives the clicked button and its entry's Function, Special and Argument on the UI thread.
     */
    public abstract void OnClickButton(Button button, String Function, int Special, String Argument);

    /**
     * Pairs a button with its Icon string and, once loaded, the drawable to show.
     */
    class RefrushButton{
        public Button button;
        public Drawable img;
        public String icon;
        public RefrushButton(Button button,String icon){
            this.button=button;
            this.icon=icon;
            img=null;
        }
    }

}
