package com.torlefen.neighbours.function;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.torlefen.base.Convert;
import com.torlefen.neighbours.BasePageActivity;
import com.torlefen.neighbours.R;
import com.torlefen.ui.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records a short front-camera video of the user reading the "content" text within a time limit.
 * The user then replays it and confirms it.
 */
public class SureVideoActivity extends BasePageActivity {
    final String TAG=getClass().getSimpleName();
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    /**
     * The button cycles through these states: 0 → 1 on start, 1 → 2 on finish, 2 → 0 on re-record.
     * The timeout also moves state 1 back to 0.
     */
    private int isRecording=0; // 0 开始 1：开始录制 2：录制完成
    private String outputFile="" ;
    Timer timer=null;
    TimerTask noticeTask=null;
    int delay=20;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sure_video);
        bHaveBackButton =true;
        Intent intent=getIntent();
        // The value from the intent always replaces the field's initial 20. It falls back to 30
        // seconds when the caller passes no "delay".
        delay=intent.getIntExtra("delay",30);
        ((TextView)findViewById(R.id.content)).setText(intent.getStringExtra("content"));
        // Create an instance of Camera
        mCamera = getCameraInstance();

        // Create our Preview view and add it to the preview frame.
        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPreview.getLayoutParams();
        params.gravity = Gravity.CENTER;
        mPreview.setLayoutParams(params);
        // The output path is fixed once per screen. Every re-recording writes to the same file.
        File file = getOutputMediaFile();
        outputFile = file.toString();

        ((TextView)findViewById(R.id.prompt)).setText(String.format("请在%d秒内阅读以下文字，当您准备好后按【开始阅读】按钮，阅读完成后按【阅读完成】按钮",delay));
        ((Button)findViewById(R.id.video_capture)).setOnClickListener(view -> {
            switch (isRecording) {
                case 0:
                    // initialize video camera
                    if (prepareVideoRecorder()) {
                        // Camera is available and unlocked, MediaRecorder is prepared,
                        // now you can start recording
                        mMediaRecorder.start();
                        // inform the user that recording has started
                        ((Button) view).setText("阅读完成");
                        isRecording = 1;
                        //delay 秒后超时停止录制。
                        timer=new Timer();
                        // If the user does not press finish in time, this posts "_stopRecord",
                        // which OnMessage handles as a timeout.
                        noticeTask=new TimerTask() {
                            @Override
                            public void run() {
                                SendMessage("_MessageReach","_stopRecord");
                            }
                        };
                        // The delay is in seconds, so it is converted to milliseconds. For
                        // example, 30 gives 30000 ms.
                        timer.schedule(noticeTask,delay*1000);

                    } else {
                        // prepare didn't work, release the camera
                        releaseMediaRecorder();
                    }
                    break;
                case 1:
                    // stop recording and release camera
                    mMediaRecorder.stop();  // stop the recording
                    releaseMediaRecorder(); // release the MediaRecorder object
                    mCamera.lock();         // take camera access back from MediaRecorder
                    // The camera is released so the VideoView can play back the file. State 2
                    // reopens it.
                    releaseCamera();        // release the camera while playing back
                    // inform the user that recording has stopped
                    timer.cancel();
                    ((Button)view).setText("重新录制");
                    mPreview.setVisibility(View.INVISIBLE);
                    findViewById(R.id.video_sure).setVisibility(View.VISIBLE);
                    // Confirm stays disabled until one full playback completes. The completion
                    // listener then enables it.
                    findViewById(R.id.video_sure).setEnabled(false);
                    findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                    VideoView vv= (VideoView) findViewById(R.id.video);
                    vv.setVisibility(View.VISIBLE);
                    vv.setVideoPath(outputFile);
                    vv.seekTo(0);
                    vv.start();
                    isRecording = 2;
                    break;
                case 2:
                    // The camera was released when recording stopped, so a new instance must be
                    // handed to the preview before recording again.
                    mCamera = getCameraInstance();
                    mPreview.setCamera(mCamera);
                    ((Button)view).setText("开始阅读");
                    findViewById(R.id.video_sure).setVisibility(View.INVISIBLE);
                    findViewById(R.id.video_play).setVisibility(View.INVISIBLE);
                    findViewById(R.id.video).setVisibility(View.INVISIBLE);
                    mPreview.setVisibility(View.VISIBLE);
                    isRecording = 0;
                    break;
            }
        });

        ((Button)findViewById(R.id.video_play)).setOnClickListener(view -> {
            findViewById(R.id.video_sure).setEnabled(false);
            VideoView vv= (VideoView) findViewById(R.id.video);
            vv.seekTo(0);
            vv.start();
        });
        ((Button)findViewById(R.id.video_sure)).setOnClickListener(view -> {
            File f1 =new File(outputFile);
            // The length is read before the rename. The MD5 is also computed on the file under its
            // original name.
            long length=f1.length();
            String md=Convert.getFileMD5(f1);
            // The file is renamed to its MD5 hash in the external cache dir. The name sent back in
            // fn is still the original timestamped name.
            f1.renameTo(new File(getExternalCacheDir(), md));

            String fn=outputFile.substring(outputFile.lastIndexOf(File.separator)+1);
            Intent intent1 = new Intent();
            // Result format is "name,,md5,length". The double comma leaves the second field empty.
            intent1.putExtra("result", fn+",,"+md+","+length);
            setResult(RESULT_OK,intent1);
            finish();
        });
        ((VideoView) findViewById(R.id.video)).setOnCompletionListener((MediaPlayer mp) -> {
            findViewById(R.id.video_sure).setEnabled(true);
        });
    }

    @Override
    public void goBack() {
        Intent intent1 = new Intent();
        // Backing out still reports RESULT_OK, but with an empty "result". Callers must treat ""
        // as "no video".
        intent1.putExtra("result","");
        setResult(RESULT_OK,intent1);
        finish();
    }

    @Override
    protected boolean OnMessage(String msg) {
        // Timeout path. It stops the recorder and returns to state 0 with the preview shown. The
        // camera is kept so a new recording can start at once.
        if (msg.equals("_stopRecord")){
            mMediaRecorder.stop();  // stop the recording
            releaseMediaRecorder(); // release the MediaRecorder object
            mCamera.lock();         // take camera access back from MediaRecorder

            // 录制超时
            alert("录制超时，请重新阅读。\n注意:录制完成后请按【阅读完成】");
            ((Button)findViewById(R.id.video_capture)).setText("开始阅读");
            mPreview.setVisibility(View.VISIBLE);
            findViewById(R.id.video_sure).setVisibility(View.INVISIBLE);
            findViewById(R.id.video_play).setVisibility(View.INVISIBLE);
            findViewById(R.id.video).setVisibility(View.INVISIBLE);
            isRecording = 0;
        }
        return false;
    }

    /**
     * Returns the first front-facing camera if one exists, otherwise the default camera. Returns
     * null if opening fails.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            int index =0;
            while (index < android.hardware.Camera.getNumberOfCameras()){
                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(index, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT){
                    c= android.hardware.Camera.open(index);
                    break;
                }
                index++;
            }
            if (c==null)
                c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    private boolean prepareVideoRecorder(){
        if (mCamera == null) // the camera was busy or missing when the screen opened
            return false;

        // MediaRecorder requires this order: camera, sources, profile, output file, preview
        // surface, then prepare. Changing it throws IllegalStateException.
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
// Use CamcorderProfile.get() to get a profile instance that matches a specific quality level
            CamcorderProfile profile;
            // QVGA is preferred to keep files small. QUALITY_HIGH is used only when the device
            // lacks a QVGA profile.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            } else {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
// Step 3: Set a CamcorderProfile
             mMediaRecorder.setProfile(profile);
             // Marks the output to be rotated 270 degrees on playback, to match the front camera's
             // orientation in portrait.
             mMediaRecorder.setOrientationHint(270);

            // Step 4: Set output file
             mMediaRecorder.setOutputFile(outputFile);

             // Step 5: Set the preview output
             mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

            // Step 6: Prepare configured MediaRecorder
            try {
                mMediaRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            }
        }
        catch(Exception e){
            // A setup step failed, so nothing is recorded. Releasing the recorder locks the
            // camera again.
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is released before the camera because the recorder holds the unlocked
        // camera.
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera immediately on pause event
        if (timer != null) timer.cancel(); // the timeout ends with the recording it watches
        if (isRecording == 1) {       // the recording ends here; reading starts again
            isRecording = 0;
            ((Button)findViewById(R.id.video_capture)).setText("开始阅读");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera released on pause is opened again, except during playback (state 2), which
        // opens it when recording again.
        if (mCamera == null && isRecording != 2) {
            mCamera = getCameraInstance();
            mPreview.setCamera(mCamera);
        }
    }

    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // Locking returns camera control to this activity after the recorder is gone.
            mCamera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private File getOutputMediaFile(){
        // The name has one-second resolution, so two files created within the same second would
        // share a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return  new File(getExternalCacheDir() + File.separator +  "我同意_" + timeStamp + ".mp4");

    }

}
