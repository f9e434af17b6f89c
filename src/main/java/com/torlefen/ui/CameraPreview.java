/*
 * Shows a camera preview on a SurfaceView whose surface callbacks drive the camera: surfaceCreated
 * marks the surface ready and starts the preview, surfaceChanged stops and restarts it, and
 * surfaceDestroyed clears the flag and stops it. The camera may be missing when the view is built.
 * setCamera supplies it later and starts the preview at once only if the surface already exists,
 * because setPreviewDisplay needs a live holder. startPreview sets the orientation, binds the
 * holder and starts, in that order, and ignores any failure.
 */
package com.torlefen.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览（相机可以为null，之后用setCamera换上）
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    Camera mCamera;
    boolean mSurfaceReady;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mSurfaceReady) startPreview(getHolder());
    }

    void startPreview(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setDisplayOrientation(displayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // the camera is gone or busy
        }
    }

    /** 按前置或后置相机和屏幕方向算出的预览方向 */
    int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        // A context that is not an Activity has no window to ask, so the screen is taken as
        // unrotated.
        int rotation = getContext() instanceof Activity
                ? ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        // The Surface rotation constants run 0 to 3, so multiplying by 90 gives degrees;
        // ROTATION_90 gives 90.
        int degrees = rotation * 90;
        // A front camera mirrors its image, so the sum is taken and then inverted: orientation 270
        // at 90 degrees gives (360 - 0) % 360 = 0. Otherwise the screen rotation is subtracted:
        // orientation 90 at 90 degrees gives 0, and at 0 degrees gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null || mCamera == null) return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // not started
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera == null) return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // released already
        }
    }
}
