/*
 * Runs the home screen: a pager of function buttons built from the "界面设置" setting, a notice
 * WebView reloaded on a timer, a pull-to-refresh news list, and scan and "me" buttons. onInit sets
 * all of this up in order, because the service callbacks read newsAdapter, nRefreshView and
 * noticeView. The timer thread and the network services report back through InvokeResult
 * overrides. onActivityResult rebuilds buttons and the notice from fresh settings when the
 * settings screen returns 2. The PushService callbacks at the end reuse mainService and noticeView
 * to react to pushes.
 */
package com.torlefen.neighbours;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.control.ButtonAdapter;
import com.torlefen.control.MDDataTableAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;
import com.torlefen.data.modifydata.MDDataRow;
import com.torlefen.data.modifydata.MDDataTable;
import com.torlefen.neighbours.assign.AgencyStep1Activity;
import com.torlefen.neighbours.push.PushService;
import com.torlefen.neighbours.push.SailingApplication;
import com.torlefen.neighbours.scan.ScanActivity;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.neighbours.service.ProjectService;
import com.torlefen.ui.DialogHelper;
import com.torlefen.ui.FunctionButtons;
import com.torlefen.ui.IndicatorView;
import com.torlefen.ui.RefreshableView;
import com.torlefen.ui.SelfOpenWebViewClient;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends PageActivity implements PushService.PushMessageInterface {
	/**
	 * Static and shared by every instance; CopyOnWriteArrayList lets refreshLogInfo iterate a
	 * snapshot while other threads append entries.
	 */
	public static List<String> logList = new CopyOnWriteArrayList<String>();
    MainService mainService;

	final int PERMISSIONS_CAMERA = 8001;
	/**
	 * Both the settings screen and the scan screen are started with this code, so onActivityResult
	 * handles their results the same way.
	 */
	final int MYSETTING=8002;
	FunctionButtons functionButtons = null;
	RefreshableView nRefreshView=null;
	MDDataTable news = null;
	MDDataTableAdapter newsAdapter=null;

	Timer timer=null;
	TimerTask noticeTask=null;
	WebView noticeView = null;

	/**
	 * The "子项" array of button definitions; null when the setting is absent, which makes
	 * buttonNumber return 0 so getButton is never called on it.
	 */
	SJson funcLists=null;
	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		SJson j= getSettingJson("界面设置");
		funcLists= j==null?null:j.NameAt("子项");
        functionButtons = new FunctionButtons(this,getSettingString("服务器地址"),(ViewPager)findViewById(R.id.buttonpager),(IndicatorView) findViewById(R.id.indicator),
				new int[]{ R.mipmap.btn01,
						R.mipmap.btn02,
						R.mipmap.btn03,
						R.mipmap.btn04,
						R.mipmap.btn05,
						R.mipmap.btn06,
						R.mipmap.btn07,
						R.mipmap.btn08,
						R.mipmap.btn09}){
            @Override
			public void doFunction(final String _name,final String function,final int _special,final String _argument){
				// Buttons flagged special 1 run only after checkCode accepts the stored ID card
				// and "产权情况ID".
				if(_special==1){
					if(!checkCode()){
						return;
					}
				}
				if(function.equals("新闻") || function.equals("房源")){
					Intent intent = new Intent(MainActivity.this,NewsListActivity.class);
					intent.putExtra("title",_name);
					intent.putExtra("argument",_argument);
					startActivity(intent);
				}else if(function.equals("工作人员评价")){
					Intent intent = new Intent(MainActivity.this,GzrypjActivity.class);
					intent.putExtra("title",_name);
					intent.putExtra("argument",_argument);
					startActivity(intent);
				}else if(function.equals("网页")){
					SJson j=new SJson();
					// The argument must parse as a JSON array; if it does not parse, the tap does
					// nothing.
					if(j.Parse(_argument)){
						// Two or more entries open a menu screen, exactly one opens that page
						// directly, and zero shows a snackbar.
						if(j.ArrayLength()>1){
							Intent intent = new Intent(MainActivity.this,WebFunctionActivity.class);
							intent.putExtra("title",_name);
							intent.putExtra("argument",_argument);
							startActivity(intent);
						}else if(j.ArrayLength()==1){
							SJson item = j.get(0);
							String title = (item.NameAt("栏目名")==null) ? _name : item.NameAt("栏目名").toString();
							String url = (item.NameAt("链接")==null) ? "https://www.portal.example" : item.NameAt("链接").toString();
							// Any URL without "http" anywhere in it is treated as relative and
							// prefixed with the server address, so "page.aspx" becomes the server
							// address followed by "page.aspx".
							if(url.indexOf("http")<0)
								url = getSettingString("服务器地址")+url;
							boolean canzoom = DataTypeConv.ToBoolean(item.getValue("能够缩放"));
							Intent intent = new Intent(MainActivity.this,WebPageActivity.class);
							intent.putExtra("title",title);
							intent.putExtra("url",url);
							intent.putExtra("canZoom",canzoom);
							startActivity(intent);
						}else{
							Snackbar.make(getWindow().getDecorView(),"该按钮没有任何功能!", Snackbar.LENGTH_LONG).show();
						}
					}
				}else if(function.equals("签约")){
					SJson j=new SJson();
					// "参数" is taken from the argument JSON; an unparsable argument sends an empty
					// string.
					final String argus = j.Parse(_argument)?j.getValue("参数") : "";
					ProjectService pj=new ProjectService(deviceUniqueId,getMobile(),getServerUrl(),getPassword()){
						@Override
						protected void InvokeResult(String function,Object result){
							if(function.equals("AgencyStatus")){
								String sresult = result.toString();
								// A reply that is not JSON is shown to the user as raw text.
								SJson json = SJson.parseFrom(sresult);
								if(json==null){
									alert(sresult);
								}else{
									int retcode = DataTypeConv.ToInt(json.getValue("retcode"));
									// retcode 0 carries a URL in "message" to open, 2 carries a
									// message to show, and any other code starts the
									// AgencyStep1Activity flow with the original argument and
									// special flag.
									if(retcode == 0){
										String url = json.getValue("message");
										Intent intent = new Intent(MainActivity.this,WebPageActivity.class);
										intent.putExtra("title",_name);
										intent.putExtra("url",url);
										intent.putExtra("canZoom",true);
										startActivity(intent);
									}else if(retcode == 2){
										alert(json.getValue("message"));
									}else{
										Intent intent = new Intent(MainActivity.this,AgencyStep1Activity.class);
										intent.putExtra("title",_name);
										intent.putExtra("argument",_argument);
										intent.putExtra("special",_special);
										startActivity(intent);
									}
								}
							}
						}
					};
					String idcard = getSettingString("身份证");
					// The call is asynchronous; the outcome arrives in InvokeResult above under
					// the name "AgencyStatus".
					pj.AgencyStatus(getSettingInt("当前项目ID",0),idcard,argus,_special);
				}else
					alert("不支持的功能"+function);
			}

			@Override
			public int buttonNumber() {
				return funcLists==null ? 0 : funcLists.ArrayLength();
			}

			@Override
			public ButtonAdapter.ButtonArgu getButton(int index) {
				SJson item = funcLists.get(index);
				ButtonAdapter.ButtonArgu a=new ButtonAdapter.ButtonArgu();
				a.Name = item.getValue("名称");
				a.Function = item.getValue("功能");
				a.Special = DataTypeConv.ToInt(item.getValue("特殊"));
				a.Argument = item.getValue("参数");
				a.Icon= item.getValue("自定义图标");
				// A custom icon wins; the default "图标" value is used only when the custom one is
				// null or empty.
				if(a.Icon==null || a.Icon.isEmpty())
					a.Icon= item.getValue("图标");
				return a;
			}
		};

		// An absent setting reads as empty, so the defaults below apply.
		if(j==null) j = new SJson();
		String rsTitle = getSettingString("当前项目"), rsurl="";
		// An empty "消息页标题" keeps the project name from "当前项目" as the title; an empty "消息页" falls
		// back to notice.aspx.
		rsTitle = "".equals(j.getValue("消息页标题")) ? rsTitle : j.getValue("消息页标题");
		rsurl = "".equals(j.getValue("消息页"))?"notice.aspx":j.getValue("消息页");

		int rsHeight = DataTypeConv.ToInt(j.getValue("消息页高"),100);
		// A configured 0 also falls back to 100 before Convert.dip2px sizes the view.
		if(rsHeight==0)
			rsHeight=100;

		int rsSeconds = DataTypeConv.ToInt(j.getValue("消息页刷新间隔"),60) ;
		if(rsSeconds==0)
			rsSeconds=60;

		// The server address is concatenated directly, so with project ID 5 and the default page
		// the result is the server address followed by "notice.aspx?projectID=5".
		String url = String.format("%s%s?projectID=%d",
			getSettingString("服务器地址"),rsurl,getSettingInt("当前项目ID"));

		((TextView)findViewById(R.id.noticetitle)).setText(rsTitle);
		noticeView = (WebView)findViewById(R.id.noticeview);
		ViewGroup.LayoutParams lp = noticeView.getLayoutParams();
        lp.height = Convert.dip2px(this,rsHeight);
		noticeView.setLayoutParams(lp);
		WebSettings settings=noticeView.getSettings();
		settings.setSupportZoom(false);
		settings.setDisplayZoomControls(false);	//增加WebSetting的属性
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		noticeView.setWebViewClient(new SelfOpenWebViewClient());
		noticeView.loadUrl(url);

		timer = new Timer();
		// Timer runs tasks on its own thread, so the task only posts "_reload" through SendMessage
		// and InvokeResult below does the WebView reload.
		noticeTask = new TimerTask(){
			@Override
			public void run() {
				SendMessage("_reload","");
			}
		};
		// With the default 60 seconds the delay is 60000 ms: the first reload comes after one
		// minute and then every minute.
		long delay = rsSeconds * 1000;
		timer.schedule(noticeTask,delay,delay);

		String mobile = getSettingString("手机号");
		mainService = new MainService(deviceUniqueId,mobile){
			@Override
			protected void InvokeResult(String function,Object result){
				String r = result.toString();
				if(function.equals("NewsList")){
					ListView nlv = (ListView)findViewById(R.id.newslist);
					SJson json=new SJson();
					// On a parse failure nothing changes and the refresh indicator stays active;
					// only a parsed list or an "Error" reply ends it.
					if(json.Parse(r)){
						news=new MDDataTable();
						news.ParseFromJson(json);
						newsAdapter.set(MainActivity.this,news);
						nlv.setAdapter(newsAdapter);
						nRefreshView.finishRefreshing();
					}
				}else if(function.equals("Error")){
					nRefreshView.finishRefreshing();
				}
			}
		};
		// Set before the first NewsList request below, which is the first call that uses
		// mainService.
		mainService.password=getSettingString("DES密码");

		nRefreshView = (RefreshableView) findViewById(R.id.refresh_newsview);
		nRefreshView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				mainService.NewsList(100);
			}
		}, 0);
		// Created before the NewsList call at the end of onInit, because the NewsList callback
		// passes newsAdapter the parsed table.
		newsAdapter=new MDDataTableAdapter(){
			@Override
			protected int getInflateID(final MDDataRow row) {
				// News kind 1 uses the single-picture row, 2 the three-picture row, and any other
				// value the text-only row.
				int xwz = DataTypeConv.ToInt(row.getAt("新闻种类ID").getValue());
				if(xwz == 1)
					return R.layout.list_news1;
				else if(xwz==2)
					return R.layout.list_news2;
				return R.layout.list_news3;
			}

			@Override
			protected void FillContent(int index,View coverview, final ViewGroup parent, final MDDataRow row) {
				int xw = DataTypeConv.ToInt(row.getAt("新闻种类ID").getValue());
				String title = DataTypeConv.ToString(row.getAt("标题").getValue());
				Calendar date = (Calendar) row.getAt("发布日期").getValue();
				String s = FormatDate(date) +" "+DataTypeConv.ToString(row.getAt("发布人").getValue());
				int pls = DataTypeConv.ToInt(row.getAt("评论数").getValue());

				((TextView)coverview.findViewById(R.id.news_title)).setText(title);
				((TextView)coverview.findViewById(R.id.news_date)).setText(s);
				// INVISIBLE rather than GONE keeps the reply badge's space, so rows line up
				// whether or not they have comments.
				coverview.findViewById(R.id.news_reply).setVisibility(pls==0? View.INVISIBLE : View.VISIBLE);
				((TextView)coverview.findViewById(R.id.news_reply_txt)).setText(Integer.toString(pls));

				if (xw == 1) {
					String slt = DataTypeConv.ToString(row.getAt("标题图片").getValue());
					SailingImage si = SailingImage.ImageDetail(slt);
					// Only entries whose md5 is exactly 32 characters get an image loaded; other
					// slots keep their layout default.
					if(si!=null && si.md5.length()==32){
						String md5 = si.md5;
						View image = coverview.findViewById(R.id.news_photo);
						AddRefushImage(image,md5,0,-1,-1);
					}
				} else if (xw == 2) {
					int[] images = {R.id.news_photo1,R.id.news_photo2,R.id.news_photo3};
					String stlt = DataTypeConv.ToString(row.getAt("标题图片").getValue());
					String[] slts = stlt.split(";");
					// Each of the three pictures gets a third of the screen width minus 20 dp, at
					// a 3:2 ratio; on a 1080 px screen at density 3 that is (1080 - 60) / 3 = 340
					// by 226.
					int w = (getWindowManager().getDefaultDisplay().getWidth() - Convert.dip2px(MainActivity.this, 20.0F)) / 3;
					int h = (w * 2) / 3;
					for (int i =0;i<3;i++) {
						View image = coverview.findViewById(images[i]);
						ViewGroup.LayoutParams lp = image.getLayoutParams();
						lp.width=w;
						lp.height=h;
						image.setLayoutParams(lp);
						// The "标题图片" value is split on ";"; slots beyond the number of entries are
						// still sized but get no image.
						if(i<slts.length){
							SailingImage si = SailingImage.ImageDetail(slts[i]);
							if(si!=null && si.md5.length()==32){
								try{
									String md5 = si.md5;
									AddRefushImage(image,md5,0,w,h);
								}catch (Exception err){
									continue;
								}
							}
						}
					}
				}
			}
		};

		final ListView nlv = (ListView)findViewById(R.id.newslist);
		nlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps before the list loads, past the loaded rows, or on rows with no positive id
				// are ignored.
				if(news==null){
					return;
				}
				if(position>=news.getRows().Count()){
					return;
				}
				MDDataRow row = news.getRows().get(position);
				if(row==null)
					return;
				int newsid = DataTypeConv.ToInt(row.getAt("id").getValue());
				if(newsid<=0)
					return;

				int type = DataTypeConv.ToInt(row.getAt("新闻种类ID").getValue());
				// Kind 2 news opens the picture viewer, every other kind the text detail screen,
				// the same rule pushMessageReach uses.
				Class cls = (type==2) ? PictureNewsActivity.class : NewsDetailActivity.class;
				Intent intent = new Intent(MainActivity.this,cls);
				intent.putExtra("ID",newsid);
				intent.putExtra("title","新闻详情");
				intent.putExtra("wx_title",DataTypeConv.ToString(row.getAt("标题").getValue()));
				// Missing columns are sent as empty strings so the detail screen always receives
				// these extras.
				intent.putExtra("wx_icon",(row.getAt("标题图片")==null) ? "" : DataTypeConv.ToString(row.getAt("标题图片").getValue()));
				intent.putExtra("wx_date",(row.getAt("发布日期")==null) ? "" : DataTypeConv.ToString(row.getAt("发布日期").getValue()));
				intent.putExtra("wx_publisher",(row.getAt("发布人")==null) ? "" : DataTypeConv.ToString(row.getAt("发布人").getValue()));
				startActivity(intent);
			}
		});
		// First load of up to 100 news items; later loads come from pull-to-refresh, settings
		// results and news notifications.
		mainService.NewsList(100);

		Button btn = (Button)findViewById(R.id.scan);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without camera permission the request is made and onRequestPermissionsResult
				// opens the scanner once it is granted.
				if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_CAMERA);
				}else{
					Intent intent = new Intent(MainActivity.this,ScanActivity.class);
					intent.putExtra("title","扫一扫");
					startActivityForResult(intent,MYSETTING);
				}
			}
		});
		Button btnme = (Button)findViewById(R.id.me);
		btnme.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,MeActivity.class);
				intent.putExtra("title","我的设置");
				startActivityForResult(intent,MYSETTING);
			}
		});

		((SailingApplication)getApplication()).onInit(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SailingApplication)getApplication()).onResume(this);
	}
	@Override
	protected void onPause() {
		((SailingApplication)getApplication()).onPause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		timer.cancel(); // the notice reloads end with the screen
		((SailingApplication)getApplication()).onDestroy();
		super.onDestroy();
	}

	/**
	 * Returns true only when the "身份证" setting is 8 to 18 characters long and "产权情况ID" is set; an
	 * 18-character value passes, a 7-character one offers a link to the settings screen.
	 */
	boolean checkCode(){
		String code = getSettingString("身份证");
		if(code.length()>18||code.length()<=7){
			showSnakeBar("必须是本项目安置户才能使用该功能!\n需要去绑定身份证吗?","去绑定",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this,MeActivity.class);
					intent.putExtra("title","我的设置");
					startActivityForResult(intent,MYSETTING);
				}
			});
			return false;
		}else {
			String cqid = getSettingString("产权情况ID");
			// A valid-length ID card is not enough; without "产权情况ID" the function is refused with
			// an alert.
			if (cqid == null || cqid.isEmpty()) {
				alert("非本项目安置户无权查看!");
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int request,int result,Intent data){
		// Results the application handles end here, and super.onActivityResult is then not called.
		if(((SailingApplication)getApplication()).dealError(request,result,data)){
			return;
		}
		if(request==MYSETTING){
			// Code 3 closes this screen, 1 only reloads the news, and 2 re-reads the layout
			// settings and rebuilds buttons, notice and news.
			if(result==3){
				finish();
			}else if(result==1){
				mainService.NewsList(100);
			}else if(result==2){
				SJson json = getSettingJson("界面设置");
				if(json!=null){
					funcLists = json.NameAt("子项");
					if(functionButtons!=null){
						functionButtons.reLoad(getSettingString("服务器地址"));
					}
				}else json = new SJson();

				String rsTitle = getSettingString("当前项目"),rsurl = "";
				rsTitle = "".equals(json.getValue("消息页标题")) ? rsTitle : json.getValue("消息页标题");
				rsurl = "".equals(json.getValue("消息页"))?"notice.aspx":json.getValue("消息页");

				int rsHeight = DataTypeConv.ToInt(json.getValue("消息页高"),100);
				if(rsHeight==0)
					rsHeight=100;

				int rsSeconds = DataTypeConv.ToInt(json.getValue("消息页刷新间隔"),60) ;
				if(rsSeconds==0)
					rsSeconds=60;

				String url = String.format("%s%s?projectID=%d",
					getSettingString("服务器地址"),rsurl,getSettingInt("当前项目ID"));

				((TextView)findViewById(R.id.noticetitle)).setText(rsTitle);
				noticeView = (WebView)findViewById(R.id.noticeview);
				ViewGroup.LayoutParams lp = noticeView.getLayoutParams();
				lp.height = Convert.dip2px(this,rsHeight);
				noticeView.setLayoutParams(lp);
				noticeView.loadUrl(url);

				// A cancelled TimerTask cannot be scheduled again, so a new task is made and put
				// on the same timer with the new interval.
				noticeTask.cancel();
				noticeTask = new TimerTask(){
					@Override
					public void run() {
						SendMessage("_reload","");
					}
				};
				long delay = rsSeconds * 1000;
				timer.schedule(noticeTask,delay,delay);

				mainService.NewsList(100);
			}
		}
		super.onActivityResult(request,result,data);
	}

	@Override
	protected boolean InvokeResult(String function,Object result){
		// "_reload" comes from the notice timer and is answered on this thread; other names fall
		// through to the base class.
		if(function.equals("_reload")){
			if(noticeView!=null){
				noticeView.reload();
			}
			return true;
		}else if(function.equals("_showButton")){
			functionButtons.showButton();
			return true;
		}
		return super.InvokeResult(function,result);
	}

	@Override
	protected boolean OnMessage(String message){
		// Any incoming message reloads the notice page.
		noticeView.reload();
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		if (requestCode == PERMISSIONS_CAMERA) {
			// Only an actual grant opens the scanner; a denial offers a dialog that calls
			// Tools.setApplicationRights.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(MainActivity.this,ScanActivity.class);
				intent.putExtra("title","扫一扫");
				startActivityForResult(intent,MYSETTING);
			} else {
				DialogHelper.Confirm(MainActivity.this, "权限提示", "邻里通没有拍照权限该功能无法运行，是否要去设置?", "去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Tools.setApplicationRights(MainActivity.this);
					}
				}, "不设置", null);
			}
		}
	}

	public void refreshLogInfo(){
		String logString = "";
		// Entries are joined with blank lines between them into one toast.
		for(String log : logList){
			logString += log +"\n\n";
		}
		toast(logString);
	}

	@Override
	public void registerTokenResult(String accessToken) {
		// The push token is passed on to mainService through SetToastUri.
		mainService.SetToastUri(accessToken);
	}

	@Override
	public void pushMessageReach(String msg) {
		SJson json = SJson.parseFrom(msg);
		if(json==null)
			return;
		SJson event=json.NameAt("功能");
		// Only "新闻" events are acted on; the item needs a positive "ID" before a detail screen
		// opens.
		if(event!=null && event.getValue("名称").equals("新闻")){
			SJson item=event.NameAt("数据");
			int id = DataTypeConv.ToInt(item.getValue("ID"));
			if(id<=0)
				return;

			int type = DataTypeConv.ToInt(item.getValue("新闻种类ID"));
			Class cls = (type==2) ? PictureNewsActivity.class : NewsDetailActivity.class;
			Intent intent = new Intent(MainActivity.this,cls);
			intent.putExtra("ID",id);
			intent.putExtra("title","新闻详情");
			startActivity(intent);
		}
	}

	@Override
	public void notificationMessageReach(String msg) {
		SJson json = SJson.parseFrom(msg);
		if(json==null)
			return;
		SJson event=json.NameAt("功能");
		if(event!=null){
			String name = event.getValue("名称");
			// "新闻" reloads the list and shows a toast, "签约率" only reloads the notice page, and
			// other names are ignored.
			if(name.equals("新闻")){
				mainService.NewsList(100);
				toast("有新的新闻推送!");
			}else if(name.equals("签约率")){
				if(noticeView!=null){
					noticeView.reload();
				}
			}
		}
	}
}
