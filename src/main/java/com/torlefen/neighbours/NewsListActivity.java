/*
 * Shows a pull-to-refresh list of rows fetched as JSON from a service and opens a detail screen
 * when a row is tapped. onInit reads the intent's "argument" JSON, and its "数据源" value picks
 * MainService when it is "NewsList" and ProjectService, with the stored project ID, for any other
 * value. Each service's InvokeResult callback parses the reply into an MDDataTable, stores it in
 * news, binds it through the shared newsAdapter and ends the refresh animation. refresh() starts
 * each request. The adapter and the click handler both branch on the row's "新闻种类ID" field.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.control.MDDataTableAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;
import com.torlefen.data.modifydata.MDDataRow;
import com.torlefen.data.modifydata.MDDataTable;
import com.torlefen.data.modifydata.MDObject;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.neighbours.service.ProjectService;
import com.torlefen.ui.RefreshableView;

import java.util.Calendar;

public class NewsListActivity extends PageActivity {
	MainService ms = null;
	ProjectService ps = null;
	
	RefreshableView nRefreshView = null;
	
	MDDataTable news = null;
	MDDataTableAdapter newsAdapter = null;
	
	String method = "";
	int projectID = 0;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_newslist);
		bHaveBackButton = true;
		
		String sArgument = getIntent().getExtras().getString("argument");
		SJson args = SJson.parseFrom(sArgument);
		// Without parsable arguments the method returns before the refresh view, adapter and click
		// listener are set up, and no request is made.
		if (args == null)
			return;
		method = args.getValue("数据源");
		nRefreshView = (RefreshableView)findViewById(R.id.refresh_newsview);
		if (method.equals("NewsList")){
			ms = new MainService(this.deviceUniqueId, this.getMobile()){
				@Override
				protected void InvokeResult(String sMethod, Object result) {
					String sResult = result.toString();
					if (sMethod.equals("NewsList")){
						ListView lv = (ListView)findViewById(R.id.newslist);
						SJson json = new SJson();
						if (json.Parse(sResult)){
							news = new MDDataTable();
							news.ParseFromJson(json);
							newsAdapter.set(NewsListActivity.this, news);
							lv.setAdapter(newsAdapter);
							nRefreshView.finishRefreshing();
						}
					}else if (sMethod.equals("Error")){
						nRefreshView.finishRefreshing();
					}
				}
			};
			// MainService takes the password as a field, while ProjectService gets it through its
			// constructor below.
			ms.password = getPassword();
		}else{
			projectID = getSettingInt("当前项目ID");
			ps = new ProjectService(this.deviceUniqueId, this.getMobile(), getServerUrl(), getPassword()){
				@Override
				protected void InvokeResult(String sMethod, Object result) {
					String sResult = result.toString();
					// Replies are matched against the data source name that refresh() passed to
					// ProjectService.NewsList.
					if (sMethod.equals(method)){
						ListView lv = (ListView)findViewById(R.id.newslist);
						SJson json = new SJson();
						if (json.Parse(sResult)){
							news = new MDDataTable();
							news.ParseFromJson(json);
							newsAdapter.set(NewsListActivity.this, news);
							lv.setAdapter(newsAdapter);
							
							nRefreshView.finishRefreshing();
						}
					}else if (sMethod.equals("Error")){
						nRefreshView.finishRefreshing();
					}
				}
			};
			
		}
		// A pull gesture reuses the same refresh() as the initial load, so each reply replaces
		// news and rebinds the adapter.
		nRefreshView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
		
			@Override
			public void onRefresh() {
				refresh();
			}
		}, 0);
		// The callbacks above use newsAdapter, so it is built before refresh() issues the first
		// request at the end of onInit.
		newsAdapter = new MDDataTableAdapter(){

			@Override
			protected int getInflateID(MDDataRow row) {
				// Rows without a kind field use the community layout. Kind 1 maps to list_news1,
				// kind 2 to list_news2, and any other kind (for example 5) to list_news3.
				MDObject objID = row.getAt("新闻种类ID");
				if (objID == null)
					return R.layout.list_fyxx;
				else{
					int ID = DataTypeConv.ToInt(objID.getValue());
					if (ID == 1)
						return R.layout.list_news1;
					else if (ID == 2)
						return R.layout.list_news2;
					else
						return R.layout.list_news3;
				}
			}

			@Override
			protected void FillContent(int position, View rootView, ViewGroup parent, MDDataRow row) {
				MDObject objID = row.getAt("新闻种类ID");
				// Community rows take the name and introduction from the old values, not the
				// current ones.
				if (objID == null){
					((TextView)rootView.findViewById(R.id.list_name)).setText(DataTypeConv.ToString(row.getAt("小区名称").getOldValue()));
					((TextView)rootView.findViewById(R.id.list_introduce)).setText(DataTypeConv.ToString(row.getAt("小区简介").getOldValue()));
					
					String sBase64Image = DataTypeConv.ToString(row.getAt("小区图片").getValue());
					SailingImage image = SailingImage.ImageDetail(sBase64Image);
					// A picture is requested only when ImageDetail yields a 32-character md5. The
					// -1 sizes leave the view's own dimensions.
					if (image != null && image.md5.length() == 32){
						View vImage = rootView.findViewById(R.id.list_photo);
						String md5 = image.md5;
						AddRefushImage(vImage, md5, 0, -1, -1);
					}
				}else{
					int ID = DataTypeConv.ToInt(objID.getValue());
					String sTitle = DataTypeConv.ToString(row.getAt("标题").getValue());
					// Kinds 4 and above get no date and publisher line.
					if (ID < 4){
						//有第二行
						Calendar d = (Calendar) row.getAt("发布日期").getValue();
						String sDate = FormatDate(d);
						sDate += " " + DataTypeConv.ToString(row.getAt("发布人").getValue());
						TextView tvDate = (TextView)rootView.findViewById(R.id.news_date);
						tvDate.setText(sDate);
					}
					
					int reply = DataTypeConv.ToInt(row.getAt("评论数").getValue());
					
					TextView tvTitle = (TextView)rootView.findViewById(R.id.news_title);
					tvTitle.setText(sTitle);
					View vReply = rootView.findViewById(R.id.news_reply);
					// INVISIBLE hides the reply badge but keeps its space, so titles stay aligned
					// whether or not there are comments.
					vReply.setVisibility(reply != 0 ? View.VISIBLE : View.INVISIBLE);
					TextView tvReplyTxt = (TextView)rootView.findViewById(R.id.news_reply_txt);
					tvReplyTxt.setText(Integer.toString(reply));
					
					if (ID == 1) {
						String sBase64Image = DataTypeConv.ToString(row.getAt("标题图片").getValue());
						SailingImage image = SailingImage.ImageDetail(sBase64Image);
						if (image != null && image.md5.length() == 32){
							String md5 = image.md5;
							View vImage = rootView.findViewById(R.id.news_photo);
							AddRefushImage(vImage, md5, 0, -1, -1);
						}
					}else if (ID == 2){
						// Kind 2 rows hold up to three images in one string separated by ";".
						int[] imageID = {R.id.news_photo1, R.id.news_photo2, R.id.news_photo3};
						String sImages = DataTypeConv.ToString(row.getAt("标题图片").getValue());
						String[] aImages = sImages.split(";");
						
						// Three equal slots share the screen width minus 20dp. For example, a
						// 1080px screen at density 3 gives (1080 - 60) / 3 = 340 wide and 340 * 2
						// / 3 = 226 high.
						int w = (getWindowManager().getDefaultDisplay().getWidth() - Convert.dip2px(NewsListActivity.this, 20.0F)) / 3;
						int h = w * 2 / 3;
						
						for(int i = 0; i < 3; i++){
							View image = rootView.findViewById(imageID[i]);
							ViewGroup.LayoutParams lp = image.getLayoutParams();
							lp.width = w;
							lp.height = h;
							image.setLayoutParams(lp);
							
							// Slots past the number of images are still sized but are left without
							// a picture.
							if (i < aImages.length){
								String sBase64Image = aImages[i];
								SailingImage image1 = SailingImage.ImageDetail(sBase64Image);
								if (image1 != null && image1.md5.length() == 32){
									// A failure loading one picture is swallowed, so the remaining
									// slots still load.
									try{
										String md5 = image1.md5;
										AddRefushImage(image, md5, 0, w, h);
									}catch(Exception e){
										
									}
								
								}
							}
						}
					}
				}
			}
			
		};
		
		ListView lv = (ListView)findViewById(R.id.newslist);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (news == null)
					return;
				// The list position indexes news directly, because the adapter is bound to the
				// same table.
				MDDataRow row = news.getRows().get(position);
				if (row == null)
					return;
				
				int ID = DataTypeConv.ToInt(row
						.getAt("id").getValue());
				// Rows with no positive id do not open a detail screen.
				if (ID <= 0)
					return;
				
				Intent intent;
				if (row.getAt("新闻种类ID") == null)
					intent = new Intent(NewsListActivity.this,
							VilageActivity.class);
				else{
					int nType = DataTypeConv.ToInt(row.getAt("新闻种类ID")
							.getValue());
					Class<?> activity;
					// projectID stays 0 on the "NewsList" path, or when the stored setting is 0.
					// In that case kind 2 opens the picture screen and other kinds open the plain
					// detail screen.
					if (projectID == 0){
						if (nType == 2)
							activity = PictureNewsActivity.class;
						else
							activity = NewsDetailActivity.class;
					}else{
						activity = PrjNewsDetailActivity.class;
					}
					intent = new Intent(NewsListActivity.this,
							activity);
				}
				
				intent.putExtra("ID", ID);
				String sTitle = getTitle().toString();
				
				// The extras depend on the screen title. "房源信息" passes community fields. Other
				// titles pass news fields and get "详情" appended, except "政策查询" and "常见问题", which
				// keep their own title.
				if (sTitle.equals("房源信息")){
					intent.putExtra("wx_title", row
							.getAt("小区名称") == null ? "" : DataTypeConv
									.ToString(row.getAt("小区名称").getValue()));
					intent.putExtra("wx_icon", row
							.getAt("小区图片") == null ? "" : DataTypeConv
									.ToString(row.getAt("小区图片").getValue()));
					intent.putExtra("wx_publisher", row
							.getAt("小区简介") == null ? "" : DataTypeConv
									.ToString(row.getAt("小区简介").getValue()));
				}else{
					if (!sTitle.equals("政策查询") && !sTitle.equals("常见问题"))
						sTitle += "详情";
					intent.putExtra("wx_title", row
							.getAt("标题") == null ? "" : DataTypeConv
									.ToString(row.getAt("标题").getValue()));
					intent.putExtra("wx_icon", row
							.getAt("标题图片") == null ? "" : DataTypeConv
									.ToString(row.getAt("标题图片").getValue()));
					intent.putExtra("wx_publisher", row
							.getAt("发布人") == null ? "" : DataTypeConv
									.ToString(row.getAt("发布人").getValue()));
				}
				intent.putExtra("title", sTitle);
				intent.putExtra("wx_date", row
						.getAt("发布日期") == null ? "" : DataTypeConv
								.ToString(row.getAt("发布日期").getValue()));
				startActivity(intent);
			}
		});
		// The ad pager is fed the name of the argument's "广告" entry.
		setAdPage(R.id.adpager, args.NameAt("广告"));
		refresh();
	}

	/**
	 * Only one of ms and ps is created in onInit, so exactly one branch applies. MainService is
	 * asked with the argument 100, and ProjectService with the project ID and data source.
	 */
	void refresh(){
		if (ms != null){
			ms.NewsList(100);
		}else{
			ps.NewsList(projectID, method);
		}
	}
	
	@Override
	protected boolean OnMessage(String msg) {
		// Every message is reported as unhandled.
		return false;
	}

}
