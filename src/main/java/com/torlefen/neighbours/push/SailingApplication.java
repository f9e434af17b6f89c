/*
 * Application object that holds the liveness settings and connects the main page to push delivery.
 * onInit makes the page the PushService listener when it implements the interface, and registers
 * the push client unless isEMUI is true. onDestroy clears the listener, so the static field no
 * longer holds the page.
 */
package com.torlefen.neighbours.push;

import android.app.Activity;
import android.app.Application;

import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.torlefen.base.Tools;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：活体检测的设置，主页面的推送登记
 */
public class SailingApplication extends Application {
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
    public static boolean isLivenessRandom = true;

    /** 主页面建好后：由它接收推送，并（非EMUI时）注册推送客户端 */
    public void onInit(Activity activity) {
        if (activity instanceof PushService.PushMessageInterface)
            PushService.setListener((PushService.PushMessageInterface) activity);
        if (!Tools.isEMUI())
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    public void onResume(Activity activity) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        PushService.setListener(null);
    }

    /** 推送客户端要处理的结果；没有时返回false */
    public boolean dealError(int requestCode, int resultCode, android.content.Intent data) {
        // Always false here, so callers handle every result themselves.
        return false;
    }
}
