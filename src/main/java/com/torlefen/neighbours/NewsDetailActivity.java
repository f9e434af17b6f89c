/*
 * Shows a news item in a ViewPager with the article in a WebView on page 0 and, only when
 * commenting is allowed, the inherited comment list on page 1. The NewsDetail result is turned
 * into HTML with JsonToHtml and stored. Whichever comes second, that result or the WebView's
 * creation, loads the stored HTML. Title, icon, date and publisher intent extras enable a share
 * button, and the action bar title gains or loses "评论" as the pager scrolls.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;

public class NewsDetailActivity extends NewsCommentPageActivity {

    @Override
    void ServiceFunction(String name, String result) {
        // Only the detail result is used; any other name is ignored.
        if (name.equals("NewsDetail")) {
            SJson js = new SJson();
            if (js.Parse(result)) {
                html=JsonToHtml(js);
                // wv stays null until the pager builds page 0, which then loads the stored html
                // itself.
                if(html!=null&&wv!=null)
                    wv.loadDataWithBaseURL("news:" + id, html, "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // Must come before super.onInit, which looks up views in this layout.
        setContentView(R.layout.activity_news_detail);
        super.onInit(savedInstanceState);
        Intent intent = getIntent();
        wx_title = intent.getStringExtra("wx_title");
        wx_icon = intent.getStringExtra("wx_icon");
        wx_date = intent.getStringExtra("wx_date");
        wx_publisher = intent.getStringExtra("wx_publisher");
        // The share button appears only when a non-empty title was passed.
        if (wx_title != null && !wx_title.isEmpty()) {
            Button btn = (Button) findViewById(R.id.done);
            btn.setText("分享");
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bitmap bmp = Convert.drawableToBitmap(new SailingImage(wx_icon).getImage(NewsDetailActivity.this, true));
                    Tools.shareToWX(
                            NewsDetailActivity.this,
                            Constants.APP_ID,
                            "https://www.newsportal.example/MobileService/NewsView.aspx?id=" + id,
                            wx_title,
                            String.format("%s\n%s", wx_publisher, wx_date),
                            bmp, "News");

                }
            });
        }
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // With commenting disabled the pager has a single page, so the comment list is
                // never built.
                return canComment ? 2 : 1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    wv = new WebView(NewsDetailActivity.this);
                    wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    container.addView(wv);

                    wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    wv.getSettings().setDefaultTextEncodingName("UTF-8");
                    wv.getSettings().setJavaScriptEnabled(true);
                    // html starts as an empty string, so an empty page loads until the detail
                    // result arrives, unless JsonToHtml has returned null.
                    if (html != null)
                        wv.loadDataWithBaseURL("news:" + id, html, "text/html", "UTF-8", null);
                    AddWebFunction(wv);
                    return wv;
                } else
                    return instantiateComment(container);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Both branches of instantiateItem return the view they added, so identity is
                // enough to match a page.
                return view == o;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Fires repeatedly while dragging, with i the leftmost visible page; page 0 strips
                // "评论", and the indexOf check keeps later pages from appending it more than once.
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    String s=bar.getTitle().toString();
                    if(i==0)
                        bar.setTitle(s.replace("评论",""));
                    else if(s.indexOf("评论")<0)
                        bar.setTitle(s+"评论");
                }
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    String html = "";
    ViewPager pager = null;
    WebView wv = null;

    String wx_title = "";
    String wx_icon = "";
    String wx_date = "";
    String wx_publisher = "";
}
