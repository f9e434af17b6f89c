/*
 * Base activity for pages, whose onCreate builds a Handler on the main thread, gets the device id,
 * and runs the subclass hooks loadConfig and onInit before wiring the title, back and done views.
 * Subclasses choose those views by setting titleID, backID and doneID. Worker threads report back
 * through SendMessage, which puts one key into a Bundle, and the handler passes each key and value
 * to InvokeResult so that UI work runs on the main thread. Ad pages, images loaded in the
 * background and push messages all take that route. Settings are kept as strings in the "Setting"
 * shared preferences, and ints go through DataTypeConv.
 */
package com.torlefen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.base.Convert;
import com.torlefen.control.ImageAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;
import com.torlefen.push.SailingToastReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public abstract class BasePageActivity extends AppCompatActivity implements SailingToastReceiver.MessageInterface {

    protected abstract void onInit(Bundle savedInstanceState);
    protected abstract void loadConfig();
    protected abstract boolean OnMessage(String message);
    public  String deviceUniqueId = "";

    /**
     * Subclasses set these view ids in loadConfig or onInit, where zero means none, and onCreate
     * resets an id to zero when its view is not found.
     */
    protected int titleID = 0;
    protected int backID = 0;
    protected int doneID = 0;
    ImageButton backButton = null;
    Button doneButton = null;
    Handler _handler = null;

    /**
     * Images loaded on worker threads wait here until ShowImage applies them, and every access
     * synchronizes on this list.
     */
    protected ArrayList<SetImage> _ViewImages = new ArrayList<>();
    protected ArrayList<ADPage> _AdPages = new ArrayList<>();
    /**
     * One ad page holds its image and link, and the fallback pages built from bundled images have
     * an empty link.
     */
    protected static class  ADPage
    {
        public Drawable draw;
        public String href;
        public ADPage(Drawable draw, String href)
        {
            this.draw = draw;
            this.href = href;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created on the main thread before anything else, so it is bound to that
        // thread's looper and already exists when onInit or a worker calls SendMessage.
        _handler = new Handler() {

            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if (b == null) return;
                Iterator<String> iter = b.keySet().iterator();
                while(iter.hasNext())
                {
                    String key = iter.next();
                    InvokeResult(key, b.get(key));
                }

            }
        };

        super.onCreate(savedInstanceState);
        // The id is set before loadConfig and onInit so that both hooks can use it.
        deviceUniqueId = Convert.getUUID(this);

        loadConfig();
        onInit(savedInstanceState);

        // A null "title" extra keeps the activity's current title.
        showTitle(getIntent().getStringExtra("title"));
        if (backID > 0) {
            backButton = (ImageButton)findViewById(backID);
            if (backButton != null)
            {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(v-> goBack());
            }
            else
                backID = 0;
        }
        if (doneID > 0) {
            doneButton = (Button)findViewById(doneID);
            if (doneButton != null)
            {
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setOnClickListener(v->done());
            }
            else
                doneID = 0;
        }
    }


    /**
     * This does nothing unless titleID is set; a non-null title replaces the activity title, and
     * the view then shows getTitle() either way.
     */
    protected void showTitle(String title)
    {
        if (titleID > 0) {
            TextView titleView  = (TextView)findViewById(titleID);
            if (titleView != null)
            {
                if (title != null)
                {
                    setTitle(title);
                }
                titleView.setText(getTitle());
            }
            else
                titleID = 0;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected String adPageSvrAddress()
    {
        return "";
    }

    /**
     * A worker thread turns each entry of the adConf array into an ADPage and then posts
     * "ShowADPage" with viewID, so the pager is built on the main thread.
     */
    protected void SetAdPage(final int viewID, final SJson adConf, final int[] adImageIDs)
    {
        // The list is cleared on the calling thread, before the worker starts filling it.
        _AdPages.clear();
        try {
            Thread T = new Thread(() -> {
                Resources res = getResources();

                for(int i = 0; i < adConf.ArrayLength(); i++)
                {
                    SJson page = adConf.get(i);
                    String strImage = page.NameAt("广告图像").toString();
                    SailingImage imgPages = new SailingImage(strImage);
                    String strHerf = page.NameAt("图像链接").toString();
                    // a numeric md5 selects a bundled image, otherwise it is downloaded
                    int ii = DataTypeConv.ToInt(imgPages.md5, -1);
                    Drawable draw = null;
                    if (ii < 0) {
                        Bitmap bmp = Convert.BitMapFromWeb(this, adPageSvrAddress() + "sailingdownload.axd?md5="+imgPages.md5+"&ext="+imgPages.ext(), imgPages.md5, 0,0);
                        if (bmp != null)
                        {
                            draw = new BitmapDrawable(res, bmp);
                        }
                    } else if (ii < adImageIDs.length) {
                        draw = res.getDrawable(adImageIDs[ii]);
                    }
                    if (draw != null)
                        _AdPages.add(new ADPage(draw, strHerf));
                }
                // When no entry produced an image, every bundled id becomes a page with an empty
                // link.
                if (_AdPages.size() == 0) {
                    for (int id : adImageIDs) {
                        Drawable drawable = res.getDrawable(id);
                        _AdPages.add(new ADPage(drawable, ""));
                    }
                }
                SendMessage("ShowADPage", viewID);
            });
            T.start();
        } catch (Exception e) {
        }
    }


    /**
     * This dispatches one handler key on the main thread and returns false only for an unknown
     * key; for "_MessageReach" it returns what the subclass's OnMessage returns. For "ShowADPage"
     * and "turnPage" the value must be an Integer view id.
     */
    protected boolean InvokeResult(String functionName, Object result)
    {
        if (functionName.equals("ShowImage"))
        {
            ShowImage(this);
        }
        else if (functionName.equals("ShowADPage"))
        {
            ViewPager viewPager = (ViewPager)findViewById((Integer)result);
            if (viewPager != null)
            {
                ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The pager takes the screen width and the height of its tallest scaled image, so
                // a 1080 px screen and a 720x360 image give a height of 1080*360/720 = 540.
                params.width = dm.widthPixels;
                params.height = 0;
                ImageAdapter imageAdapter = new ImageAdapter(this);
                for(int ii=0; ii<_AdPages.size(); ii++)
                {
                    ADPage page = _AdPages.get(ii);
                    int width = page.draw.getMinimumWidth();
                    // Zero-width images are skipped, which also avoids dividing by zero.
                    if (width == 0) continue;
                    int height =  params.width * page.draw.getMinimumHeight() / width;
                    if (height > params.height)
                        params.height = height;
                    imageAdapter.AddImage(page.draw, page.href);
                }
                // The layout and adapter are set only when at least one image was added.
                if (imageAdapter.getCount() > 0)
                {
                    viewPager.setLayoutParams(params);
                    viewPager.setAdapter(imageAdapter);
                }
            }
        }
        else if (functionName.equals("turnPage"))
        {
            ViewPager viewPager = (ViewPager)findViewById((Integer)result);
            if (viewPager != null && viewPager.getAdapter() != null)
            {
                int count = viewPager.getAdapter().getCount();
                int index = viewPager.getCurrentItem() + 1;
                // This advances one page and wraps around, so with 3 pages the step from index 2
                // gives 3, which equals the count and becomes 0.
                if (index == count) index = 0;
                viewPager.setCurrentItem(index, true);
            }
        }
        else if (functionName.equals("_MessageReach"))
        {
            return OnMessage(result.toString());
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The target size is worked out on the calling thread: a negative width or height takes the
     * layout value, and a height of 0 scales the layout height by the new width. For example, a
     * 200x100 layout with width 300 gives a height of 100*300/200 = 150. A worker then loads the
     * image, queues it and posts "ShowImage", and nothing is queued when loading throws or returns
     * null.
     */
    public void AddRefushImage(final View view, SailingImage simage, int fit, int width, int height)
    {
        final int fwidth;
        final int fheight;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (width < 0)
            fwidth = layoutParams.width;
        else
            fwidth = width;

        if (height < 0)
            fheight = layoutParams.height;
        else if (fwidth > 0 && height == 0 && layoutParams.width > 0)
        {
            fheight = layoutParams.height * fwidth/layoutParams.width;
        }
        else
        {
            fheight = height;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Drawable draw = null;
                try {
                    draw = simage.getImage(BasePageActivity.this, true);
                } catch (Exception ex) {
                }
                if (draw != null) {
                    SetImage setImage = new SetImage(view, draw, fit, fwidth, fheight);
                    // A known positive height turns off fitting, so ShowImage keeps the view's
                    // size.
                    if (fheight > 0)
                        setImage.fit = 0;
                    synchronized (_ViewImages) { _ViewImages.add(setImage); }
                    SendMessage("ShowImage", 1);
                }
            }
        };
        Thread T = new Thread(runnable);
        T.start();
    }
    /**
     * This drains the whole queue under its lock on the main thread and sets each drawable as its
     * view's background. Fitting happens only once the view has a width: fit 1 keeps the given or
     * current width and derives the height from the image's aspect, so a width of 400 and a
     * 200x100 image give a height of 200, and any other positive fit keeps the height and derives
     * the width.
     */
    public void ShowImage(Context context) {
        synchronized (_ViewImages) {
            while (_ViewImages.size() > 0) {
                SetImage setImage = _ViewImages.remove(0);
                if (setImage == null) continue;
                if (setImage.draw == null) {
                    setImage.view.setVisibility(View.INVISIBLE);
                    continue;
                }
                if (setImage.fit > 0 && setImage.view.getWidth() > 0) {
                    int width = setImage.draw.getMinimumWidth();
                    int height = setImage.draw.getMinimumHeight();
                    ViewGroup.LayoutParams layoutParams = setImage.view.getLayoutParams();
                    if (setImage.fit == 1)
                    {
                        layoutParams.width = setImage.width>0 ? setImage.width : setImage.view.getWidth();
                        layoutParams.height = (height * layoutParams.width / width);
                    }
                    else {
                        layoutParams.height = setImage.height>0 ? setImage.height : setImage.view.getHeight();
                        layoutParams.width = (width * layoutParams.height / height);
                    }
                    setImage.view.setLayoutParams(layoutParams);
                }

                setImage.view.setBackground(setImage.draw);

                // The drawable reference is dropped once it has been applied.
                setImage.draw = null;
            }
        }
        System.gc();
    }
    /**
     * Each message carries one key, which handleMessage passes to InvokeResult together with this
     * string.
     */
    public void SendMessage(String key, String message)
    {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString(key, message);
        msg.setData(b);
        _handler.sendMessage(msg);
    }
    /**
     * This is the int form, used for view ids and the "ShowImage" signal.
     */
    public void SendMessage(String key, int value)
    {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt(key, value);
        msg.setData(b);
        _handler.sendMessage(msg);
    }
    /**
     * goBack and done both close the page, and they are what the back and done buttons call.
     */
    public void goBack()
    {
        this.finish();
    }

    public void done()
    {
        this.finish();
    }

    /**
     * The setting is parsed as JSON and each top-level entry is written as a string, after
     * clearing everything when isClear is set. The 别名 value is read first and written back last,
     * so it survives a clear and outranks any 别名 in the JSON, with "DefaultAlias" written when
     * none was stored. The method returns false when parsing fails.
     */
    protected boolean saveConfig(String setting, boolean isClear)
    {
        SJson conf = SJson.parseFrom(setting);
        if (conf == null) return false;
        //保存配置
        SharedPreferences sharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;
        //保留别名
        String alias = sharedPreferences.getString("别名", "DefaultAlias");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor ==null) return false;
        if (isClear) {
            editor.clear();
        }
        Iterator<Map.Entry<String, SJson>> iter = conf.Iterator();
        while (iter.hasNext()) {
            Map.Entry<String, SJson> item = iter.next();
            editor.putString(item.getKey(), item.getValue().toString());
        }
        editor.putString("别名", alias);

        editor.commit();
        return true;
    }
    /**
     * These getters return an empty string when the key is missing.
     */
    protected String getMobile()
    {
        return getSettingString("手机号");
    }

    protected String getServerUrl()
    {
        return getSettingString("服务器地址");
    }

    protected String getPassword()
    {
        return getSettingString("DES密码");
    }

    protected String getSettingString(String ItemName, String defaultValue)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return sharedPreferences.getString(ItemName, defaultValue);
    }
    protected String getSettingString(String ItemName)
    {
        return getSettingString(ItemName, "");
    }

    /**
     * Ints are stored as strings, so the stored value and the default are passed to
     * DataTypeConv.ToInt.
     */
    protected int getSettingInt(String ItemName, int defaultValue)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return DataTypeConv.ToInt(sharedPreferences.getString(ItemName, ""), defaultValue);
    }

    protected int getSettingInt(String ItemName)
    {
        return getSettingInt(ItemName, 0);
    }

    /**
     * The write goes through commit, which is synchronous, and the method returns true once commit
     * has been called.
     */
    protected Boolean setSettingString(String ItemName, String settingValue)
    {
        Boolean result = false;
        SharedPreferences sharedPreferences = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return result;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor ==null) return result;
        editor.putString(ItemName, settingValue);
        editor.commit();
        return true;
    }
    protected Boolean setSettingInt(String ItemName, int settingValue)
    {
        return setSettingString(ItemName, String.valueOf(settingValue));
    }

    /**
     * A missing key is parsed as an empty string.
     */
    protected SJson getSettingJson(String ItemName)
    {
        String s = getSettingString(ItemName, "");
        return SJson.parseFrom(s);
    }

    /**
     * alert, toast and showSnakeBar post to the UI thread, so worker threads can call them.
     */
    public void alert(final String msg) {
        runOnUiThread(() ->
                DialogHelper.Alert(BasePageActivity.this, "警告", msg, "确定", null)
        );
    }
    public void toast(final String msg) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(BasePageActivity.this, msg, Toast.LENGTH_LONG);
            toast.show();
        });
    }

    public void showSnakeBar(String text, String actionText, View.OnClickListener listener) {

        runOnUiThread(() -> {
            Snackbar snakeBar = Snackbar.make(getWindow().getDecorView(), text, Snackbar.LENGTH_LONG);
            snakeBar.setAction(actionText, listener).show();

        });
    }

    /**
     * Push messages are passed through the handler, so OnMessage runs on the main thread under the
     * key "_MessageReach".
     */
    @Override
    public void MessageReach(String ReachedMessage) {
        SendMessage("_MessageReach", ReachedMessage);
    }

    /**
     * A pending background assignment, where fit 0 keeps the view's size, fit 1 drives the size
     * from the width, and any other positive fit drives it from the height.
     */
    static class SetImage
    {
        public View view;
        public Drawable draw;
        public int fit = 0;
        public int width = 0;
        public int height = 0;
        public SetImage(View view, Drawable draw, int fit, int width, int height){
            this.view = view;
            this.draw = draw;
            this.fit = fit;
            this.width = width;
            this.height = height;
        }
    }
}
