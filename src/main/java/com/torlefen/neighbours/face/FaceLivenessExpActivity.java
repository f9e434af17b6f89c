/*
 * Turns the SDK's liveness callback into an activity result. On an OK status with at least one
 * image, the first value the map yields is returned under "image" with RESULT_OK; any other
 * outcome returns RESULT_CANCELED. The activity finishes in both cases.
 */
package com.torlefen.neighbours.face;

import android.content.Intent;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

import java.util.HashMap;

/**
 * 活体检测：检测完成后把最好的一张人脸图像（Base64）放在"image"中返回
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {
    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        if (status == FaceStatusEnum.OK && base64ImageMap != null && !base64ImageMap.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("image", base64ImageMap.values().iterator().next());
            setResult(RESULT_OK, intent);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }
}
