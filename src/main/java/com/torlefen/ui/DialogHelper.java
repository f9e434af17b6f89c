/*
 * Shows alert and confirm dialogs from any thread: every dialog is built and shown inside a
 * Runnable that onMain runs at once on the main thread, or else posts to the main looper. The
 * resource-id Confirm looks up its texts with getText on the calling thread and then passes them
 * to the text overload.
 */
package com.torlefen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

/**
 * 提示和确认对话框；从其他线程调用时转到主线程显示
 */
public class DialogHelper {

    static void onMain(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread. When it is not, show()
        // runs later, so these methods can return before the dialog appears.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public static void Alert(final Context context, final CharSequence title, final CharSequence message,
                             final CharSequence okText, final DialogInterface.OnClickListener ok) {
        onMain(() -> new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(okText, ok).show());
    }

    public static void Confirm(final Context context, final CharSequence title, final CharSequence message,
                               final CharSequence okText, final DialogInterface.OnClickListener ok,
                               final CharSequence cancelText, final DialogInterface.OnClickListener cancel) {
        onMain(() -> new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(okText, ok).setNegativeButton(cancelText, cancel).show());
    }

    public static void Confirm(Context context, int title, int message, int okText, DialogInterface.OnClickListener ok,
                               int cancelText, DialogInterface.OnClickListener cancel) {
        Confirm(context, context.getText(title), context.getText(message), context.getText(okText), ok,
                context.getText(cancelText), cancel);
    }
}
