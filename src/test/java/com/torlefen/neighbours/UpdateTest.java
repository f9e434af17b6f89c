/*
 * Tests the update offer at login. server.publish places a version on the test server,
 * LoginFlowTest.agree starts the login screen past the agreement, and offered waits for the
 * resulting AlertDialog. One test accepts and checks the install intent. The other declines an
 * ordinary update, then publishes a forced one, checks its exit button, and sees the offer again
 * on the next start.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    /**
     * getLatestDialog returns the newest dialog of any kind, so the wait lasts until that dialog
     * is an AlertDialog.
     */
    static AlertDialog offered() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() {
        byte[] apk = "a new package".getBytes();
        // The third argument false makes 1.1 an ordinary update; the second test passes true for a
        // forced one, whose negative button reads "退出".
        server.publish(2, "1.1", false, apk);
        LoginActivity login = LoginFlowTest.agree();
        AlertDialog dialog = offered();
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The downloaded package is handed to the installer as an ACTION_VIEW intent with the APK
        // MIME type and a file named Neighbours.apk.
        Intent install = next(login);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("Neighbours.apk"));
    }

    @Test
    public void nextGoesOnToLoginAndAForcedUpdateOffersExit() {
        server.publish(2, "1.1", false, "package".getBytes());
        LoginActivity login = LoginFlowTest.agree();
        // Declining an ordinary update goes on to RegisterActivity.
        offered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(RegisterActivity.class.getName(), next(login).getComponent().getClassName());

        // isRun is static and outlives the previous screen, so it is cleared before the second
        // start.
        LoginActivity.isRun = false;
        server.publish(3, "2.0", true, "forced".getBytes());
        ActivityController<LoginActivity> screen = LoginFlowTest.agreed();
        LoginActivity forced = screen.get();
        AlertDialog dialog = offered();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(forced::isFinishing);
        assertTrue(forced.isFinishing());
        // The forced screen is destroyed and the dialog record reset, so offered() can only find a
        // dialog from the next start.
        screen.destroy();
        ShadowDialog.reset();
        LoginFlowTest.agree();
        assertNotNull(offered()); // the next start checks again
    }
}
