/*
 * Robolectric tests for the image adapters built from descriptor strings. One test checks that
 * SailingImageAdapter yields a row per descriptor and reuses a row passed back to it. The other
 * runs UrlImageAdapter against a local NeighboursServer, with showImage overridden to record
 * bitmaps, and checks that two images arrive while the third entry's view is left invisible.
 */
package com.torlefen.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.data.SailingImage;
import com.torlefen.neighbours.R;
import com.torlefen.server.NeighboursServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * Each descriptor holds comma-separated fields: a file name, an empty field, a 32-hex-digit
     * MD5 and a number, all used as given.
     */
    static final String GATE = "gate.png,,aae14068e1767d51bf209077763245e6,187";
    static final String GARDEN = "garden.png,,7a79ede52393699e0cd3b5f0311f8bfa,187";

    @Test
    public void imageListFillsARowPerImage() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The descriptors are joined with ";;", so a count of 2 also shows that the empty entry
        // between them is skipped.
        SailingImageAdapter adapter = new SailingImageAdapter(ctx, GATE + ";;" + GARDEN) {
            @Override
            protected int getInflateID(int position, SailingImage image) {
                return R.layout.list_value;
            }

            @Override
            protected void FillContent(int position, View v, ViewGroup parent, SailingImage image) {
                ((TextView) v.findViewById(R.id.value)).setText(image.fileName());
            }
        };
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, new ListView(ctx));
        assertEquals("garden.png", ((TextView) row.findViewById(R.id.value)).getText().toString());
        // Passing the row back as convertView must return that same row instead of inflating a new
        // one.
        assertSame(row, adapter.getView(1, row, new ListView(ctx)));
    }

    @Test
    public void urlImagesAreDownloadedByMd5() throws Exception {
        NeighboursServer server = new NeighboursServer(0);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            List<Bitmap> shown = new ArrayList<>();
            UrlImageAdapter pager = new UrlImageAdapter(ctx, server.baseUrl()) {
                @Override
                protected int getInflateID(int position, SailingImage si) {
                    return 0;
                }

                @Override
                protected void showImage(SetImage p) {
                    shown.add(p.bmp);
                }
            };
            // The trailing ";" likewise adds no entry; AddUrlImage appends the third.
            pager.ParseNetFile(GATE + ";" + GARDEN + ";");
            pager.AddUrlImage("missing.png,,00000000000000000000000000000000,1");
            assertEquals(3, pager.getCount());
            FrameLayout container = new FrameLayout(ctx);
            for (int i = 0; i < 3; i++) pager.instantiateItem(container, i);
            // Results arrive asynchronously, so the loop idles the main looper and sleeps until
            // each of the 3 pages is shown or hidden. It gives up after 500 rounds of about 10 ms.
            for (int i = 0; i < 500 && shown.size() + countHidden(container) < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(2, shown.size());
            assertEquals(120, shown.get(0).getWidth());
            assertEquals(1, countHidden(container));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }

    static int countHidden(ViewGroup container) {
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getVisibility() == View.INVISIBLE) n++;
        return n;
    }
}
