/*
 * Tests the JsFunction bridge that WebPageActivity gives its pages as "SailingMobile". Setup fakes
 * a front and a back camera plus a recording profile, grants camera, audio and storage
 * permissions, logs a resident in and opens the "政策" page. Each bridge call starts a screen for a
 * result. The test builds that screen from the intent found by startedForResult, drives it, and
 * feeds its result back with receiveResult. It then reads the javascript: URL the page was called
 * back with through callback(). Uploaded files are checked in server.files under their MD5.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.torlefen.neighbours.UI.JsFunction;
import com.torlefen.neighbours.face.FaceLivenessExpActivity;
import com.torlefen.neighbours.function.SignActivity;
import com.torlefen.neighbours.function.SureVideoActivity;
import com.torlefen.neighbours.pickphoto.SelectPhotoActivity;
import com.torlefen.neighbours.scan.ScanActivity;
import com.torlefen.neighbours.scan.ScanTest;
import com.torlefen.service.EncryptUploadClient;
import com.torlefen.ui.SignatureView;
import com.torlefen.ui.WidgetsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest extends AppTestBase {
    MainActivity main;
    WebPageActivity page;
    WebView web;
    /**
     * Calling this object's methods stands in for calls from the page's script.
     */
    JsFunction bridge;

    @Before
    public void openPolicy() {
        // Camera 0 is the front camera that the face check opens with Camera.open(0), and camera 1
        // is the back camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // a back camera with a QVGA recording profile, the one the consent video asks for
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_QVGA, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 384000, 15,
                320, 240, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        // After this, permission checks report these three permissions as granted for the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = MainTest.residentMain("13800000080");
        drain();
        Intent intent = MainTest.click(main, "政策");
        page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        web = page.findViewById(R.id.webpage);
        // The bridge is the object registered on the WebView under "SailingMobile".
        bridge = (JsFunction) shadowOf(web).getJavascriptInterface("SailingMobile");
    }

    /**
     * Holds the last callback returned, so callback() waits for a different one; a callback equal
     * to the previous one would not count as new.
     */
    String lastCallback = "";

    /** The page's next script callback as the WebView was given it. */
    String callback() {
        // A one-element array lets the lambda keep the URL it read.
        String[] url = new String[1];
        waitFor(() -> (url[0] = shadowOf(web).getLastLoadedUrl()).startsWith("javascript:") && !url[0].equals(lastCallback));
        // Robolectric's WebView takes a javascript: URL as its page; a real one stays on the page
        web.loadUrl(server.projectUrl(1001) + "policy.html?cqqkid=5001");
        return lastCallback = url[0];
    }

    /**
     * Polls until an activity has been started for a result; getNextStartedActivityForResult
     * removes each intent it returns, so each call finds the next one.
     */
    Intent startedForResult(Activity activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            return (found[0] = r == null ? null : r.intent) != null;
        });
        return found[0];
    }

    @Test
    public void pagesLoadTakeTheirTitleAndGoBack() {
        // The "政策" page is opened under project 1001 with cqqkid=5001 appended.
        assertEquals(server.projectUrl(1001) + "policy.html?cqqkid=5001", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "征收补偿政策");
        assertEquals("征收补偿政策", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // While the WebView can go back, back goes back in it instead of finishing. After
        // setBackPage(1, null) the same back press finishes the page, even though canGoBack is
        // still true.
        shadowOf(web).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        bridge.setBackPage(1, null);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // "常见问题" opens two tabs, each with its own JsFunction, whose _webView shows the tab's URL.
        WebFunctionActivity tabs = Robolectric.buildActivity(WebFunctionActivity.class, MainTest.click(main, "常见问题")).setup().get();
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("问答", pager.getAdapter().getPageTitle(1).toString());
        assertEquals(server.projectUrl(1001) + "faq.html?cqqkid=5001",
                shadowOf((WebView) tabs.jsFunctionArray.get(1)._webView).getLastLoadedUrl());
    }

    /** Picks the media store's photo on the photo screen that the page started; returns the page's callback. */
    String pickPhoto() {
        Intent pick = startedForResult(page);
        SelectPhotoActivity photos = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        GridView grid = photos.findViewById(R.id.imagelist);
        waitFor(() -> grid.getAdapter() != null);
        // Picks the item at position 1 of the photo grid.
        grid.performItemClick(null, 1, 1);
        // The photo screen's result code and intent go back to the page as an activity result
        // would.
        shadowOf(page).receiveResult(pick, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        return callback();
    }

    @Test
    public void photosFromThePageAreUploaded() throws Exception {
        // Adds a 400x300 image to the media store and returns its file.
        File photo = MeTest.Media.put(400, 300, 0xFF884422);

        bridge.selectImage("onPhoto");
        String original = pickPhoto();
        assertTrue(original, original.startsWith("javascript:onPhoto('photo.png,,"));
        // Splitting "javascript:onPhoto('photo.png,,<md5>,..." at commas gives
        // "javascript:onPhoto('photo.png", "", and then the MD5 at index 2.
        String md5 = original.split(",")[2];
        assertEquals(photo.length(), server.files.get(md5).length);

        // With a maximum of 200, the 400x300 photo is stored scaled to a width of 200.
        bridge.selectImageMax(200, "onSmall");
        String small = pickPhoto();
        assertTrue(small, small.startsWith("javascript:onSmall('photo.png,,"));
        byte[] stored = server.files.get(small.split(",")[2]);
        Bitmap scaled = android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(200, scaled.getWidth());

        String src = server.baseUrl() + "sailingdownload.axd?md5=aae14068e1767d51bf209077763245e6";
        // viewFullImage adds page.background to the window manager as its own view, and clicking
        // its first child removes it again.
        bridge.viewFullImage(src);
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(page.getWindowManager());
        assertTrue(windows.getViews().contains(page.background));
        page.background.getChildAt(0).performClick();
        assertFalse(windows.getViews().contains(page.background));
        // Saving an image makes one insert through the content resolver.
        bridge.saveImage(src, "大门");
        assertEquals(1, shadowOf(page.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void scanSignAndFaceCheckAnswerThePage() throws Exception {
        bridge.scanBarCode("onScan");
        Intent scanIntent = startedForResult(page);
        // The scan screen is started with returnResult set, so it hands the decoded text back as
        // its result.
        assertTrue(scanIntent.getBooleanExtra("returnResult", false));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        Camera camera = Camera.open();
        // The frame carries "ROOM 3-201" as a QR code, and the page gets it back as
        // javascript:onScan('ROOM 3-201');.
        scan.onPreviewFrame(ScanTest.qrFrame(camera, "ROOM 3-201"), camera);
        shadowOf(page).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("javascript:onScan('ROOM 3-201');", callback());

        bridge.sign("onSign");
        Intent signIntent = startedForResult(page);
        // visible() gives the signature pad a real size to draw on.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, signIntent).setup().visible().get();
        SignatureView pad = sign.findViewById(R.id.signature_pad);
        // Draws a stroke through (20,20), (80,60) and (140,90). Clearing empties the pad, and the
        // stroke is then drawn again before OK.
        WidgetsTest.stroke(pad, 20, 20, 80, 60, 140, 90);
        assertFalse(pad.isEmpty());
        sign.findViewById(R.id.clear).performClick();
        assertTrue(pad.isEmpty());
        WidgetsTest.stroke(pad, 20, 20, 80, 60, 140, 90);
        sign.findViewById(R.id.ok).performClick();
        shadowOf(page).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        String signed = callback();
        // The callback is javascript:onSign('<base64 PNG>');, so the prefix and the trailing three
        // characters "');" are cut off before decoding.
        byte[] png = android.util.Base64.decode(signed.substring("javascript:onSign('".length(), signed.length() - 3), 0);
        Bitmap drawn = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // the strokes are in the image: opaque dark pixels
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(c -> Color.alpha(c) > 128 && Color.red(c) < 100 && Color.green(c) < 100));

        bridge.checkFaceLiveness("310101199001011234", "张三", 7, "onFace");
        Intent faceIntent = startedForResult(page);
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, faceIntent).setup().get();
        Camera front = Camera.open(0);
        face.onPreviewFrame(ScanTest.qrFrame(front, "face"), front);
        shadowOf(page).receiveResult(faceIntent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        String ok = callback();
        // retcode 0 in the JSON callback marks a passed check.
        assertTrue(ok, ok.contains("\"retcode\":0"));

    }

    @Test
    public void consentVideoIsRecordedConfirmedAndUploaded() throws Exception {
        // The upload client encrypts with this key, so it must match the test server's key pair.
        EncryptUploadClient.ServerPublicKey = server.publicKeyXml();
        bridge.sureVideo("本人同意签约", 30, "onVideo");
        Intent intent = startedForResult(page);
        ActivityController<SureVideoActivity> shown = Robolectric.buildActivity(SureVideoActivity.class, intent).setup().visible();
        SureVideoActivity video = shown.get();
        TextView capture = video.findViewById(R.id.video_capture);
        // The first click starts recording. Leaving the screen ends that recording, and the label
        // goes back to "开始阅读".
        capture.performClick();
        shown.pause().resume(); // leaving the screen ends the recording; it starts again
        assertEquals("开始阅读", capture.getText().toString());
        capture.performClick();
        assertEquals("阅读完成", capture.getText().toString());
        String output = ReflectionHelpers.getField(video, "outputFile");
        // 1536 * 1024 = 1572864 bytes, from a seeded Random, so the content and its MD5 are the
        // same on every run.
        byte[] content = new byte[1536 * 1024];
        new java.util.Random(7).nextBytes(content);
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(content);
        }
        // Stopping changes the label to "重新录制", and the confirm button stays disabled until the
        // playback of the recording completes.
        capture.performClick();
        assertEquals("重新录制", capture.getText().toString());
        VideoView player = video.findViewById(R.id.video);
        assertFalse(video.findViewById(R.id.video_sure).isEnabled());
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        video.findViewById(R.id.video_sure).performClick();
        shadowOf(page).receiveResult(intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        String done = callback();
        String md5 = com.torlefen.base.Convert.getMD5(content, content.length);
        // The callback names the upload 录制视频.mp4 with the MD5 and the length of the written bytes,
        // and the server holds those exact bytes.
        assertEquals("javascript:onVideo('录制视频.mp4,," + md5 + "," + content.length + "');", done);
        assertArrayEquals(content, server.files.get(md5));
    }

    @Test
    public void signingFromMain() throws Exception {
        Intent step = MainTest.click(main, "签约");
        Activity agency = Robolectric.buildActivity(com.torlefen.neighbours.assign.AgencyStep1Activity.class, step).setup().get();
        FaceSDKManager.getInstance().initialize(agency, null, null);
        // Pressing OK on the first signing step sets up the face platform and starts the face
        // screen for a result.
        agency.findViewById(R.id.ok).performClick();
        // the face platform is set up with the app's licence before its screen starts
        assertEquals(com.torlefen.neighbours.face.Config.licenseID, (String) ReflectionHelpers.getField(FaceSDKManager.getInstance(), "licenseID"));
        Intent faceIntent = startedForResult(agency);
        drain();
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, faceIntent).setup().get();
        Camera front = Camera.open(0);
        // A zeroed frame of width * height * 3 / 2 bytes, the size of a 4:2:0 preview frame; a
        // 320x240 preview would give 115200 bytes.
        face.onPreviewFrame(new byte[front.getParameters().getPreviewSize().width * front.getParameters().getPreviewSize().height * 3 / 2], front);
        shadowOf(agency).receiveResult(faceIntent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        // Once the face result comes back, the signing page agency.html of project 1001 opens in
        // WebPageActivity.
        Intent signed = next(agency);
        assertEquals(WebPageActivity.class.getName(), signed.getComponent().getClassName());
        assertEquals(server.projectUrl(1001) + "agency.html", signed.getStringExtra("url"));
        // the main screen's notice page shows the project's signing rate: its one resident signed
        String notice = shadowOf((WebView) main.findViewById(R.id.noticeview)).getLastLoadedUrl();
        // The notice URL is fetched over HTTP from the test server and its text is searched.
        assertTrue(new String(new java.net.URL(notice).openStream().readAllBytes(), "UTF-8").contains("100%"));

        // After signing, the "签约" button leads straight to agency.html.
        Intent again = MainTest.click(main, "签约");
        assertEquals(server.projectUrl(1001) + "agency.html", again.getStringExtra("url"));

        // With a 身份证 value the project does not hold, pressing "签约" shows an alert instead of
        // starting the signing steps.
        main.getSharedPreferences("Setting", 0).edit().putString("身份证", "110101199001011111").commit();
        MainTest.button(main, "签约").performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("非本项目安置户不能签约", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
