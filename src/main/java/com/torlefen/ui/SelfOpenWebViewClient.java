/*
 * Keeps http and https links in the same WebView and hands any other scheme to the system as a
 * VIEW intent. When starting that intent throws, it returns false so the WebView handles the URL
 * itself.
 */
package com.torlefen.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页中的链接在同一个WebView中打开；其他协议（tel:、mailto:等）交给系统
 */
public class SelfOpenWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            view.loadUrl(url);
            return true;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
