/*
 * Builds a tabbed pager of web views describing one village, whose ID comes from the "ID" intent
 * extra. onInit asks ProjectService for VilageDetail. The callback parses the reply as a
 * dictionary and reads tab names from its "选项卡" array. For each name with a matching entry, it
 * creates a ScrollWebView, registers it with AddWebFunction and adds it to mpa. Only after the
 * loop are the ViewPager and tab strip bound to the adapter.
 */
package com.torlefen.neighbours;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.torlefen.control.SPagerAdapter;
import com.torlefen.data.SJavascript.SJException;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;
import com.torlefen.data.SJsonStringValue;
import com.torlefen.data.SNewJson;
import com.torlefen.neighbours.service.ProjectService;
import com.torlefen.ui.PagerSlidingTabStrip;
import com.torlefen.ui.ScrollWebView;
import com.torlefen.ui.SelfOpenWebViewClient;

public class VilageActivity extends JsFunctionPage {

	private SPagerAdapter mpa;
	private PagerSlidingTabStrip mTabs;
	ProjectService ps;
	
	/**
	 * Stays 0 when the intent carries no "ID" extra. It is also used in the base URL of generated
	 * pages.
	 */
	int vilageID = 0;
	
	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_vilage);
		bHaveBackButton = true;
		vilageID = getIntent().getIntExtra("ID",0);
		mpa = new SPagerAdapter(){
			
			@Override
			public void SetViewContent(int position, String title, View v){
			}
			
		};
		
		
		// Declared final because the anonymous ProjectService callback below captures it.
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		ps = new ProjectService(deviceUniqueId, getMobile(),getServerUrl(), getPassword()){
			
			@Override
			protected void InvokeResult(String cmd, Object data) {
				// Replies to any other command are ignored.
				if(cmd.equals("VilageDetail") == false)
					return;
				String sdata = data.toString();
				try {
					SJsonDictionary tb = SJsonDictionary.cast(SNewJson.parse(sdata)) ;
					if(tb == null)
						return;
					SJsonArray arr = SJsonArray.cast(tb.getAt("选项卡"));
					if(arr == null){
						// When the reply has no usable "选项卡" array, these three fixed tab names
						// are looked up instead.
						arr = new SJsonArray(new String[]{"基本介绍","周边配套","房型示意"});
					}
					String name =null,url = null;
					for(int i=0; i < arr.count(); i++){
						name = arr.getAt(i).stringValue();
						SNewJson o = tb.getAt(name);
						// A name with no entry in the dictionary gets no page, because the block
						// below needs a non-null entry.
						if(o == null)
							url = "";
						else
							url = JsonToHtml(o);
						if(o != null){
							// An entry whose HTML comes out empty is skipped unless it is a plain
							// string value.
							if(url == null || url.length()==0) {
								if(o instanceof SJsonStringValue == false)
									continue;
							}
							WebView a  = new ScrollWebView(VilageActivity.this);
							a.setLayoutParams(lp);
							
							a.getSettings().setDefaultTextEncodingName("UTF-8");
							
							a.setWebViewClient(new SelfOpenWebViewClient());							
							a.getSettings().setJavaScriptEnabled(true);
							mpa.AddView(name, a);
							AddWebFunction(a);
							// A null result from JsonToHtml loads the server address followed by
							// the entry's string. Any other result is loaded as inline HTML under
							// the base URL "Vilage:" plus the village ID, with cache-first mode.
							if( url == null ){
								a.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
								a.loadUrl(svrAddress + o.stringValue());
							} else {
								a.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
								a.loadDataWithBaseURL("Vilage:"+vilageID, url, "text/html", "UTF-8", null);
							}
							
						}
					}
					// Binding happens after the loop, so the adapter already holds every page when
					// the tab strip reads it.
					ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
					pager.setAdapter(mpa);
		
					mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
					mTabs.setViewPager(pager);
				} catch (SJException e) {
					e.printStackTrace();
				}
			}
		};
		ps.VilageDetail(vilageID);
		
	}

	@Override
	protected boolean OnMessage(String jsdata) {
		return false;
	}
	
}
