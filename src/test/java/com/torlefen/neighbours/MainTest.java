/*
 * Checks MainActivity for a resident already bound to estate 1001. residentMain seeds a full
 * device record on the server, expects LoginActivity to go straight to MainActivity, and waits
 * until the news list has an adapter. find walks a view tree depth-first, button uses it to find a
 * button by its text under the button pager, and click taps that button and returns the intent it
 * started. The tests cover the notice URL, the news list and each button's target, the notice
 * timer ending with the screen, and the prompt shown when an id is not bound.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.torlefen.base.Convert;
import com.torlefen.server.NeighboursServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

    /** A resident of estate 1001 whose id is bound logs in; returns the main screen. */
    public static MainActivity residentMain(String phone) {
        NeighboursServer.Device d = new NeighboursServer.Device();
        // Project, region, id code and focus are all filled in, so the test expects login to open
        // the main screen without asking for anything.
        d.id = Convert.getUUID(RuntimeEnvironment.getApplication());
        d.phone = phone;
        d.name = "张三";
        d.password = "Pw3xYz7Q-long";
        d.projectID = 1001;
        d.regionID = 7;
        d.idCode = "310101199001011234";
        d.focus.add(1001);
        server.devices.put(d.id, d);
        LoginActivity login = LoginFlowTest.agree();
        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The news list is filled from a server reply, so the screen is returned only once its
        // adapter exists.
        waitFor(() -> ((ListView) activity.findViewById(R.id.newslist)).getAdapter() != null);
        return activity;
    }

    /** The first view in v's tree that matches, null when none does. */
    static View find(View v, java.util.function.Predicate<View> match) {
        // The view itself is tested before its children, so a matching parent wins over a matching
        // child.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                // The first child subtree with a match ends the loop; later siblings are never
                // searched.
                if (found != null) return found;
            }
        return null;
    }

    /** The main screen's button with the text, null when there is none. */
    static Button button(Activity main, String text) {
        // The search is confined to buttonpager, so views with the same text elsewhere are
        // ignored; no match gives null, and click would then throw.
        return (Button) find(main.findViewById(R.id.buttonpager),
                v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
    }

    static Intent click(Activity activity, String text) {
        button(activity, text).performClick();
        return next(activity);
    }

    @Test
    public void buttonsNoticeAndNews() {
        MainActivity main = residentMain("13800000040");
        assertEquals(server.projectUrl(1001) + "notice.aspx?projectID=1001",
                shadowOf((WebView) main.findViewById(R.id.noticeview)).getLastLoadedUrl());
        ListView news = main.findViewById(R.id.newslist);
        // The test expects three news items from the server.
        assertEquals(3, news.getAdapter().getCount());

        Intent list = click(main, "新闻");
        assertEquals(NewsListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getStringExtra("argument").contains("NewsList"));
        assertEquals(GzrypjActivity.class.getName(), click(main, "工作人员评价").getComponent().getClassName());
        Intent page = click(main, "政策");
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.projectUrl(1001) + "policy.html", page.getStringExtra("url"));
        assertEquals(WebFunctionActivity.class.getName(), click(main, "常见问题").getComponent().getClassName());
        assertEquals("com.torlefen.neighbours.assign.AgencyStep1Activity", click(main, "签约").getComponent().getClassName());

        // A tap on news row 0 starts NewsDetailActivity directly, with no wait, and passes the
        // item's ID, which the test expects to be 3.
        news.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("ID", 0));

        // With the 界面设置 setting removed, a new screen is built without it and is still expected to
        // load the same notice URL.
        main.getSharedPreferences("Setting", 0).edit().remove("界面设置").commit();
        org.robolectric.android.controller.ActivityController<MainActivity> bare =
                Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        assertEquals(server.projectUrl(1001) + "notice.aspx?projectID=1001",
                shadowOf((WebView) bare.get().findViewById(R.id.noticeview)).getLastLoadedUrl());
        bare.destroy();
        try { // the notice reloads ended with the screen
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so reaching fail() would mean destroy left the timer running.
            bare.get().timer.schedule(new java.util.TimerTask() { public void run() { } }, 1000);
            fail();
        } catch (IllegalStateException stopped) {
        }
    }

    @Test
    public void aSpecialButtonAsksForABoundId() {
        MainActivity main = residentMain("13800000041");
        // The id is cleared only in the local settings while the server record keeps it, and the
        // button is expected to show a Snackbar instead of starting a screen.
        main.getSharedPreferences("Setting", 0).edit().putString("身份证", "").commit();
        button(main, "工作人员评价").performClick();
        java.util.function.Predicate<View> snackbar = v -> v instanceof android.support.design.widget.Snackbar.SnackbarLayout;
        // The Snackbar appears after a looper pass, so the decor view is searched for its layout
        // until one shows up.
        waitFor(() -> find(main.getWindow().getDecorView(), snackbar) != null);
        assertNotNull(find(main.getWindow().getDecorView(), snackbar));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
