/*
 * Drives MeActivity and the screens it opens, for a resident that MainTest.residentMain logs in
 * before each test. device is that resident's server record, so server-side changes can be checked
 * directly. The helpers open MeActivity from the main screen, fill SetValueActivity and return its
 * result, read a settings row title, and tap list rows. The tests cover binding an id, choosing
 * and switching estates, the show-all switch and web pages, deleting the account, editing personal
 * details, and the avatar path: pick a photo from the Media provider, crop it, upload it and show
 * it. Most steps wait on the "Setting" preferences or on the server's maps, since replies come
 * back on worker threads.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.torlefen.TestProvider;
import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.pickphoto.SelectPhotoActivity;
import com.torlefen.neighbours.pickphoto.SetIconActivity;
import com.torlefen.server.NeighboursServer;
import com.torlefen.ui.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTest extends AppTestBase {
    MainActivity main;
    /**
     * The very object the server holds, so its fields show what server requests have changed.
     */
    NeighboursServer.Device device;

    @Before
    public void login() {
        main = MainTest.residentMain("13800000070");
        // The server keys devices by Convert.getUUID, so this finds the entry residentMain
        // inserted.
        device = server.devices.get(Convert.getUUID(RuntimeEnvironment.getApplication()));
    }

    MeActivity me() {
        main.findViewById(R.id.me).performClick();
        // The me button starts MeActivity for a result, and the test builds it from that request's
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MeActivity.class, intent).setup().get();
    }

    /** Enters a value in SetValueActivity and hands its result back. */
    static void setValue(Activity caller, Intent intent, String value) {
        SetValueActivity page = Robolectric.buildActivity(SetValueActivity.class, intent).setup().get();
        ((EditText) page.findViewById(R.id.value)).setText(value);
        page.findViewById(R.id.done).performClick();
        // The page's result code and intent go back to the caller as the reply to the same intent.
        shadowOf(caller).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** The title that a row of my settings shows. */
    static String title(MeActivity me, int position) {
        ListView list = me.findViewById(R.id.setting);
        // A fresh row view is built through the adapter with no recycled view, so the title
        // reflects the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    static void row(Activity page, int listId, int position) {
        ListView list = page.findViewById(listId);
        // The position is passed as the item id too, which is enough for these lists' click
        // handlers.
        list.performItemClick(null, position, position);
    }

    @Test
    public void bindChooseSwitchPagesAndBack() {
        device.idCode = "";
        // The id code is cleared both on the server and locally, so the first row offers binding.
        main.getSharedPreferences("Setting", 0).edit().putString("身份证", "").putString("产权情况ID", "").commit();
        MeActivity me = me();
        assertEquals("张三", ((TextView) me.findViewById(R.id.nick)).getText().toString());
        row(me, R.id.setting, 0);
        Intent bind = next(me);
        setValue(me, bind, "123456");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A six-character value is refused with this toast, and the local setting and row title
        // stay unbound.
        assertEquals("身份证或护照号码设置错误!", ShadowToast.getTextOfLatestToast());
        assertEquals("", setting("身份证"));
        assertEquals("绑定您的身份证", title(me, 0));
        row(me, R.id.setting, 0);
        setValue(me, next(me), "310101199001011234");
        waitFor(() -> !setting("身份证").isEmpty());
        // After a valid number is bound, the test expects 产权情况ID to be stored as 5001 from the
        // server's reply.
        assertEquals("5001", setting("产权情况ID"));
        assertEquals("身份证已绑定", title(me, 0));

        row(me, R.id.setting, 1);
        Intent select = next(me);
        assertEquals(SelectProjectActivity.class.getName(), select.getComponent().getClassName());
        // The test answers the SelectProjectActivity request itself; the project name setting then
        // changes once the server replies.
        shadowOf(me).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("projectID", 1002).putExtra("regionID", 8));
        waitFor(() -> setting("当前项目").equals("静安西里"));
        assertEquals("静安西里", title(me, 1));

        server.viewAllProjects = false;
        // With the server flag off and 关注所有项目 set to "0", the same row opens SwitchProjectActivity
        // instead, and the list is expected to hold two projects.
        main.getSharedPreferences("Setting", 0).edit().putString("关注所有项目", "0").commit();
        row(me, R.id.setting, 1);
        Intent focused = next(me);
        assertEquals(SwitchProjectActivity.class.getName(), focused.getComponent().getClassName());
        SwitchProjectActivity switcher = Robolectric.buildActivity(SwitchProjectActivity.class, focused).setup().get();
        ListView list = switcher.findViewById(R.id.lists);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        // server is static and shared by every test in the class, so the flag is set back.
        server.viewAllProjects = true;

        // The switch lives inside the settings list; its id is spelled swtich in the layout.
        android.widget.Switch all = me.findViewById(R.id.setting).findViewById(R.id.swtich);
        all.setChecked(true);
        // Turning the switch on stores 显示所有新闻 as "1" once the server confirms, along with a
        // success toast.
        waitFor(() -> "1".equals(setting("显示所有新闻")));
        assertEquals("修改设置成功", ShadowToast.getTextOfLatestToast());

        row(me, R.id.setting, 3);
        // Rows 3 and 4 open web pages whose URLs are built from the server base URL.
        assertEquals(server.baseUrl() + "Neighbours.html", next(me).getStringExtra("url"));
        row(me, R.id.setting, 4);
        assertEquals(server.baseUrl() + "UserPrivacy.html", next(me).getStringExtra("url"));

        me.goBack();
        // goBack ends MeActivity with result code 2; deleting the account ends it with 3.
        assertEquals(2, shadowOf(me).getResultCode());
    }

    @Test
    public void deleteTheAccount() {
        MeActivity me = me();
        row(me, R.id.setting, 5);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion has finished when the server no longer holds the device and a new dialog offers
        // 退出程序 on its positive button.
        waitFor(() -> !server.devices.containsValue(device) && ShadowDialog.getLatestDialog().getWindow() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("退出程序"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(me::isFinishing);
        assertEquals(3, shadowOf(me).getResultCode());

        LoginActivity.isRun = false;
        // next reads started activities from any screen, so earlier starts are drained first to
        // make the next one come from this start.
        drain();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the account gone, a fresh start is sent to registration again.
        assertEquals(RegisterActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void personalDetails() {
        MeActivity me = me();
        me.findViewById(R.id.icon).performClick();
        Intent intent = shadowOf(me).getNextStartedActivityForResult().intent;
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
        row(page, R.id.lists, 1);
        setValue(page, next(page), "小张");
        // Each edit is confirmed by waiting for its setting to be stored after the server replies.
        waitFor(() -> "小张".equals(setting("昵称")));
        row(page, R.id.lists, 2);
        setValue(page, next(page), "张 三");
        waitFor(() -> "张 三".equals(setting("真实姓名")));
        row(page, R.id.lists, 3);
        Intent sex = next(page);
        SelectValueActivity values = Robolectric.buildActivity(SelectValueActivity.class, sex).setup().get();
        ListView list = values.findViewById(R.id.lists);
        // Row 1 of the options is chosen, and the test expects it to store 女.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        shadowOf(page).receiveResult(sex, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        waitFor(() -> "女".equals(setting("性别")));
        // The server record now has the new real name, which shows the change was sent and not
        // only stored locally.
        assertEquals("张 三", device.realName);
        assertEquals("女", setting("性别"));

        LoginActivity.isRun = false;
        // The nickname is cleared only locally; the new login is expected to restore it from the
        // server.
        page.getSharedPreferences("Setting", 0).edit().putString("昵称", "").commit();
        drain();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals("小张", setting("昵称"));
    }

    /** The device's media store: the photos the test puts there. */
    public static class Media extends TestProvider {
        /**
         * Static so that the provider instance Robolectric creates can read the path that put
         * wrote.
         */
        static String path;
        /**
         * Holds the URIs handed out by insert, so delete can tell whether an entry existed.
         */
        static final List<Uri> entries = new ArrayList<>();

        /** The entry the camera app is to write its photo into. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert returns the given URI with "2" appended and records it.
            entries.add(Uri.withAppendedPath(uri, "2"));
            return entries.get(entries.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 only for a URI that insert handed out and that has not been removed yet,
            // otherwise 0.
            return entries.remove(uri) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Only the external images URI gets a row, and only after put has set the path; other
            // queries return an empty cursor.
            if (path != null && uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                c.addRow(new Object[]{1, path, 1000L});
            return c;
        }

        /** Puts a photo of one colour, width x height, in the media store; returns its file. */
        static File put(int width, int height, int color) throws java.io.IOException {
            File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            path = photo.getPath();
            // The provider is registered under the media store authority only after path is set,
            // so the first query already sees the photo.
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            return photo;
        }
    }

    @Test
    public void avatarIsCroppedUploadedAndShown() throws Exception {
        // Stores one 300 by 200 photo in the media store.
        Media.put(300, 200, 0xFF3366CC);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        MeActivity me = me();
        me.findViewById(R.id.icon).performClick();
        Intent personal = shadowOf(me).getNextStartedActivityForResult().intent;
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class, personal).setup().get();
        row(page, R.id.lists, 0);
        Intent pick = next(page);
        SelectPhotoActivity photos = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        GridView grid = photos.findViewById(R.id.imagelist);
        waitFor(() -> grid.getAdapter() != null);
        // Two tiles are expected: position 0 starts the camera, and position 1 is the stored
        // photo.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent camera = next(photos);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Cancelling the camera keeps the picker open and has it delete the entry it inserted for
        // the photo.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(photos.isFinishing());
        assertTrue(Media.entries.isEmpty()); // the unused entry is gone
        grid.performItemClick(null, 1, 1);
        Intent crop = next(photos);
        assertEquals(SetIconActivity.class.getName(), crop.getComponent().getClassName());
        SetIconActivity icon = Robolectric.buildActivity(SetIconActivity.class, crop).setup().visible().get();
        // The crop view is drawn once onto a 320 by 470 bitmap before ok is pressed.
        icon.findViewById(R.id.crop).draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        icon.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(icon).getResultCode());
        Intent result = shadowOf(icon).getResultIntent();
        // The result carries a sailingImage string; ImageDetail parses it, and its md5 names the
        // cached file.
        SailingImage spec = SailingImage.ImageDetail(result.getStringExtra("sailingImage"));
        assertTrue(new File(page.getExternalCacheDir(), spec.md5).exists());

        // The cropped image goes to PersonalActivity as the reply to its picker request, which
        // starts the upload.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, result);
        // The upload is complete once the server holds the file, the device's avatar mentions its
        // md5, and the 头像 setting is stored.
        waitFor(() -> server.files.containsKey(spec.md5) && device.avatar.contains(spec.md5)
                && !setting("头像").isEmpty());
        assertTrue(server.files.containsKey(spec.md5));
        assertEquals(result.getStringExtra("sailingImage"), setting("头像"));
        page.goBack();
        shadowOf(me).receiveResult(personal, shadowOf(page).getResultCode(), null);
        CircleImageView shown = me.findViewById(R.id.icon);
        // The icon loads asynchronously; the test expects the shown drawable to be 240 pixels
        // wide.
        waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 240);
        assertEquals(240, shown.getDrawable().getIntrinsicWidth());
    }
}
