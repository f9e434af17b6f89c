/*
 * Stand-in for Xiaomi's push client (not served by any registry): only the member the app calls.
 * registerPush hands the app a registration token the way the push service does, as a broadcast
 * to the app's own package (action com.xiaomi.mipush.RECEIVE_MESSAGE, extra "token"). The token is
 * made once per install and kept in the "mipush" preferences. No push server is contacted.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appID, String appKey) {
        SharedPreferences sp = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String token = sp.getString(appID, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(appID, token).commit();
        }
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("token", token);
        context.sendBroadcast(intent);
    }
}
