/*
 * Shows one web page whose address comes from the "url" extra, and routes back navigation through
 * the page's JsFunction settings. onInit configures the layout's WebView only when that address is
 * non-empty. It sets a title-tracking chrome client, enables DOM storage and JavaScript, applies
 * zoom when "canZoom" is true, then builds the full URL, loads it and registers the view. Both the
 * back key and goBack let the first JsFunction decide between in-page navigation and leaving.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlefen.neighbours.UI.JsFunction;
import com.torlefen.ui.SelfOpenWebViewClient;

public class WebPageActivity extends JsFunctionPage{
	/**
	 * Shared by onInit, the title callback and goBack.
	 */
	WebView wv;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_web_page);
		bHaveBackButton = true;
		
		Intent mIntent = getIntent();
        String url = mIntent.getStringExtra("url");
        wv = (WebView) findViewById(R.id.webpage);
        // With a missing or empty address, nothing is configured, loaded or registered.
        if(url != null && url.length() > 0){
        	wv.setWebChromeClient(new WebChromeClient(){

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					String curUrl = wv.getUrl();
					//如果标题意义，则设置Activity的标题
					if(!curUrl.contains(title)){
						TextView tv = (TextView) findViewById(R.id.title);
						if(tv != null){
							if(title != null)
								setTitle(title);
							// getTitle is used so a null title still shows the existing activity
							// title.
							tv.setText(getTitle());
						}
					}
				}
        		
        	});
        	
        	wv.setFocusable(true); 
        	wv.setFocusableInTouchMode(true); 
        	wv.setWebViewClient(new SelfOpenWebViewClient());
        	wv.getSettings().setDomStorageEnabled(true);        		
        	wv.getSettings().setJavaScriptEnabled(true);
        	wv.getSettings().setLoadsImagesAutomatically(true);
        	boolean bSupportZoom = mIntent.getBooleanExtra("canZoom", false);
			if(bSupportZoom){
				wv.getSettings().setSupportZoom(true); 
				wv.getSettings().setUseWideViewPort(true); 
				wv.getSettings().setBuiltInZoomControls(true); 
				wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
				wv.getSettings().setLoadWithOverviewMode(true);
			}
			
			// A relative address is prefixed with svrAddress; the query separator then follows the
			// same rule as the tab pages.
			if(url.indexOf("http") < 0){
				url = svrAddress+url;
			}
			url+=(url.indexOf('?') < 0 )? "?" : "&";
			url += "cqqkid=" + getSettingString("产权情况ID");
        	wv.loadUrl(url);
			
			AddWebFunction(wv);
        }
        
	}

	@Override
	protected boolean OnMessage(String jsdata) {
		return false;
	}

	
	@Override
	public void goBack(){
		
		// Only the first registered JsFunction decides back behaviour.
		JsFunction jf = jsFunctionArray.get(0);
		// Back page type 0 with web history loads _backPageUrl when it is set, or else steps back
		// in history. Any other case falls through to the superclass.
		if(jf._backPagetype == 0 && wv.canGoBack()){
			
			if(jf._backPageUrl != null){
				wv.loadUrl(jf._backPageUrl);
			}
			else
				wv.goBack();
		} else {
			super.goBack();
		}
			
	}

	@Override
    public void onBackPressed() {
		
    	// The back key is routed through goBack so in-page history is tried before leaving the
    	// activity.
    	goBack();    	
    }	
}
