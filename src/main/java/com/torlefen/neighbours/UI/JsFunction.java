/*
 * Bridge object exposed to page scripts. Each annotated method takes a call from the WebView and
 * forwards it, with this object as the first argument, to the owning JsFunctionPage through
 * runOnUiThread. The image methods first download the image into the cache on the calling thread,
 * so the page's handler can read it from there. setBackPage stores how back navigation should
 * behave, in fields that the page reads.
 */
package com.torlefen.neighbours.UI;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torlefen.base.Convert;
import com.torlefen.neighbours.JsFunctionPage;

/**
 * 网页脚本中的window.SailingMobile：每个方法在界面线程上交给JsFunctionPage处理
 */
public class JsFunction {
    public WebView _webView;
    /** 0：返回时在网页的历史中后退；其他：离开页面 */
    public int _backPagetype = 0;
    /** 不为null时返回到这个地址 */
    public String _backPageUrl = null;
    /**
     * The page serves both as the Context for caching and as the target of every forwarded call.
     */
    final JsFunctionPage _page;

    public JsFunction(JsFunctionPage page, WebView webView) {
        _page = page;
        _webView = webView;
    }

    /** 先在这个线程上下载（缓存）图像，界面线程再从缓存中读取 */
    void cacheImage(String src) {
        // Blocks the bridge thread until the download finishes or fails. The cache name is the
        // text after the last '/', and the page must read the image back under that name.
        Convert.BitMapFromWeb(_page, src, src.substring(src.lastIndexOf('/') + 1), 0, 0);
    }

    @JavascriptInterface
    public void viewFullImage(final String src) {
        cacheImage(src);
        // JavascriptInterface methods run on a background thread, and views may only be touched on
        // the UI thread, so the handler is posted there.
        _page.runOnUiThread(() -> _page.viewFullImage(this, src));
    }

    @JavascriptInterface
    public void saveImage(final String src, final String filename) {
        cacheImage(src);
        _page.runOnUiThread(() -> _page.saveImage(this, src, filename));
    }

    @JavascriptInterface
    public void selectImage(final String functionName) {
        _page.runOnUiThread(() -> _page.selectImage(this, functionName));
    }

    @JavascriptInterface
    public void selectImageMax(final int max, final String functionName) {
        _page.runOnUiThread(() -> _page.selectImageMax(this, max, functionName));
    }

    @JavascriptInterface
    public void scanBarCode(final String functionName) {
        _page.runOnUiThread(() -> _page.scanBarCode(this, functionName));
    }

    @JavascriptInterface
    public void checkFaceLiveness(final String idNumber, final String name, final int liveness, final String functionName) {
        _page.runOnUiThread(() -> _page.checkFaceLiveness(this, idNumber, name, liveness, functionName));
    }

    @JavascriptInterface
    public void sign(final String functionName) {
        _page.runOnUiThread(() -> _page.sign(this, functionName));
    }

    @JavascriptInterface
    public void sureVideo(final String content, final int delay, final String functionName) {
        _page.runOnUiThread(() -> _page.sureVideo(this, content, delay, functionName));
    }

    @JavascriptInterface
    public void setBackPage(final int type, final String url) {
        // Writing the fields on the UI thread keeps them consistent with the UI-thread code that
        // reads them.
        _page.runOnUiThread(() -> {
            _backPagetype = type;
            _backPageUrl = url;
        });
    }
}
