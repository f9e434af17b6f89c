/*
 * Shows one project news item in a WebView. onInit reads the news ID from the intent, builds a
 * ProjectService whose InvokeResult renders the "NewsDetail" reply, and then requests that reply.
 * The reply is parsed as JSON, turned into HTML by JsonToHtml and loaded with "news:" plus the ID
 * as its base URL; AddWebFunction then attaches the page's script functions.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torlefen.data.SJson;
import com.torlefen.neighbours.service.ProjectService;

public class PrjNewsDetailActivity extends JsFunctionPage {

    ProjectService ps;
    /**
     * Stays 0 when the intent carries no "ID".
     */
    int newsID=0;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_prjnews_detail);
        bHaveBackButton = true;
        Intent intent = getIntent();
        newsID = intent.getIntExtra("ID", 0);
        // Built with server address and password; replies to any other function name are ignored.
        ps = new ProjectService(deviceUniqueId, getMobile(), getServerUrl(), getPassword() ) {
            @Override
            protected void InvokeResult(String function, Object ret) {
                if (function.equals("NewsDetail"))
                {
                    String text = ret.toString();
                    WebView webView = (WebView)findViewById(R.id.webpage);
                    // Cached content is used when present; the network is used otherwise.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webView.getSettings().setDefaultTextEncodingName("UTF-8");
                    //启用js
                    webView.getSettings().setJavaScriptEnabled(true);
                    SJson json = new SJson();
                    if (json.Parse(text))
                    {
                        // If parsing fails nothing is loaded, but AddWebFunction below still runs.
                        String html = JsonToHtml( json );
                        if (html!=null && webView!=null)
                        webView.loadDataWithBaseURL("news:"+newsID, html, "text/html", "UTF-8", null);
                    }
                    AddWebFunction(webView);
                }
            }
        };
        // The reply comes back through InvokeResult above.
        ps.NewsDetail(newsID);
    }

    @Override
    protected boolean OnMessage(String msg) {
        // This page handles no messages itself.
        return false;
    }
}
