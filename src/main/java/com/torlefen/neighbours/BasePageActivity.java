/*
 * Base for the app's pages: it wires a message handler, an optional title bar with back and done
 * buttons, and a string-only settings store around a subclass-supplied onInit. onCreate builds the
 * handler, reads the agreement flag, and calls onInit so the subclass can set its layout and
 * button flags; only then does it look up the title, back and done views. Messages posted through
 * SendMessage come back on the handler, each bundle key goes to InvokeResult, and the key
 * _MessageReach goes on to OnMessage. All settings live in the private "Setting" preferences as
 * strings.
 */
package com.torlefen.neighbours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.ui.DialogHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BasePageActivity extends AppCompatActivity {
    /**
     * Stays empty unless the user has agreed; onCreate fills it only when the agreement setting
     * equals 1.
     */
    protected String deviceUniqueId = "";
    /**
     * Subclasses set these two flags in onInit; onCreate clears them again when the matching view
     * is absent.
     */
    protected boolean bHaveBackButton = false;
    protected boolean bHaveDoneButton = false;
    ImageButton backButton = null;
    Button doneButton = null;
    Handler _handler = null;
    protected boolean isAgree = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {       // 所有Activity的共有操作都在这里
        // Created before super.onCreate and onInit so SendMessage works from the first subclass
        // call; the no-argument Handler binds to the creating thread's Looper, here the UI thread,
        // so InvokeResult runs there, once per key in the message's bundle.
        _handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                Bundle b = msg.getData();
                if (b != null) {
                    Set<String> keys = b.keySet();
                    for (String key : keys)
                        InvokeResult(key, b.get(key));
                }
            }
        };
        super.onCreate(savedInstanceState);
        // saveConfig writes agreement as "1", so any saved config counts as agreed; an absent
        // value reads through the default of 0.
        isAgree = getSettingInt("agreement") == 1;
        if (isAgree) deviceUniqueId = Convert.getUUID(this);
        // Must run before the lookups below, because findViewById only finds the title and buttons
        // after the subclass has called setContentView.
        onInit(savedInstanceState);
        TextView titleLabel = findViewById(R.id.title);
        if (titleLabel != null) {
            // A title extra on the launching Intent replaces the activity title; without it the
            // existing title is shown.
            String visibleTitle = getIntent().getStringExtra("title");
            if (visibleTitle != null) setTitle(visibleTitle);
            titleLabel.setText(getTitle());
        } else bHaveBackButton = bHaveDoneButton = false;
        if (bHaveBackButton) {
            backButton = findViewById(R.id.back);
            // If the layout lacks a back view the flag is dropped, so onBackPressed will not call
            // goBack.
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
            } else bHaveBackButton = false;
        }
        if (bHaveDoneButton) {
            doneButton = findViewById(R.id.done);
            if (doneButton != null) {
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        done();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // goBack runs first so a subclass that overrides it also gets its handling on the system
        // back key; the default back handling follows either way.
        if (bHaveBackButton) goBack();
        super.onBackPressed();
    }

    protected abstract void onInit(Bundle savedInstanceState);

    protected abstract boolean OnMessage(String msg);

    //如果InvokeResult已处理，返回true，否则返回false
    protected boolean InvokeResult(String key, Object value) {
        // Returns true only when OnMessage reports the _MessageReach value as handled; any other
        // key returns false.
        if (key.equals("_MessageReach")) return OnMessage(value.toString());
        return false;
    }

    /**
     * Wraps one key/value in a new Message bundle and queues it, so the value reaches InvokeResult
     * later on the handler's thread rather than inside this call.
     */
    public void SendMessage(String key, String value) {
        Message n = new Message();
        Bundle data = new Bundle();
        data.putString(key, value);
        n.setData(data);
        _handler.sendMessage(n);
    }

    public void SendMessage(String key, int value) {
        Message n = new Message();
        Bundle data = new Bundle();
        data.putInt(key, value);
        n.setData(data);
        _handler.sendMessage(n);
    }

    public void goBack() {
        finish();
    }

    public void done() {
        finish();
    }

    /**
     * Returns false when s does not parse or the preferences cannot be edited; each top-level
     * entry is stored as the string form of its value, which getSettingInt and getSettingJson
     * parse back on read.
     */
    protected boolean saveConfig(String s, boolean forNewConfig) {
        SJson config = SJson.parseFrom(s);
        if (config == null) return false;
        SharedPreferences setting = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
        if (setting == null) return false;
        SharedPreferences.Editor setting_p = setting.edit();
        if (setting_p == null) return false;
        // A new config replaces the whole store; otherwise entries are merged and existing keys
        // overwritten.
        if (forNewConfig) setting_p.clear();
        Iterator<Map.Entry<String, SJson>> it = config.Iterator();
        while (it.hasNext()) {
            Map.Entry<String, SJson> n = it.next();
            setting_p.putString(n.getKey(), n.getValue().toString());
        }
        // Set after the loop so it stays "1" even if the config held its own agreement entry.
        setting_p.putString("agreement", "1");
        // commit writes synchronously, so the values are stored when this returns.
        setting_p.commit();
        return true;
    }

    protected String getMobile() {
        return getSettingString("手机号");
    }

    protected String getServerUrl() {
        return getSettingString("服务器地址");
    }

    protected String getPassword() {
        return getSettingString("DES密码");
    }

    protected boolean viewAllProject() {
        return DataTypeConv.ToBoolean(getSettingString("关注所有项目"));
    }

    protected String getSettingString(String key, String _default) {
        SharedPreferences setting = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
        return setting.getString(key, _default);
    }

    protected String getSettingString(String key) {
        return getSettingString(key, "");
    }

    /**
     * Integers are kept as strings (see setSettingInt), so the stored text is converted with
     * _default as the fallback.
     */
    protected int getSettingInt(String key, int _default) {
        SharedPreferences setting = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
        return DataTypeConv.ToInt(setting.getString(key, ""), _default);
    }

    protected int getSettingInt(String key) {
        return getSettingInt(key, 0);
    }

    /**
     * False only when the preferences or their editor cannot be obtained.
     */
    protected Boolean setSettingString(String key, String value) {
        SharedPreferences setting = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
        if (setting == null) return false;
        SharedPreferences.Editor setting_p = setting.edit();
        if (setting_p == null) return false;
        setting_p.putString(key, value);
        setting_p.commit();
        return true;
    }

    protected Boolean setSettingInt(String key, int value) {
        return setSettingString(key, String.valueOf(value));
    }

    protected SJson getSettingJson(String key) {
        return SJson.parseFrom(getSettingString(key, ""));
    }

    protected void alert(String msg) {
        DialogHelper.Alert(this, "警告", msg, "确定", null);
    }

    protected void toast(String msg) {
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        t.show();
    }

    protected void showSnakeBar(String text, String buttonText, View.OnClickListener listener) {
        Snackbar bar = Snackbar.make(getWindow().getDecorView(), text, Snackbar.LENGTH_LONG);
        bar.setAction(buttonText, listener);
        bar.show();
    }
}
