/*
 * Drives the poster-scan flow end to end under Robolectric. A back camera is registered, and
 * FocusProjectActivity first asks for the camera permission, then starts ScanActivity for a
 * result. Synthetic preview frames carrying QR codes are fed to the scanner's camera. A wrong code
 * leaves the scanner open with a toast. A known code finishes it with result code 2 and stores the
 * estate in settings, after which the focus page starts MainActivity.
 */
package com.torlefen.neighbours.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torlefen.neighbours.AppTestBase;
import com.torlefen.neighbours.ChooseEstateTest;
import com.torlefen.neighbours.FocusProjectActivity;
import com.torlefen.neighbours.MainActivity;
import com.torlefen.neighbours.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestBase {

    @Before
    public void cameras() {
        // Registers one back-facing camera at index 0 before every test, so the scanner has a
        // camera to open under the shadow.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** A camera preview frame (NV21) showing a QR code of the text. */
    public static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane followed by half as many chroma bytes, hence w*h*3/2;
        // for example 640x480 gives 460800 bytes. Filling with 128 leaves the chroma neutral grey.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        // Only the luma plane is written: the square QR matrix sits in the top-left corner with
        // dark modules at 0, and everything else, including the strip beyond the square, is white
        // at 255.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                frame[y * w + x] = (x < side && y < side && m.get(x, y)) ? 0 : (byte) 255;
        return frame;
    }

    @Test
    public void posterCodeFromFocusProjectSetsTheEstate() throws Exception {
        ChooseEstateTest.registered("13800000030");
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                .putString("DES密码", "Pw3xYz7Q").commit();
        FocusProjectActivity focus = Robolectric.buildActivity(FocusProjectActivity.class).setup().get();
        // The first click, made before the permission is granted, must request CAMERA; anything it
        // started is drained so the next read sees only the scan launch.
        focus.findViewById(R.id.scan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(focus).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(focus).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        focus.findViewById(R.id.scan).performClick();
        Intent intent = shadowOf(focus).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Feeds a frame as if the camera had delivered it; the toast shows up later, so the test
        // polls with waitFor instead of asserting at once.
        shadowOf(scan.mCamera).invokePreviewCallback(qrFrame(scan.mCamera, "NB-9999"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请扫描基地海报上正确的二维码!", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // A code naming a known estate finishes the scanner with result 2 and writes the estate's
        // id and name into settings.
        shadowOf(scan.mCamera).invokePreviewCallback(qrFrame(scan.mCamera, "NB-1001"));
        waitFor(scan::isFinishing);
        assertEquals(2, shadowOf(scan).getResultCode());
        assertEquals("1001", setting("当前项目ID"));
        assertEquals("黄浦东苑", setting("当前项目"));

        // Hands result 2 back to the focus page, which must then start MainActivity and finish
        // itself.
        shadowOf(focus).receiveResult(intent, 2, null);
        assertEquals(MainActivity.class.getName(), shadowOf(focus).getNextStartedActivity().getComponent().getClassName());
        assertTrue(focus.isFinishing());
    }
}
