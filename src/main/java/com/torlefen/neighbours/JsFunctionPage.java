/*
 * Exposes native features to web pages through a JavaScript bridge object, then returns each
 * result to a JavaScript callback. Each bridge method records the calling JsFunction in
 * cJsFunction and the callback name in script, then starts an activity for result or first asks
 * for permissions. onActivityResult dispatches on the request code: it either uploads a file to an
 * endpoint next to the page's URL (or under svrAddress) or calls a face-check service. The result
 * then goes to executeJS, which runs the callback and clears the shared fields. Because those
 * fields are shared, a second call before the first result arrives replaces the first call's
 * target and callback.
 */
package com.torlefen.neighbours;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.data.RetValue;
import com.torlefen.data.SJson;
import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.UI.JsFunction;
import com.torlefen.neighbours.face.Config;
import com.torlefen.neighbours.face.FaceLivenessExpActivity;
import com.torlefen.neighbours.function.SignActivity;
import com.torlefen.neighbours.function.SureVideoActivity;
import com.torlefen.neighbours.pickphoto.SelectPhotoActivity;
import com.torlefen.neighbours.push.SailingApplication;
import com.torlefen.neighbours.scan.ScanActivity;
import com.torlefen.neighbours.service.ProjectService;
import com.torlefen.net.UploadFile;
import com.torlefen.service.EncryptUploadClient;
import com.torlefen.ui.DialogHelper;
import com.torlefen.ui.ScaleImageView;
import com.torlefen.ui.WaitDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class JsFunctionPage extends PageActivity implements
		UploadFile.Callback
{
	/**
	 * Request codes used with startActivityForResult and requestPermissions, and matched again in
	 * onActivityResult and onRequestPermissionsResult; SELECT_ORIGINPHOTO has the same value as
	 * PERMISSIONS_CAMERA, so original-photo results are handled by the PERMISSIONS_CAMERA case.
	 */
	final int PERMISSIONS_CAMERA = 8001;
	final int SELECT_ORIGINPHOTO = PERMISSIONS_CAMERA;
	final int SELECT_PHOTO = 8002;
	final int SCANBARCODE = 8003;
	final int CHECK_FACE = 9001;
	/**
	 * In this class this code is only read by onRequestPermissionsResult; being public and static,
	 * it can be read without an instance.
	 */
	public static int PERMISSIONS_LOCATION = 8023;
	final int SIGN = 8004;
	final int SURE_VIDEO = 8005;

	/**
	 * script holds the JavaScript function name to call back; executeJS and both failure paths
	 * reset script and result to "".
	 */
	String script = "";
	String result = "";
	/**
	 * Holds every bridge object created by AddWebFunction for as long as this activity lives.
	 */
	ArrayList<JsFunction> jsFunctionArray = new ArrayList<>();

	/**
	 * 当前点击操作的webview
	 */
	JsFunction cJsFunction = null;

	/**
	 * Kept as a field so the back-key handler and the image click listener both remove the same
	 * overlay view that viewFullImage added.
	 */
	RelativeLayout background = null;

	/**
	 * The bridge is injected under the global name "SailingMobile", so page scripts reach it as
	 * window.SailingMobile; each WebView gets its own JsFunction, which lets results go back to
	 * the page that asked.
	 */
	protected void AddWebFunction(WebView view)
	{
		JsFunction jsf = new JsFunction(this, view);
		view.addJavascriptInterface(jsf, "SailingMobile");
		jsFunctionArray.add(jsf);
	}

	/**
	 * 选择图像
	 */
	public void selectImage(JsFunction view, String functionName)
	{
		// The caller and callback name must be stored before launching, because onActivityResult
		// uses them when the chosen file's upload finishes.
		cJsFunction = view;
		script = functionName;
		Intent intent = new Intent(this, SelectPhotoActivity.class);
		intent.putExtra("title", "选择图片");
		intent.putExtra("maxEdgeLength", 0);
		// Because SELECT_ORIGINPHOTO equals PERMISSIONS_CAMERA, this result arrives in the
		// PERMISSIONS_CAMERA case, which uploads the file behind data.getData().
		startActivityForResult(intent, SELECT_ORIGINPHOTO);
	}

	/**
	 * 非原图模式
	 */
	public void selectImageMax(JsFunction view, int max, String functionName)
	{
		cJsFunction = view;
		script = functionName;
		Intent intent = new Intent(this, SelectPhotoActivity.class);
		intent.putExtra("title", "选择图片");
		intent.putExtra("maxEdgeLength", 0);
		// Both bounds take the same value, so the chosen image is limited to a max-by-max box; the
		// SELECT_PHOTO case reads the "sailingImage" extra and uploads it by its md5.
		intent.putExtra("maxWidth", max);
		intent.putExtra("maxHeight", max);
		startActivityForResult(intent, SELECT_PHOTO);
	}

	/**
	 * 扫一扫
	 */
	public void scanBarCode(JsFunction view, String functionName)
	{
		cJsFunction = view;
		script = functionName;

		// Without camera permission, only the permission is requested, under PERMISSIONS_CAMERA;
		// onRequestPermissionsResult has no branch for that code, so the scanner opens only on a
		// later call once the permission is granted.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					PERMISSIONS_CAMERA);
		} else
		{
			Intent intent = new Intent(this, ScanActivity.class);
			intent.putExtra("title", "扫一扫");
			// The SCANBARCODE case reads the scanned text from the "result" extra.
			intent.putExtra("returnResult", true);
			startActivityForResult(intent, SCANBARCODE);
		}
	}

	/**
	 * 查看原图
	 */
	public void viewFullImage(JsFunction view, String src)
	{
		cJsFunction = view;
		Bitmap image = Convert.BitMapFromWeb(this, src,
				src.substring(src.lastIndexOf('/') + 1), 0, 0);
		if (image == null)
		{
			toast("打开图像出错!");
			return;
		}

		// The same MATCH_PARENT params are used for the image inside the overlay and for the
		// overlay window itself.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		background = new RelativeLayout(this)
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				// The back key removes the overlay and then still passes the event on to the base
				// class.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					getWindowManager().removeView(background);
				return super.dispatchKeyEvent(event);
			}
		};
		background.setBackgroundColor(0xFF000000);
		ScaleImageView imageView = new ScaleImageView(this);
		imageView.setImageBitmap(image);
		background.addView(imageView, params);
		imageView.setOnClickListener(v ->
				getWindowManager().removeView(background));
		// The overlay is added straight to the window manager, not to the activity's layout, so it
		// sits above the page; it must be removed the same way.
		getWindowManager().addView(background, params);
	}

	/**
	 * 保存图像
	 */
	public void saveImage(JsFunction view, String src, String filename)
	{
		cJsFunction = view;
		Bitmap image = Convert.BitMapFromWeb(this, src,
				src.substring(src.lastIndexOf('/') + 1), 0, 0);
		if (image == null)
		{
			toast("打开图像出错!");
			return;
		}

		// No JavaScript callback follows a save; only a failed load is reported, by toast.
		Tools.saveBitmap(this, image, filename);
	}

	private void initLib()
	{
		// Runs on every checkFaceLiveness call, before setFaceConfig reads the SDK's config.
		FaceSDKManager.getInstance().initialize(this, Config.licenseID,
				Config.licenseFileName);
	}

	private void setFaceConfig()
	{
		// The liveness actions and the random flag come from static fields on SailingApplication,
		// which checkFaceLiveness fills just before calling this.
		FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();

		config.setLivenessTypeList(SailingApplication.livenessList);
		config.setLivenessRandom(SailingApplication.isLivenessRandom);
		// 模糊度阈值
		config.setBlurnessValue(0.5f);
		// 光照阈值
		config.setBrightnessValue(40.0f);
		// 裁剪人脸大小
		config.setCropFaceValue(400);
		// 人脸yaw,pitch,row 角度阈值
		config.setHeadPitchValue(10);
		config.setHeadRollValue(10);
		config.setHeadYawValue(10);
		// 最小检测人脸
		config.setMinFaceSize(200);
		// 非人脸判定阈值
		config.setNotFaceValue(0.6f);
		// 人脸遮挡阈值
		config.setOcclusionValue(0.5f);
		// 是否进行质量检测
		config.setCheckFaceQuality(true);
		config.setFaceDecodeNumberOfThreads(2);
		FaceSDKManager.getInstance().setFaceConfig(config);
	}

	/**
	 * Keeps idNumber and name until the CHECK_FACE result, where they are passed to CheckFace; if
	 * it is still null there, no check is sent.
	 */
	SJson argument;

	public void checkFaceLiveness(JsFunction view, String idNumber,
								  String name, int liveness, String functionName)
	{
		cJsFunction = view;
		script = functionName;

		argument = new SJson();
		argument.set("idNumber", idNumber);
		argument.set("name", name);

		initLib();

		// Cleared first so that only the actions picked by this call end up in the config.
		SailingApplication.livenessList.clear();

		Date startDate = new Date();
		Random rd = new Random(startDate.getTime());// 指定种子

		List<LivenessTypeEnum> allLivenessTypeEnums = new ArrayList<>();
		allLivenessTypeEnums.add(LivenessTypeEnum.Eye);
		allLivenessTypeEnums.add(LivenessTypeEnum.Mouth);
		allLivenessTypeEnums.add(LivenessTypeEnum.HeadLeft);
		allLivenessTypeEnums.add(LivenessTypeEnum.HeadRight);
		allLivenessTypeEnums.add(LivenessTypeEnum.HeadLeftOrRight);
		allLivenessTypeEnums.add(LivenessTypeEnum.HeadUp);
		allLivenessTypeEnums.add(LivenessTypeEnum.HeadDown);

		// Picks distinct actions at random by removing each pick from the pool. Example: with
		// liveness 2, nextInt(7) might give 3, which removes HeadRight and leaves 6 entries; the
		// next pick uses nextInt(6). A liveness of 0 or less gives an empty list; above 7 the pool
		// empties and nextInt(0) throws IllegalArgumentException.
		for (int i = 0; i < liveness; i++)
		{
			SailingApplication.livenessList.add(
					allLivenessTypeEnums.remove(rd.nextInt(allLivenessTypeEnums.size())));
		}

		setFaceConfig();

		// Camera and storage must both be granted; otherwise both are requested under CHECK_FACE,
		// and onRequestPermissionsResult starts the check once both are granted.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHECK_FACE);
		} else
		{
			Intent intent = new Intent(this, FaceLivenessExpActivity.class);
			intent.putExtra("isWeb", true);
			startActivityForResult(intent, CHECK_FACE);
		}
	}

	public void sign(JsFunction view, String functionName)
	{
		cJsFunction = view;
		script = functionName;
		Intent intent = new Intent(this, SignActivity.class);
		intent.putExtra("title", "签字");
		startActivityForResult(intent, SIGN);
	}

	/**
	 * Kept as a field so onRequestPermissionsResult can start the same recording, with the same
	 * extras, after the permissions are granted.
	 */
	Intent cIntent = null;

	public void sureVideo(JsFunction view, String content, int delay,
						  String functionName)
	{
		cJsFunction = view;
		script = functionName;
		cIntent = new Intent(this, SureVideoActivity.class);
		cIntent.putExtra("title", "录制同意视频");
		cIntent.putExtra("delay", delay);
		cIntent.putExtra("content", content);

		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, SURE_VIDEO);
		} else
		{
			startActivityForResult(cIntent, SURE_VIDEO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or failed result returns here without calling the page, and cJsFunction and
		// script keep their values.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode)
		{
			case PERMISSIONS_CAMERA:
				Uri uri = data.getData();
				UploadFile uploadFile = new UploadFile(this,
						getExternalCacheDir().getPath(), false);
				if (cJsFunction != null)
				{
					String url = cJsFunction._webView.getUrl();
					uploadFile.upload(this, url.substring(0,
									url.lastIndexOf('/') + 1) + "SailingUpload.axd",
							uri.getPath());
				} else
				{
					uploadFile.upload(this, svrAddress + "SailingUpload.axd",
							uri.getPath());
				}
				break;
			case SELECT_PHOTO:
				// The "sailingImage" extra is parsed by SailingImage.ImageDetail; the file is then
				// uploaded by its md5 and original file name, using the same URL rule as above.
				result = data.getStringExtra("sailingImage");
				SailingImage image = SailingImage.ImageDetail(result);
				uploadFile = new UploadFile(this,
						getExternalCacheDir().getPath(), false);
				if (cJsFunction != null)
				{
					String url = cJsFunction._webView.getUrl();
					uploadFile.uploadMD5(this, url.substring(0,
									url.lastIndexOf('/') + 1) + "SailingUpload.axd",
							image.md5, image.originFileName);
				} else
				{
					uploadFile.uploadMD5(this, svrAddress + "SailingUpload.axd",
							image.md5, image.originFileName);
				}
				break;
			case SCANBARCODE: {
				String scanResult = data.getStringExtra("result");
				// The result is escaped and then put in single quotes, e.g. callback "onScan" with
				// text it's gives javascript:onScan('it\'s');
				executeJS(String.format(Locale.CHINA, "javascript:%s('%s');",
						script, jsEscape(scanResult)));
				break;
			}
			case CHECK_FACE:
				// The wait dialog stays up until InvokeResult dismisses it.
				WaitDialog.show(this, "正在验证请稍候!");
				String path = data.getStringExtra("image");
				ProjectService service = new ProjectService(deviceUniqueId,
						getMobile(), getServerUrl(), getPassword())
				{
					@Override
					protected void InvokeResult(String function, Object arg)
					{
						WaitDialog.dismiss();
						// The reply is put in the script unquoted, so it is run as a JavaScript
						// expression, such as a JSON object, not as a string.
						if (function.equals("CheckFace"))
						{
							String ret = arg.toString();
							RetValue.parseFrom(ret);
							executeJS(String.format(Locale.CHINA,
									"javascript:%s(%s);", script, ret));
						}
					}
				};
				if (argument != null)
					service.CheckFace(argument.getValue("idNumber"),
							argument.getValue("name"), path);
				break;
			case SIGN: {
				String signResult = data.getStringExtra("result");
				executeJS(String.format(Locale.CHINA, "javascript:%s('%s');",
						script, jsEscape(signResult)));
				break;
			}
			case SURE_VIDEO:
				String videoResult = data.getStringExtra("result");
				// An empty result goes straight to the callback as ''. A non-empty one is parsed,
				// and the cached file named by its md5 is uploaded to "SEUpload.axd", using the
				// same page-or-server rule.
				if (!videoResult.isEmpty())
				{
					SailingImage video = SailingImage.ImageDetail(videoResult);
					String svr = svrAddress;
					if (cJsFunction != null)
					{
						String url = cJsFunction._webView.getUrl();
						svr = url.substring(0, url.lastIndexOf('/') + 1)
								+ "SEUpload.axd";
					} else
					{
						svr += "SEUpload.axd";
					}

					new EncryptUploadClient(svr)
					{
						@Override
						protected void Success(String msg)
						{
							// On success the callback gets one escaped string built as
							// "录制视频.mp4,," followed by the server's message.
							executeJS(String.format(Locale.CHINA,
									"javascript:%s('%s');", script,
									jsEscape(String.format("录制视频.mp4,,%s", msg))));
						}

						@Override
						protected void Failed(String err)
						{
							// On failure script is cleared and the page's callback is never
							// called; cJsFunction keeps its value.
							result = "";
							script = "";
							alert("上传照片失败!" + err);
						}

						@Override
						protected void Progress(long totalSize, long uploadSize)
						{

						}
					}.upload(
							getExternalCacheDir().getPath() + "/" + video.md5);
				} else
					executeJS(String.format(Locale.CHINA,
							"javascript:%s('%s');", script, jsEscape(videoResult)));
				break;
		}
	}

	/**
	 * 转义后可安全放入 JS 单引号字符串
	 */
	static String jsEscape(String s)
	{
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	void executeJS(String js)
	{
		// A "javascript:" URL runs the script in the WebView that made the request; clearing the
		// fields afterwards means a later result finds no target and runs nothing.
		if (cJsFunction != null)
			cJsFunction._webView.loadUrl(js);
		cJsFunction = null;
		result = "";
		script = "";
	}

	@Override
	public void uploadFileError(String errMsg)
	{
		// Clears the callback but not cJsFunction; the alert goes to the UI thread.
		result = "";
		script = "";
		// UploadFile reports errors on its worker thread.
		runOnUiThread(() -> alert("上传照片失败!"));
	}

	@Override
	public void uploadFileFinished(boolean canceled, String msg)
	{
		// The canceled flag is ignored; msg is escaped and passed to the stored callback as a
		// quoted string.
		executeJS(String.format(Locale.CHINA, "javascript:%s('%s');", script, jsEscape(msg)));
	}

	@Override
	public void uploadFileProgress(int bytesSent, int totalBytesSent)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		if (requestCode == PERMISSIONS_LOCATION)
		{
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED
					|| grantResults[1] == PackageManager.PERMISSION_GRANTED))
			{
				if (ActivityCompat
						.checkSelfPermission(this,
								Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION);
				}
			} else
			{
				// When location is refused, the user may open the app settings via
				// Tools.setApplicationRights; choosing "不设置" does nothing.
				DialogHelper.Confirm(this, "权限提示",
						"现在没有权限使用定位功能是否要去设置?", "去设置",
						(dialog, which) -> Tools.setApplicationRights(
								this),
						"不设置", null);
			}
		} else if (requestCode == SURE_VIDEO)
		{
			// All three results must be granted, in the order requested (camera, audio, storage);
			// then the saved cIntent is started, so recording continues without another page call.
			if (grantResults.length == 3 && grantResults[0] == PackageManager
					.PERMISSION_GRANTED && grantResults[1] == PackageManager
					.PERMISSION_GRANTED && grantResults[2] == PackageManager
					.PERMISSION_GRANTED)
			{
				startActivityForResult(cIntent, SURE_VIDEO);
			} else
			{
				DialogHelper.Confirm(this, "权限提示",
						"需要相机、麦克风以及本地存储权限，是否要去设置?", "去设置",
						(dialog, which) -> Tools.setApplicationRights(
								this),
						"不设置", null);
			}
		} else if (requestCode == CHECK_FACE)
		{
			// Both camera and storage must be granted; then the liveness check starts with the
			// same "isWeb" extra used in checkFaceLiveness.
			if (grantResults.length == 2 && grantResults[0] == PackageManager
					.PERMISSION_GRANTED && grantResults[1] == PackageManager
					.PERMISSION_GRANTED)
			{
				Intent intent = new Intent(this, FaceLivenessExpActivity.class);
				intent.putExtra("isWeb", true);
				startActivityForResult(intent, CHECK_FACE);
			} else
			{
				DialogHelper.Confirm(this, "权限提示",
						"需要相机、麦克风以及本地存储权限，是否要去设置?", "去设置",
						(dialog, which) -> Tools.setApplicationRights(
								this),
						"不设置", null);
			}
		}

	}
}
