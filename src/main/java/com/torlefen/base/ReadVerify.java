/*
 * Fills an EditText with a verification code taken from SMS. Once registered as an observer, each
 * change notification queries the inbox for unread messages from one fixed sender. It takes the
 * newest body, strips everything but digits and shows the result.
 */
package com.torlefen.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadVerify extends ContentObserver
{

    public static final String SMS_URI_INBOX = "content://sms/inbox";
    private EditText verifyText;
    private Context context;
    /**
     * Holds the digits from the last matched message and stays empty until one is found.
     */
    private String smsContent = "";

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public ReadVerify(Context cxt, Handler handler, EditText text) {
        super(handler);
        context = cxt;
        verifyText = text;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] { "_id", "address", "body", "read" };
            String importantInfoNum = "10690000000000000";
            // The placeholders bind to the sender number and the read flag 0, so only unread
            // messages match.
            String selection = "address=? and read=?";
            String[] selectionArgs = new String[] { importantInfoNum, "0" };
            // Descending _id puts the newest message first, so moveToFirst picks it.
            String sortOrder = "_id desc";
            Cursor cursor = cr.query(Uri.parse(SMS_URI_INBOX), projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("body");
                    String smsbodyText = cursor.getString(index);
                    cursor.close();
                    // keep only the digits of the message
                    Pattern p = Pattern.compile("[^0-9]");
                    Matcher m = p.matcher(smsbodyText.toString());
                    // A body of "Code 4821, valid 5 min" becomes "48215", because every digit is
                    // kept, not just the code.
                    smsContent = m.replaceAll("").trim().toString();
                    verifyText.setText(smsContent);
                } else {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as a missing SMS read permission, is only logged and leaves the
            // text field unchanged.
            Log.d("ReadVerify", e.getMessage());
        }
    }
}
