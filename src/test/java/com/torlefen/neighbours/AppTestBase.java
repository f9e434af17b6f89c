package com.torlefen.neighbours;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlefen.neighbours.service.MainService;
import com.torlefen.neighbours.service.ProjectService;
import com.torlefen.server.NeighboursServer;

import org.junit.AfterClass;
import org.junit.Before;

import java.util.function.BooleanSupplier;

/** Starts the server replacement and points the app's own settings at it. */
public abstract class AppTestBase {
    protected static NeighboursServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric's native graphics must load on the test's own thread: loaded first from a
        // worker thread (an image download), it aborts the JVM.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        LoginActivity.isRun = false;
        if (server == null) server = new NeighboursServer(0);
        MainService.MainServeUrl = server.baseUrl();
        ProjectService.MainServeUrl = server.baseUrl();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** The app's stored setting, "" when missing. */
    public static String setting(String key) {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).getString(key, "");
    }

    /** Forgets the activities started so far. */
    protected static void drain() {
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** The next activity started (from any), once the main looper has started one. */
    public static android.content.Intent next(android.app.Activity activity) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Runs the main looper until the condition holds (replies arrive from worker threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
