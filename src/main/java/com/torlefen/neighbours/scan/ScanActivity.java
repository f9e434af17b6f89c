/*
 * Scans codes from the camera preview. onInit opens the camera and registers this activity as its
 * preview callback, and each frame goes through decode until one yields text. The busy flag stops
 * further frames from being handled while a result is returned or FocusProject is pending; it is
 * cleared again when that request does not end the page. onDestroy detaches the callback before
 * releasing the camera.
 */
package com.torlefen.neighbours.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torlefen.neighbours.BasePageActivity;
import com.torlefen.neighbours.R;
import com.torlefen.neighbours.service.MainService;
import com.torlefen.ui.CameraPreview;

/**
 * 扫一扫：相机预览的每一帧用ZXing解码。returnResult为true时把文本放在"result"中返回；
 * 否则把基地海报上的二维码发给FocusProject，保存回复的配置后以结果码2结束
 */
public class ScanActivity extends BasePageActivity implements Camera.PreviewCallback {
    Camera mCamera;
    CameraPreview mPreview;
    final MultiFormatReader reader = new MultiFormatReader();
    boolean busy = false;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan);
        bHaveBackButton = true;
        try {
            // Camera.open throws when the camera is in use or not permitted. A null camera is
            // still passed to the preview, and scanning simply never starts.
            mCamera = Camera.open();
        } catch (Exception e) {
            mCamera = null;
        }
        mPreview = new CameraPreview(this, mCamera);
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);
        if (mCamera != null)
            mCamera.setPreviewCallback(this);
        else
            toast("无法打开相机!");
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames keep arriving after a hit; busy drops them until the current result is handled.
        if (busy || data == null) return;
        // The preview size is read for each frame, so the decoder uses the buffer's actual
        // dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) return;
        busy = true;
        if (getIntent().getBooleanExtra("returnResult", false)) {
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        MainService service = new MainService(deviceUniqueId, getMobile()) {
            @Override
            protected void InvokeResult(String function, Object result) {
                // Only a FocusProject reply that saveConfig accepts ends the page, with result
                // code 2; any other reply is shown and scanning resumes.
                if ("FocusProject".equals(function) && saveConfig(result.toString(), false)) {
                    setResult(2);
                    finish();
                    return;
                }
                toast(result.toString());
                busy = false;
            }
        };
        // The password is set before the call, and the reply arrives later through InvokeResult.
        service.password = getPassword();
        service.FocusProject(text);
    }

    String decode(byte[] data, int width, int height) {
        try {
            // The luminance source reads the first width×height bytes of the frame, which in the
            // default preview format hold the brightness values, and scans the whole frame without
            // cropping.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            return result.getText();
        } catch (Exception e) {
            // A frame with no readable code throws here and becomes null.
            return null;
        } finally {
            // reset clears the decoder's state, so one frame's attempt does not affect the next.
            reader.reset();
        }
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            // Removing the callback first stops frames from arriving after the camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean OnMessage(String msg) {
        return false;
    }
}
