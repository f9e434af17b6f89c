/*
 * Stand-in for Baidu's face platform liveness screen (not served by any registry). It shows the
 * front camera's preview and takes the first preview frame as the face image, a grey JPEG in Base64
 * (no line breaks), handing it to onLivenessCompletion. No face detection or liveness actions.
 */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Finishes on the first preview frame: it reports OK with that frame under bestImage0, or
 * Error_Timeout when the camera cannot be opened. Baidu's real screen first runs the liveness
 * actions set in FaceConfig before it reports.
 */
public class FaceLivenessActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    protected Camera mCamera;
    boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        try {
            mCamera = Camera.open(frontCamera());
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            mCamera = null;
            onLivenessCompletion(FaceStatusEnum.Error_Timeout, "无法打开相机", null);
        }
    }

    static int frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) return;
        done = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the frame's luminance (NV21's first plane) as a grey JPEG
        int[] pixels = new int[size.width * size.height];
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        onLivenessCompletion(FaceStatusEnum.OK, "", images);
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // the camera is gone
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
