/*
 * Shows the user's profile as a five-row list (icon, nickname, real name, sex, phone) read from
 * local settings, and lets each row open an editor whose result is sent to the server. onInit
 * builds the adapter, the row click handler and a MainService whose InvokeResult commits a change
 * to settings only when the server replies "成功". onActivityResult records updateKey and
 * updateValue before calling UpdateUserDetail, so these two fields carry the pending change from
 * request to reply. The icon row fetches its bitmap on a background thread and passes it back
 * through the "RefrushIcon" message, which the activity's InvokeResult puts into the view. goBack
 * reports RESULT_OK to the caller only after an icon or nickname update was sent.
 */
package com.torlefen.neighbours;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.pickphoto.SelectPhotoActivity;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.net.UploadFile;
import com.torlefen.ui.CircleImageView;

public class PersonalActivity extends PageActivity implements UploadFile.Callback {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must be distinct.
     */
    final int SET_ICON = 8010;
    final int SET_NICK = 8011;
    final int SET_REALNAME = 8012;
    final int SET_SEX = 8013;
    final int SET_PHONE = 8014;

    BaseAdapter infos;
    MainService ms;
    /**
     * Setting name and value of the update last sent; there is one pending pair, so a second edit
     * before the reply replaces the first.
     */
    String updateKey;
    String updateValue;
    /**
     * Set each time row 0 is bound and read when the icon arrives, so it always points at the
     * latest row-0 view.
     */
    CircleImageView iconView=null;
    /**
     * Written by the download thread and read on the UI thread only after the "RefrushIcon"
     * message.
     */
    Bitmap iconBmp=null;
    /**
     * Set once an icon or nickname update is sent; goBack turns it into RESULT_OK.
     */
    boolean backfrush = false;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal);
        bHaveBackButton = true;
        infos = new BaseAdapter() {
            @Override
            public int getCount() {
                // Fixed row count; the cases in getView and onItemClick must cover positions 0 to
                // 4.
                return 5;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            // Each row has its own layout and title, so a row is recycled only into its own place.
            @Override
            public int getViewTypeCount() {
                return getCount();
            }

            @Override
            public int getItemViewType(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, final ViewGroup viewGroup) {
                LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Layout and title are set only when a view is created; the value switch below
                // runs on every bind.
                if (view==null)
                {
                    switch(i)
                    {
                        case 0:
                            view = mInflater.inflate(R.layout.list_lableimage, viewGroup, false);
                            ((TextView)view.findViewById(R.id.title)).setText("头像");
                            break;
                        case 1:
                            view = mInflater.inflate(R.layout.list_lablevalue, viewGroup, false);
                            ((TextView)view.findViewById(R.id.title)).setText("昵称");
                            break;
                        case 2:
                            view = mInflater.inflate(R.layout.list_lablevalue, viewGroup, false);
                            ((TextView)view.findViewById(R.id.title)).setText("真实姓名");
                            break;
                        case 3:
                            view = mInflater.inflate(R.layout.list_lablevalue, viewGroup, false);
                            ((TextView)view.findViewById(R.id.title)).setText("性别");
                            break;
                        case 4:
                            view = mInflater.inflate(R.layout.list_lablevalue, viewGroup, false);
                            ((TextView)view.findViewById(R.id.title)).setText("手机号");
                            break;
                    }
                }
                // Values are read from settings on every bind, so notifyDataSetChanged after a
                // confirmed update shows the new value.
                switch(i)
                {
                    case 0:
                        iconView = (CircleImageView)view.findViewById(R.id.value);
                        // Every bind of row 0 starts a new thread: it looks up the stored icon
                        // descriptor, downloads the image and signals the UI; if ImageDetail
                        // returns null nothing is shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String md5 = getSettingString("头像");
                                SailingImage si = SailingImage.ImageDetail(md5);
                                if (si!=null) {
                                    String downUrl = si.downLoadName(ms.MainServeUrl);
                                    iconBmp = Convert.BitMapFromWeb(PersonalActivity.this, downUrl, si.md5, -1, -1);
                                    // The view cannot be touched from this thread, so the bitmap
                                    // is left in iconBmp and this message hands over to
                                    // InvokeResult below.
                                    SendMessage("RefrushIcon", 1);
                                }
                            }
                        }).start();
                        break;
                    case 1:
                        ((TextView)view.findViewById(R.id.value)).setText(getSettingString("昵称"));
                        break;
                    case 2:
                        ((TextView)view.findViewById(R.id.value)).setText(getSettingString("真实姓名"));
                        break;
                    case 3:
                        ((TextView)view.findViewById(R.id.value)).setText(getSettingString("性别"));
                        break;
                    case 4:
                        ((TextView)view.findViewById(R.id.value)).setText(getSettingString("手机号"));
                        break;
                }
                return view;
            }
        };
        ListView lv = (ListView)findViewById(R.id.lists);
        lv.setAdapter(infos);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow the row order built in getView.
                switch(i)
                {
                    case 0:
                        Intent selPhoto = new Intent(PersonalActivity.this, SelectPhotoActivity.class);
                        selPhoto.putExtra("title", "设置头像");
                        startActivityForResult( selPhoto, SET_ICON );
                        break;
                    case 1:
                        Intent intent = new Intent(PersonalActivity.this, SetValueActivity.class);
                        intent.putExtra( "title", "设置昵称" );
                        intent.putExtra( "label", "请输入您的昵称" );
                        intent.putExtra("value", getSettingString("昵称"));
                        startActivityForResult( intent, SET_NICK );
                        break;
                    case 2:
                        intent = new Intent(PersonalActivity.this, SetValueActivity.class);
                        intent.putExtra( "title", "设置真实姓名" );
                        intent.putExtra("value", getSettingString("真实姓名"));
                        startActivityForResult( intent, SET_REALNAME );
                        break;
                    case 3:
                        // Sex is picked from a two-entry list; the chooser returns an int, which
                        // onActivityResult maps to 1 for 男 and anything else for 女.
                        intent = new Intent(PersonalActivity.this, SelectValueActivity.class);
                        intent.putExtra( "title", "设置性别" );
                        intent.putExtra( "key", "性別" );
                        intent.putExtra( "values", "[{\"ID\":\"1\",\"性別\":\"男\"},{\"ID\":\"0\",\"性別\":\"女\"}]" );
                        startActivityForResult( intent, SET_SEX );
                        break;
                    case 4:
                        intent = new Intent(PersonalActivity.this, SetValueActivity.class);
                        intent.putExtra( "title", "设置手机号" );
                        intent.putExtra("value", getSettingString("手机号"));
                        startActivityForResult( intent, SET_PHONE );
                        break;
                }
            }
        });
        // Replies to server calls arrive here.
        ms = new MainService(deviceUniqueId, getMobile()) {
            @Override
            protected void InvokeResult(String function, Object ret) {
                String retMsg = ret.toString();
                if (function.equals("UpdateUserDetail"))
                {
                    // Only a "成功" reply writes the pending pair to settings and refreshes the
                    // list; other UpdateUserDetail replies are dropped without a message, while
                    // replies to other functions are shown as a toast.
                    if (retMsg.equals("成功"))
                    {
                        setSettingString(updateKey, updateValue);
                        infos.notifyDataSetChanged();
                        toast( "修改设置成功" );
                    }
                }
                else
                    toast(retMsg);
            }
        };
        // The password is set before any service call is made.
        ms.password = getPassword();
    }

    @Override
    public void goBack() {
        if (backfrush)
            setResult( RESULT_OK );
        finish();
    }

    @Override
    protected boolean InvokeResult(String function, Object ret) {
        // Posted by the icon download thread; iconView is the view bound most recently for row 0.
        if (function.equals("RefrushIcon"))
        {
            iconView.setImageBitmap( iconBmp );
            return true;
        }
        return super.InvokeResult(function, ret);
    }

    @Override
    protected boolean OnMessage(String msg) {
        // This activity handles no messages itself.
        return false;
    }

    // Escapes backslashes and quotes so user input stays inside a JSON string value
    private static String jsonEscape(String value) {
        if (value == null)
            return null;
        // Backslashes are escaped first so the backslashes added for quotes are not doubled again;
        // for example a"b\c becomes a\"b\\c. A null input stays null and String.format then writes
        // the word null.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK, since data is read inside; a cancelled editor sends
        // nothing.
        switch(requestCode)
        {
            case SET_ICON:
                if (resultCode == RESULT_OK)
                {
                    // The picker returns an image descriptor; its file is uploaded by md5 through
                    // the callbacks below, and the descriptor itself is stored as the user's icon.
                    updateKey = "头像";
                    updateValue = data.getStringExtra("sailingImage");
                    SailingImage si = SailingImage.ImageDetail( updateValue );
                    UploadFile upload = new UploadFile(this, getExternalCacheDir().getPath(), false);
                    upload.uploadMD5(PersonalActivity.this, ms.MainServeUrl+"SailingUpload.axd", si.md5, si.fileName());
                    ms.UpdateUserDetail( String.format("{\"头像\":\"%s\"}", updateValue ));
                    // Only icon and nickname changes set backfrush.
                    backfrush = true;
                }
                break;
            case SET_NICK:
                if (resultCode == RESULT_OK)
                {
                    updateKey = "昵称";
                    updateValue = data.getStringExtra("value");
                    ms.UpdateUserDetail( String.format("{\"昵称\":\"%s\"}", jsonEscape(updateValue) ));
                    backfrush = true;
                }
                break;
            case SET_REALNAME:
                if (resultCode == RESULT_OK)
                {
                    updateKey = "真实姓名";
                    updateValue = data.getStringExtra("value");
                    ms.UpdateUserDetail( String.format("{\"真实姓名\":\"%s\"}", jsonEscape(updateValue) ));
                }
                break;
            case SET_SEX:
                if (resultCode == RESULT_OK)
                {
                    updateKey = "性别";
                    // A missing extra defaults to 0, which maps to 女.
                    int iSex = data.getIntExtra("value", 0);
                    updateValue = iSex==1?"男":"女";
                    ms.UpdateUserDetail( String.format("{\"性别\":\"%s\"}", updateValue ));
                }
                break;
            case SET_PHONE:
                if (resultCode == RESULT_OK)
                {
                    updateKey = "手机号";
                    updateValue = data.getStringExtra("value");
                    ms.UpdateUserDetail( String.format("{\"手机号\":\"%s\"}", jsonEscape(updateValue) ));
                }
                break;
        }
    }

    /**
     * Upload progress is not shown.
     */
    @Override
    public void uploadFileProgress( int sended, int total ) {

    }

    @Override
    public void uploadFileFinished(boolean success, String errorMsg) {
        // Reports the icon upload outcome, separate from the profile update reply.
        toast(success ? "上传头像成功" : "上传头像失败");
    }

    @Override
    public void uploadFileError(String error) {
        // UploadFile reports errors on its worker thread.
        runOnUiThread(() -> toast( "上传头像失败" ));
    }
}
