/*
 * Builds a tabbed pager of web views from a JSON array passed as the "argument" intent extra. Each
 * element supplies a "链接" address, a "能够缩放" zoom flag and a "栏目名" tab name. The loop turns each
 * element into a ScrollWebView with JavaScript enabled and registers it with AddWebFunction. It
 * then adds the view to mpa, and the pager and tab strip are bound once every element is
 * processed.
 */
package com.torlefen.neighbours;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.torlefen.control.SPagerAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.ui.PagerSlidingTabStrip;
import com.torlefen.ui.ScrollWebView;
import com.torlefen.ui.SelfOpenWebViewClient;

public class WebFunctionActivity extends JsFunctionPage {

	private SPagerAdapter mpa;
	private PagerSlidingTabStrip mTabs;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_web_function);
		bHaveBackButton = true;
		
		Bundle exdata = getIntent().getExtras();
		// The whole tab list arrives as one JSON string and is parsed into zjs.
		String strdata = exdata.getString("argument");
		SJson zjs = new SJson();
		zjs.Parse(strdata);
		
		mpa = new SPagerAdapter() {
			
			@Override
			public void SetViewContent(int position, String title, View v) {

			}
		};


		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		// 初始化WebView
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		for(int i=0; i < zjs.ArrayLength(); i++){
			SJson cdata = zjs.get(i);
			String url = cdata.getValue("链接");
			
			// The "能够缩放" value is converted with DataTypeConv.ToBoolean.
			boolean bSupportZoom = DataTypeConv.ToBoolean(cdata.getValue("能够缩放"));
			
			
			ScrollWebView wv = new ScrollWebView(this);
			wv.setLayoutParams(lp);
			wv.setWebViewClient(new SelfOpenWebViewClient());
			wv.getSettings().setJavaScriptEnabled(true);
			if(bSupportZoom){
				wv.getSettings().setSupportZoom(true); 
				wv.getSettings().setUseWideViewPort(true); 
				wv.getSettings().setBuiltInZoomControls(true); 
				wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
				wv.getSettings().setLoadWithOverviewMode(true);
			}
        	if(url != null){
				// Any address without "http" in it is prefixed with the "服务器地址" setting. For
				// example, "page.aspx" becomes that setting followed by "page.aspx".
				if(url.indexOf("http") < 0){
					url = getSettingString("服务器地址")+url;
				}
				// The separator depends on an existing query. With an ID of 5, "a.aspx" becomes
				// "a.aspx?cqqkid=5" and "a.aspx?x=1" becomes "a.aspx?x=1&cqqkid=5".
				url+=(url.indexOf('?') < 0 )? "?" : "&";
				url += "cqqkid=" + getSettingString("产权情况ID");
        		wv.loadUrl(url);
        	}
        	// Registration and the tab are added even when there is no address, leaving that tab's
        	// view unloaded.
        	AddWebFunction(wv);
        	
			mpa.AddView(cdata.NameAt("栏目名").toString(), wv);
		}
		
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(mpa);
		mTabs.setViewPager(pager);
		
	}

	@Override
	protected boolean OnMessage(String jsdata) {
		return false;
	}

}
