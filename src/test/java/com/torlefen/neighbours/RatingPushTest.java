/*
 * Tests staff rating, push messages and returning from the Me screen, each from a main screen
 * logged in with this class's phone number. The rating test submits a score and a text, then
 * builds the screen again to check that the row has become read-only. The push test waits for the
 * device's push token to reach the test server, then broadcasts PushService.ACTION intents and
 * checks what the main screen opens or reloads. The Me test rewrites the stored project settings
 * and feeds result codes back to the main screen.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torlefen.base.Convert;
import com.torlefen.neighbours.push.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingPushTest extends AppTestBase {
    MainActivity main;

    @Before
    public void login() {
        main = MainTest.residentMain("13800000060");
    }

    /**
     * Once GzrypjActivity has loaded, its list layout holds two children and the second is the
     * ListView of staff rows; the child count is how the test knows loading has finished.
     */
    static ListView stage(GzrypjActivity page) {
        LinearLayout list = page.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        return (ListView) list.getChildAt(1);
    }

    @Test
    public void rateStaffThenTheRowIsReadOnly() {
        Intent intent = MainTest.click(main, "工作人员评价");
        ActivityController<GzrypjActivity> shown = Robolectric.buildActivity(GzrypjActivity.class, intent).setup();
        ListView staff = stage(shown.get());
        // Window focus is delivered, and the test then waits until the staff list has been laid
        // out with a nonzero height.
        shown.windowFocusChanged(true);
        waitFor(() -> staff.getHeight() > 0);
        assertEquals(View.VISIBLE, staff.getVisibility());
        assertTrue(staff.getHeight() > 0);
        assertEquals(2, staff.getAdapter().getCount());
        View row = staff.getAdapter().getView(0, null, staff);
        // The fourth star gives the score that is later read back as 分值 "4".
        row.findViewById(R.id.list_start4).performClick();
        staff.getAdapter().getView(1, null, staff); // another row is bound before the submit
        ((EditText) row.findViewById(R.id.list_pj)).setText("耐心细致");
        // the submit button takes the staff member's 经办人产权情况ID as its id
        row.findViewById(9001).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        // A new activity from the same intent loads from the server again, so the checks below see
        // the stored rating and not the old views.
        GzrypjActivity again = Robolectric.buildActivity(GzrypjActivity.class, intent).setup().get();
        ListView reloaded = stage(again);
        View rated = reloaded.getAdapter().getView(0, null, reloaded);
        assertEquals("耐心细致", ((EditText) rated.findViewById(R.id.list_pj)).getText().toString());
        assertEquals("4", ((com.torlefen.data.SJson) reloaded.getAdapter().getItem(0)).getValue("分值"));
        // A rated row has its text field disabled and its submit button hidden, while the unrated
        // row keeps its button visible.
        assertFalse(rated.findViewById(R.id.list_pj).isEnabled());
        assertEquals(View.INVISIBLE, rated.findViewById(R.id.submit).getVisibility());
        View other = reloaded.getAdapter().getView(1, null, reloaded);
        assertEquals(View.VISIBLE, other.findViewById(9002).getVisibility());
    }

    @Test
    public void pushTokenAndMessages() {
        String device = Convert.getUUID(RuntimeEnvironment.getApplication());
        // The server keys devices by Convert.getUUID; the push token arrives there asynchronously
        // after login, so the test waits until toastUri is non-empty.
        waitFor(() -> !server.devices.get(device).toastUri.isEmpty());
        assertFalse(server.devices.get(device).toastUri.isEmpty());

        // A clicked push message names the "新闻" function with ID "3" in its data, and main opens
        // NewsDetailActivity with that ID as the int 3.
        Intent clicked = new Intent(PushService.ACTION).setPackage(main.getPackageName())
                .putExtra("message", "{\"功能\":{\"名称\":\"新闻\",\"数据\":{\"ID\":\"3\",\"新闻种类ID\":\"3\"}}}")
                .putExtra("clicked", true);
        main.sendBroadcast(clicked);
        Intent opened = next(main);
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("ID", 0));

        WebView notice = main.findViewById(R.id.noticeview);
        // The count is taken first, so an unclicked "签约率" message can be shown to cause exactly
        // one reload of the notice WebView.
        int reloads = shadowOf(notice).getReloadInvocations();
        main.sendBroadcast(new Intent(PushService.ACTION).setPackage(main.getPackageName())
                .putExtra("message", "{\"功能\":{\"名称\":\"签约率\",\"数据\":{}}}"));
        waitFor(() -> shadowOf(notice).getReloadInvocations() > reloads);
        assertEquals(reloads + 1, shadowOf(notice).getReloadInvocations());
    }

    @Test
    public void backFromMe() {
        main.findViewById(R.id.me).performClick();
        // The Me button starts MeActivity for a result, and the result codes below are fed back
        // through that intent.
        Intent me = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MeActivity.class.getName(), me.getComponent().getClassName());
        // The project is switched to 1002 on the server and in the "Setting" preferences. 界面设置
        // lists only a "新闻" item, so after result code 2 main has no "签约" button. The notice URL
        // becomes projectUrl(1002) + "notice.aspx?projectID=1002", built from 消息页 and the project
        // ID.
        server.devices.get(Convert.getUUID(RuntimeEnvironment.getApplication())).projectID = 1002;
        main.getSharedPreferences("Setting", 0).edit().putString("服务器地址", server.projectUrl(1002))
                .putString("当前项目ID", "1002").putString("界面设置",
                        "{\"消息页标题\":\"\",\"消息页\":\"notice.aspx\",\"消息页刷新间隔\":\"1\",\"子项\":[{\"名称\":\"新闻\",\"功能\":\"新闻\",\"特殊\":\"0\",\"图标\":\"0\",\"参数\":\"{}\"}]}").commit();
        shadowOf(main).receiveResult(me, 2, null);
        assertEquals(server.projectUrl(1002) + "notice.aspx?projectID=1002",
                shadowOf((WebView) main.findViewById(R.id.noticeview)).getLastLoadedUrl());
        assertNull(MainTest.button(main, "签约"));
        ListView news = main.findViewById(R.id.newslist);
        waitFor(() -> news.getAdapter().getCount() == 2);
        assertEquals(2, news.getAdapter().getCount());
        WebView notice = main.findViewById(R.id.noticeview);
        // Waits until the notice WebView has been reloaded at least once.
        waitFor(() -> shadowOf(notice).getReloadInvocations() > 0);
        assertTrue(shadowOf(notice).getReloadInvocations() > 0);
        // With 界面设置 removed, result code 2 leaves the last loaded notice URL on project 1002.
        main.getSharedPreferences("Setting", 0).edit().remove("界面设置").commit();
        shadowOf(main).receiveResult(me, 2, null);
        assertEquals(server.projectUrl(1002) + "notice.aspx?projectID=1002",
                shadowOf((WebView) main.findViewById(R.id.noticeview)).getLastLoadedUrl());
        // Result code 3 finishes the main screen.
        shadowOf(main).receiveResult(me, 3, null);
        assertTrue(main.isFinishing());
    }
}
