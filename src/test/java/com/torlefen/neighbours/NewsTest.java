/*
 * Robolectric tests of the resident's news screens, run against the test server from AppTestBase
 * after MainTest.residentMain logs a resident in. Each test builds an activity from an intent,
 * uses waitFor until the asynchronous loads have filled adapters or WebViews, then drives clicks
 * and checks the activities that get started. The first test walks the three list kinds opened
 * from main screen buttons. The second reads one news item and exercises commenting, replying and
 * voting. The third shows picture news and shares a news item to WeChat.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.server.NeighboursServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestBase {
    /**
     * Main screen of the resident logged in by login(); the list screens are started from intents
     * taken from its buttons through MainTest.click.
     */
    MainActivity main;

    @Before
    public void login() {
        // Runs before every test, so each test starts from a freshly built main screen for this
        // phone number.
        main = MainTest.residentMain("13800000050");
    }

    /**
     * Returns the newslist ListView of any of the list screens once an adapter has been set, which
     * marks the end of its load; counts are checked only after this.
     */
    static ListView loaded(android.app.Activity page) {
        ListView list = page.findViewById(R.id.newslist);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void newsListsFromBothServersOpenTheirDetails() {
        // MainTest.click yields the intent the "新闻" button would start, and building the activity
        // from it runs the list screen directly.
        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class, MainTest.click(main, "新闻")).setup().get();
        ViewPager ads = news.findViewById(R.id.adpager);
        // The ad pager loads separately from the list, so both ads are awaited before counting.
        waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 2);
        assertEquals(2, ads.getAdapter().getCount());
        ListView list = loaded(news);
        // The general list has three items, and the item at position 1 opens PictureNewsActivity
        // titled "新闻详情" rather than the plain detail screen.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        Intent picture = shadowOf(news).getNextStartedActivity();
        assertEquals(PictureNewsActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("新闻详情", picture.getStringExtra("title"));

        // Project news rows open PrjNewsDetailActivity, which shows its text through
        // loadDataWithBaseURL; the test waits for that call and then searches the HTML it passed.
        NewsListActivity project = Robolectric.buildActivity(NewsListActivity.class, MainTest.click(main, "项目动态")).setup().get();
        list = loaded(project);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent prj = shadowOf(project).getNextStartedActivity();
        assertEquals(PrjNewsDetailActivity.class.getName(), prj.getComponent().getClassName());
        PrjNewsDetailActivity detail = Robolectric.buildActivity(PrjNewsDetailActivity.class, prj).setup().get();
        waitFor(() -> shadowOf((android.webkit.WebView) detail.findViewById(R.id.webpage)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.webpage)).getLastLoadDataWithBaseURL().data.contains("签约请携带身份证"));

        // The house list has one item, which opens VilageActivity with three tabs; the tab at
        // index 1 is "周边配套".
        NewsListActivity houses = Robolectric.buildActivity(NewsListActivity.class, MainTest.click(main, "房源信息")).setup().get();
        list = loaded(houses);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent vilage = shadowOf(houses).getNextStartedActivity();
        assertEquals(VilageActivity.class.getName(), vilage.getComponent().getClassName());
        VilageActivity tabs = Robolectric.buildActivity(VilageActivity.class, vilage).setup().get();
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("周边配套", pager.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void readCommentReplyAgreeAndDisagree() {
        // The detail screen is started directly with news ID 1 and the same extras a list click
        // passes.
        Intent intent = new Intent(main, NewsDetailActivity.class).putExtra("ID", 1).putExtra("title", "新闻详情");
        NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        // The HTML and the comments load separately, so the test waits on both before it counts.
        waitFor(() -> page.html.length() > 0 && page.commentAdapter.getCount() > 0);
        assertTrue(page.html.contains("<b>邻里服务</b>"));
        // a hot comment and its header, an empty user section with its header
        assertEquals(3, page.commentAdapter.getCount());

        View panel = page.findViewById(R.id.news_detail_reply);
        // The fab shows a snackbar, and only its action button opens the reply panel, so the test
        // waits for that button to reach the decor view.
        page.findViewById(R.id.fab).performClick();
        waitFor(() -> page.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action) != null);
        page.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText content = panel.findViewById(R.id.reply_content1);
        content.setText("写得好");
        // Submitting with no comment chosen posts a new comment, and the adapter grows from 3 rows
        // to 4.
        panel.findViewById(R.id.reply_yes).performClick();
        waitFor(() -> page.commentAdapter.getCount() == 4);
        assertEquals(4, page.commentAdapter.getCount());

        ViewPager pager = page.findViewById(R.id.viewpager);
        // Comment rows are read from commentLv, which is only usable once page 1 of the pager has
        // been shown and laid out.
        pager.setCurrentItem(1);
        waitFor(() -> page.commentLv != null && page.commentLv.getChildCount() > 0);
        // Row 1 is the hot comment "很方便", which the reply posted below quotes.
        View row = page.commentLv.getAdapter().getView(1, null, page.commentLv);
        row.findViewById(R.id.reply).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.reply_no).performClick(); // cancelled with no field focused
        // Cancelling hides the panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Opening the panel from a row makes the next submit a reply to that comment; the same
        // EditText is reused.
        row.findViewById(R.id.reply).performClick();
        content.setText("同意楼上");
        panel.findViewById(R.id.reply_yes).performClick();
        waitFor(() -> page.commentAdapter.getCount() == 5);
        assertEquals(5, page.commentAdapter.getCount());
        // the new comment under 用户评论, with the city of the poster's project; the reply quotes its comment
        View mine = page.commentLv.getAdapter().getView(3, null, page.commentLv);
        assertEquals("写得好", ((TextView) mine.findViewById(R.id.reply_content)).getText().toString());
        assertEquals("上海市", ((TextView) mine.findViewById(R.id.reply_city)).getText().toString());
        View reply = page.commentLv.getAdapter().getView(4, null, page.commentLv);
        assertEquals("同意楼上", ((TextView) reply.findViewById(R.id.reply_content)).getText().toString());
        LinearLayout quoted = reply.findViewById(R.id.reply_parent);
        assertEquals("很方便", ((TextView) quoted.getChildAt(0).findViewById(R.id.reply_content)).getText().toString());

        Button yes = row.findViewById(R.id.reply_yes);
        String before = yes.getText().toString();
        // lastTime holds the time of the last vote, and a vote soon after it is refused with
        // "推的太快了!". Moving it back 10 seconds lets this agree vote through. The disagree click
        // right after it is refused, because that vote has just updated lastTime. The second
        // backdating then lets disagree reach 1.
        page.lastTime.add(Calendar.SECOND, -10);
        yes.performClick();
        waitFor(() -> !yes.getText().toString().equals(before));
        // The vote count is the button's own text, so agree goes from the parsed value before to
        // that value plus 1.
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(yes.getText().toString()));
        Button no = row.findViewById(R.id.reply_no);
        no.performClick();
        assertEquals("推的太快了!", ShadowToast.getTextOfLatestToast());
        page.lastTime.add(Calendar.SECOND, -10);
        no.performClick();
        waitFor(() -> no.getText().toString().equals("1"));
        assertEquals("1", no.getText().toString());
    }

    @Test
    public void pictureNewsShowsItsImagesAndSharesToWeChat() {
        Intent intent = new Intent(main, PictureNewsActivity.class).putExtra("ID", 2).putExtra("title", "新闻详情");
        PictureNewsActivity page = Robolectric.buildActivity(PictureNewsActivity.class, intent).setup().get();
        ViewPager pager = page.findViewById(R.id.picturepager);
        // Waits until the first page of the pager is an ImageView whose image has arrived and been
        // set.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0
                && pager.getChildAt(0) instanceof ImageView && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

        // With the wx_ extras the done button reads "分享" and opens a share dialog; wx_icon uses
        // the same name,,md5,length form as the file callbacks in WebTest.
        Intent shared = new Intent(main, NewsDetailActivity.class).putExtra("ID", 1).putExtra("title", "新闻详情")
                .putExtra("wx_title", "邻里服务上线").putExtra("wx_icon", "gate.png,,aae14068e1767d51bf209077763245e6,187")
                .putExtra("wx_date", "2024-05-01").putExtra("wx_publisher", "物业");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, shared).setup().get();
        Button share = detail.findViewById(R.id.done);
        assertEquals("分享", share.getText().toString());
        share.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The toscene button of the share dialog sends the request to WeChat.
        dialog.findViewById(com.torlefen.sailinglibrary.R.id.toscene).performClick();
        // WeChat's API got the request; WeChat is not installed here, so the SDK refuses to send it
        String wx = ShadowLog.getLogs().stream().map(l -> l.msg).collect(java.util.stream.Collectors.joining("\n"));
        assertTrue(wx.contains("createWXAPI, appId = " + Constants.APP_ID));
        assertTrue(wx.contains("sendReq"));
    }
}
