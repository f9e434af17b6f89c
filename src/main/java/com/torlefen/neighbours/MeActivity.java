/*
 * Shows the signed-in user's profile screen: an avatar, a display name and a fixed six-row
 * settings list. The avatar and name come from locally stored settings. Rows either open other
 * screens for a result or ask for confirmation. Returned values are sent to a MainService
 * subclass, whose InvokeResult callback saves the confirmed values, refreshes the list and raises
 * the `reload` level. `goBack` hands that level back to the calling activity. The fields `code`,
 * `base`, `address`, `showAllNews`, `updateKey` and `reload` are shared between the row views, the
 * click handlers and that callback.
 */
package com.torlefen.neighbours;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.ui.CircleImageView;
import com.torlefen.ui.DialogHelper;

public class MeActivity extends PageActivity {
    /**
     * Result codes passed to setResult. goBack returns the current reload level. Exit is returned
     * only after a confirmed logout.
     */
    public static final int InterfaceReload_None = 0;
    public static final int InterfaceReload_News = 1;
    public static final int InterfaceReload_All = 2;
    public static final int Exit = 3;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    static final int SET_BINDCODE = 8003;
    static final int SET_SELECTROJECT = 8004;
    static final int SET_SETPERSONAL = 8005;

    MainService mainService;
    BaseAdapter setting;
    String icon = "";
    String nick = "";
    String name = "";
    String code = "";
    String base = "";
    String address = "";

    /**
     * Names the setting that the last UpdateUserDetail request changed, so the success callback
     * knows which local value to store. setShowAllNews is the only method here that assigns it.
     */
    String updateKey = "";

    Bitmap iconBmp = null;

    /**
     * Holds 1 when news from other projects is shown and 0 otherwise. It is stored locally only
     * after the server reports success.
     */
    int  showAllNews = 0;
    int  reload = InterfaceReload_None;

    /**
     * 菜单点击事件
     */
    void bindCode() {
        Intent intent = new Intent(this, SetValueActivity.class);
        intent.putExtra("title", "绑定身份证或护照");
        intent.putExtra("label", "请输入需要绑定的身份证或护照号码");
        // The editor is prefilled with the masked number from safeCode, not the raw one.
        // onActivityResult compares the returned text against this same masked string to detect
        // that nothing changed.
        intent.putExtra("value", safeCode());
        startActivityForResult(intent, SET_BINDCODE);
    }

    void setRegionProject() {
        Intent intent;
        // Both screens return under the same request code, so onActivityResult reads regionID and
        // projectID the same way whichever screen was shown.
        if (viewAllProject()) {
            intent = new Intent(this, SelectProjectActivity.class);
            intent.putExtra("title", "选择项目");
        } else {
            intent = new Intent(this, SwitchProjectActivity.class);
            intent.putExtra("title", "选择关注的项目");
       }
       startActivityForResult(intent, SET_SELECTROJECT);
    }

    void setShowAllNews(boolean show) {
        showAllNews = show ? 1 : 0;
        // updateKey is set before the request, so the reply callback stores showAllNews. For show
        // == true the request body is {"显示所有新闻":"1"}.
        updateKey = "显示所有新闻";
        mainService.UpdateUserDetail(String.format("{\"显示所有新闻\":\"%d\"}", show?1:0));
    }

    void showAbout() {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("title", "关于示例社区");
        intent.putExtra("url", MainService.MainServeUrl + "Neighbours.html");
        startActivity(intent);
    }

    void showUserAgreement() {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("title", "用户协议及隐私政策");
        intent.putExtra("url", MainService.MainServeUrl + "UserPrivacy.html");
        startActivity(intent);
    }

    void logout() {
        // The request is sent only from the confirm button. The cancel button has no listener. The
        // server's reply arrives later as the Logout task in InvokeResult.
        DialogHelper.Confirm(this, "账号注销", "你在示例社区服务上的数据将被清除?", "注销", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainService.Logout();
            }
        }, "不注销", null);
    }

    @Override
    protected void onInit(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_me);
        bHaveBackButton=true;

        // These cached values must be loaded before setIcon and the adapter, because both read
        // them.
        icon = getSettingString("头像");
        nick = getSettingString("昵称");
        name = getSettingString("用户名");
        code = getSettingString("身份证");
        base = getSettingString("当前项目");
        address = getSettingString("被征收地址");
        showAllNews = getSettingInt("显示所有新闻", 0);

        setIcon();
        setPerson();

        // getCount is fixed at 6. Positions 0 to 5 must stay in step with the click switch further
        // down.
        setting = new BaseAdapter() {
            @Override
            public int getCount() {
                return 6;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // The recycled view argument is not reused, so every call inflates a fresh row.
                View view0 = null;
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                switch(i) {
                    case 0:
                        view0 = inflater.inflate(R.layout.list_title_content, viewGroup, false);
                        TextView  title = (TextView) view0.findViewById(R.id.title);
                        title.setText(code.isEmpty() ? "绑定您的身份证" : "身份证已绑定");
                        TextView  content = (TextView) view0.findViewById(R.id.content);
                        content.setText("如果您是项目或者小区成员那么绑定后您将可以看到属于您的内容");
                        break;
                    case 1:
                        view0 = inflater.inflate(R.layout.list_title_content, viewGroup, false);
                        TextView  base1 = (TextView) view0.findViewById(R.id.title);
                        base1.setText(base.isEmpty() ? "请选择项目或者小区" : base);
                        TextView  address1 = (TextView) view0.findViewById(R.id.content);
                        // When no project is chosen the subtitle is blank. When a project is set
                        // but address is empty, the row says the project holds no record of the
                        // user.
                        address1.setText(base.isEmpty() ? "" : (address.isEmpty() ? "项目中没有您的信息" : address));
                        break;
                    case 2:
                        view0 = inflater.inflate(R.layout.list_switch, viewGroup, false);
                        TextView  news = (TextView) view0.findViewById(R.id.title);
                        news.setText("查看其他项目新闻");
                        Switch swtich = (Switch) view0.findViewById(R.id.swtich);
                        // setChecked runs before the listener is attached, so drawing or redrawing
                        // the row sends no update request. Only a user toggle calls
                        // setShowAllNews.
                        swtich.setChecked(showAllNews == 1);
                        swtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                setShowAllNews(b);
                            }
                        });
                        break;
                    case 3:
                        view0 = inflater.inflate(R.layout.list_title, viewGroup, false);
                        TextView appmsg = (TextView) view0.findViewById(R.id.title);
                        appmsg.setText("关于示例社区");
                        break;
                    case 4:
                        view0 = inflater.inflate(R.layout.list_title, viewGroup, false);
                        TextView  protocol1 = (TextView) view0.findViewById(R.id.title);
                        protocol1.setText("用户协议及隐私政策");
                        break;
                    case 5:
                        view0 = inflater.inflate(R.layout.list_title, viewGroup, false);
                        TextView logout = (TextView) view0.findViewById(R.id.title);
                        logout.setText("注销账号");
                        break;
                }
                return view0;
            }
        };
        ListView me = (ListView) findViewById(R.id.setting);
        me.setAdapter(setting);
        me.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch(i) {
                    case 0:
                        bindCode();
                        break;
                    case 1:
                        setRegionProject();
                        break;
                    // Position 2 needs no click action, because its switch handles toggles itself.
                    case 2:
                        break;
                    case 3:
                        showAbout();
                        break;
                    case 4:
                        showUserAgreement();
                        break;
                    case 5:
                        logout();
                        break;
                }
            }
        });

        // Every server reply for this screen arrives in InvokeResult, keyed by task name, with the
        // reply text taken from o.toString().
        mainService = new MainService(deviceUniqueId, getMobile()) {
            @Override
            protected void InvokeResult(String task, Object o) {
                String info = o.toString();
                if (task.equals("UpdateUserDetail")) {
                    // Only the reply "成功" triggers the local save and toast. Any other reply to
                    // UpdateUserDetail is ignored without a message.
                    if (info.equals("成功")) {
                        if(updateKey.equals("身份证")) {
                            setSettingString("身份证", code);
                        } else if(updateKey.equals("显示所有新闻")) {
                            setSettingInt("显示所有新闻", showAllNews);
                            // News is set only from None, so an earlier All is never lowered.
                            if (reload == InterfaceReload_None)
                                reload = InterfaceReload_News;
                        }
                        toast("修改设置成功");
                    }
                } else if ((task.equals("BindIDCode") || task.equals("SetCurrentProjectID")) && saveConfig(info, false)) {
                    code = getSettingString("身份证");
                    base = getSettingString("当前项目");
                    address = getSettingString("被征收地址");
                    setting.notifyDataSetChanged();
                    reload = InterfaceReload_All;
                } else if (task.equals("Logout")){
                    // The alert's single button returns Exit to the caller and closes this screen.
                    DialogHelper.Alert(MeActivity.this, "注销账号", "已经删除账号,期待下次再见!", "退出程序", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Exit);
                            finish();
                        }
                    });
                } else {
                    // Replies to other tasks, and bind or project replies that saveConfig rejects,
                    // are shown as a toast.
                    toast(info);
                }
            }
        };
        // The password is assigned after the service object is constructed, before any request is
        // made.
        mainService.password = getPassword();
    }

    @Override
    protected boolean OnMessage(String content) {
        return false;
    }

    @Override
    protected boolean InvokeResult(String task, Object o) {
        // "RefrushIcon" is the task name that setIcon's download thread sends once iconBmp is
        // filled. The image view is updated here, not on that thread.
        if(task.equals("RefrushIcon")) {
            ((CircleImageView) findViewById(R.id.icon)).setImageBitmap(iconBmp);
            return true;
        } else {
            return super.InvokeResult(task, o);
        }
    }

    void setIcon() {
        if(icon.isEmpty()) {
            // With no avatar, a 100×100 gray square is drawn. It shows the last character of the
            // nickname, or else of the user name, or else "无".
            iconBmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBmp);
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            canvas.drawRect(0, 0, 100, 100, paint);
            paint.setColor(Color.WHITE);
            String  name0;
            if(nick.isEmpty()) {
                if (name.isEmpty()) {
                    name0 = "无";
                } else {
                    name0 = name.substring(name.length() - 1);
                }
            } else {
                name0 = nick.substring(nick.length() -1);
            }
            paint.setTextAlign(Paint.Align.CENTER); //center, right, left
            paint.setTextSize(Convert.dip2px(this, 22)); // 字体大小
            paint.setAntiAlias(true);
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            // This centers the text vertically around y = 50, since ascent is negative. For
            // example, ascent -50, descent 13 and leading 0 give baseline = 50 - (-37)/2 = 50 + 18
            // = 68, using integer division.
            int baseline = 50- (fontMetrics.ascent + fontMetrics.leading + fontMetrics.descent) / 2;
            canvas.drawText(name0, 50, baseline, paint);
            CircleImageView  image = (CircleImageView) findViewById(R.id.icon);
            image.setImageBitmap(iconBmp);
        } else {
            // An avatar key means the image is fetched off the UI thread. The worker writes
            // iconBmp and then posts RefrushIcon to show it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SailingImage info = SailingImage.ImageDetail(icon);
                    iconBmp = Convert.BitMapFromWeb(MeActivity.this, info.downLoadName(MainService.MainServeUrl), info.md5, -1, -1);
                    SendMessage("RefrushIcon", 1);
                }
            }).start();
        }
        TextView nick0 = (TextView) findViewById(R.id.nick);
        // When the nickname is empty, the user name is shown instead.
        nick0.setText(nick.isEmpty() ? name : nick);
    }

    String safeCode() {
        // Lengths of 7 or less, or over 18, give an empty string. An 18-character value keeps its
        // first four and last four characters, e.g. "ABCDEFGHIJKLMNOPQR" becomes
        // "ABCD**********OPQR". Lengths 8 to 17 keep the first two characters and everything from
        // index 6, e.g. "ABCDEFGHI" becomes "AB****GHI". In both cases the length stays the same.
        if (code.length() <= 7 || code.length() > 18) {
            return "";
        } else if(code.length() == 18) {
            return code.substring(0, 4) + "**********" + code.substring(14);
        } else {
            return code.substring(0, 2) + "****" + code.substring(6);
        }
    }

    void setPerson() {
        CircleImageView imageView = (CircleImageView) findViewById(R.id.icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeActivity.this, PersonalActivity.class);
                intent.putExtra("title", "个人信息");
                startActivityForResult(intent, SET_SETPERSONAL);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case SET_BINDCODE:
                if (resultCode == RESULT_OK) {
                    String old = safeCode();
                    // The value is compared with the masked form that was shown. Sending back the
                    // untouched mask therefore counts as no change.
                    String new1 = data.getStringExtra("value");
                    if (!old.equals(new1)) {
                        // Lengths 7 to 18 are accepted here. safeCode only masks values longer
                        // than 7 characters.
                        if (new1.length() > 18 || new1.length() < 7) {
                            toast("身份证或护照号码设置错误!");
                        } else {
                            // Any asterisk means the user edited only part of the masked text, so
                            // the value is rejected. The message depends on length: 18 characters
                            // are treated as an ID card, other lengths as a passport.
                            if (new1.indexOf("*") >= 0) {
                                if(new1.length() == 18)
                                    toast("身份证码设置错误!");
                                else
                                    toast("护照号码设置错误!");
                            } else {
                                mainService.BindIDCode(new1);
                            }
                        }
                    } else {
                        toast("没有修改身份证和护照号码");
                    }
                }
                break;
            case SET_SELECTROJECT:
                if (resultCode == RESULT_OK) {
                    // Missing extras default to 0 before being sent to the server.
                    int region = data.getIntExtra("regionID", 0);
                    int project = data.getIntExtra("projectID", 0);
                    mainService.SetCurrentProjectID(project, region);
                }
                break;
            case SET_SETPERSONAL:
                if (resultCode == RESULT_OK) {
                    // Only the avatar and nickname are read again after the personal-info screen
                    // returns, and then the avatar is redrawn.
                    icon = getSettingString("头像");
                    nick = getSettingString("昵称");
                    setIcon();
                }
                break;
        }
    }

    @Override
    public void goBack() {
        // The caller receives the highest reload level reached, or None if nothing was changed.
        setResult(reload);
        finish();
    }
}
