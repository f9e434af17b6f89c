/*
 * Receives the push client's broadcasts and passes them to one static listener. A token in the
 * intent is kept in the static token field and passed on at once if a listener exists, and
 * setListener replays the saved token to a new listener. A message goes to pushMessageReach when
 * the "clicked" extra is true and to notificationMessageReach otherwise; it is dropped while no
 * listener is set.
 */
package com.torlefen.neighbours.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 推送客户端的广播（注册的token、到达和点击的消息）交给PushMessageInterface（主页面）。
 * 界面还没有登记时收到的token先保存，登记时再交给它
 */
public class PushService extends BroadcastReceiver {
    public interface PushMessageInterface {
        void registerTokenResult(String accessToken);
        void pushMessageReach(String msg);
        void notificationMessageReach(String msg);
    }

    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static PushMessageInterface listener;
    static String token;

    public static void setListener(PushMessageInterface l) {
        listener = l;
        if (l != null && token != null) l.registerTokenResult(token);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String t = intent.getStringExtra("token");
        // The token and the message are read independently, so one broadcast may deliver both.
        if (t != null) {
            token = t;
            if (listener != null) listener.registerTokenResult(t);
        }
        String msg = intent.getStringExtra("message");
        if (msg == null || listener == null) return;
        if (intent.getBooleanExtra("clicked", false))
            listener.pushMessageReach(msg);
        else
            listener.notificationMessageReach(msg);
    }
}
