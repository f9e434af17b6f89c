/*
 * Robolectric tests for two base helpers. The C++-style data streams must round-trip mixed values
 * even when the input gives only one byte per read. ReadVerify must fill a code field after an SMS
 * arrives through a test content provider. The Sms provider and the test share the static body,
 * and the change notification from insert is what drives the observer.
 */
package com.torlefen.base;

import static org.junit.Assert.*;

import com.torlefen.TestProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    @Test
    public void cppStreamsRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CppDataOutputStream out = new CppDataOutputStream(bytes);
        out.writeCppInt(-2);
        out.writeCppString("AB中");
        out.writeCppInt(70000);
        byte[] data = bytes.toByteArray();
        // -2 is FFFFFFFE, so a first byte of FE shows the int is written low byte first. The byte
        // at offset 4 is 3, the string's character count, where its UTF-8 form would take 5 bytes.
        assertEquals((byte) 0xFE, data[0]);
        assertEquals(3, data[4]);
        CppDataInputStream in = new CppDataInputStream(new java.io.FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1)); // as a socket may: fewer bytes than asked
            }
        });
        assertEquals(-2, in.readCppInt());
        assertEquals("AB中", in.readCppString());
        assertEquals(70000, in.readCppInt());
    }

    /** The device's SMS inbox, holding one unread message from the code sender. */
    public static class Sms extends TestProvider {
        static String body;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Rows appear only after an insert and only for the expected sender given as the first
            // selection argument; the four values fill the caller's projection in order.
            if (body != null && "10690000000000000".equals(args[0]))
                c.addRow(new Object[]{1, args[0], body, 0});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            body = values.getAsString("body");
            // The change notification is what makes registered observers such as ReadVerify run.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
    }

    @Test
    public void readVerifyFillsTheCodeFromAnIncomingSms() {
        Robolectric.setupContentProvider(Sms.class, "sms");
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        EditText code = new EditText(ctx);
        ReadVerify observer = new ReadVerify(ctx, new Handler(Looper.getMainLooper()), code);
        Uri inbox = Uri.parse(ReadVerify.SMS_URI_INBOX);
        ctx.getContentResolver().registerContentObserver(inbox, true, observer);
        ContentValues sms = new ContentValues();
        sms.put("body", "【邻里】您的验证码是 483920，请勿告诉他人");
        ctx.getContentResolver().insert(inbox, sms);
        // The observer's handler is on the main looper, so its work runs only when the looper is
        // idled here.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("483920", code.getText().toString());
    }
}
