/*
 * Keeps at most one wait dialog for the whole app, in a static field. show closes any earlier
 * dialog first, the user cannot cancel the dialog, and dismiss clears the field even when closing
 * fails.
 */
package com.torlefen.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 共用的等待对话框
 */
public class WaitDialog {
    static ProgressDialog dialog;

    public static void show(Context context, CharSequence message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog == null) return;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // the activity is already gone
        }
        dialog = null;
    }
}
