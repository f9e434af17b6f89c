/*
 * Checks the library's custom views and page base under Robolectric with native graphics, so drawn
 * pixels can be read back. render measures a view, lays it out and draws it into a bitmap, and the
 * tests then assert on fields, child sizes or pixel colours. A stub calendar provider feeds
 * AgendaView, and a compiled XML resource gives CalendarView real attributes. Touch strokes drive
 * PaintView's undo and redo. A BasePageActivity subclass shows the title and button wiring, stored
 * settings, and messages posted from a worker thread.
 */
package com.torlefen.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.torlefen.TestProvider;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.content.res.XmlResourceParser;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlefen.neighbours.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * EXACTLY specs force a size of w by h, and layout at the origin gives children their bounds,
     * which must happen before draw; drawing goes into a fresh ARGB bitmap.
     */
    static Bitmap render(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** The device's calendar: events as the provider stores them, UTC milliseconds and a zone. */
    public static class Events extends TestProvider {
        /**
         * Static because Robolectric creates the provider instance; tests fill the rows before
         * setupContentProvider, and each row follows the column order used in query.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Events._ID, CalendarContract.Events.ORIGINAL_ID,
                    CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.HAS_ALARM,
                    CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.CALENDAR_ID});
            // Only a path ending in events returns rows; any other query sees an empty cursor with
            // the same columns.
            if (uri.getPath().endsWith("events")) for (Object[] r : rows) c.addRow(r);
            return c;
        }

    }

    /**
     * Months are zero-based as in GregorianCalendar, so month 4 is the fifth month; clear() drops
     * the current seconds and milliseconds, so the result lands exactly on the hour.
     */
    static long shanghai(int y, int m, int d, int h) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("Asia/Shanghai"));
        c.clear();
        c.set(y, m, d, h, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void agendaShowsTheLocalDaysEvents() {
        Events.rows.clear();
        // Row 1 is on the shown day and row 2 on the day before, row 3 has a null title, and rows
        // 4 and 5 run from midnight to the next midnight.
        Events.rows.add(new Object[]{1, null, "签约", "基地", "", shanghai(2024, 4, 1, 9), shanghai(2024, 4, 1, 10), 0, "Asia/Shanghai", 1L});
        Events.rows.add(new Object[]{2, null, "前一天", "", "", shanghai(2024, 3, 30, 9), shanghai(2024, 3, 30, 10), 0, "Asia/Shanghai", 1L});
        Events.rows.add(new Object[]{3, null, null, "", "", shanghai(2024, 4, 1, 11), shanghai(2024, 4, 1, 12), 0, "Asia/Shanghai", 1L});
        for (int id = 4; id <= 5; id++)
            Events.rows.add(new Object[]{id, null, "全天" + id, "", "", shanghai(2024, 4, 1, 0), shanghai(2024, 4, 2, 0), 0, "Asia/Shanghai", 1L});
        Robolectric.setupContentProvider(Events.class, "com.android.calendar");
        AgendaView agenda = new AgendaView(RuntimeEnvironment.getApplication());
        agenda.setCalendarColor(new HashMap<>());
        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("Asia/Shanghai"));
        // The day is set half an hour past local midnight, while the assertions expect events from
        // the whole local day.
        day.setTimeInMillis(shanghai(2024, 4, 1, 0) + 30 * 60 * 1000);
        agenda.setDay(day);
        agenda.fillData(RuntimeEnvironment.getApplication().getContentResolver());
        // Two timed events remain, rows 1 and 3: the previous-day row is dropped, and the
        // midnight-to-midnight rows go to _alldayEvents.
        assertEquals(2, agenda._events.size());
        assertEquals("签约", agenda._events.get(0).title);
        // Rects are fractions of the day: a start at 9:00 gives top = 9/24 = 0.375.
        assertEquals(9 / 24f, agenda._events.get(0).rect.top, 1e-4);
        // With two all-day events, the first one's right edge is expected at half the width, 0.5.
        assertEquals(0.5f, agenda._alldayEvents.get(0).rect.right, 1e-4);
        render(agenda, 300, 600);
    }

    @Test
    public void calendarFieldShowsTheDateOfItsValueResource() throws Exception {
        // src/test/res/xml/calendar.xml as aapt compiles it: Value refers to @string/calendar_value
        byte[] xml;
        // Reads the compiled binary XML from the test resource package, so the Value attribute
        // stays a reference to a string resource instead of plain text.
        try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile("target/test-res.ap_")) {
            xml = apk.getInputStream(apk.getEntry("res/xml/calendar.xml")).readAllBytes();
        }
        // XmlBlock is a hidden framework class; reflection builds one from the bytes and takes a
        // parser from it, which also serves as the AttributeSet.
        Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
                ReflectionHelpers.ClassParameter.from(byte[].class, xml));
        XmlResourceParser attrs = ReflectionHelpers.callInstanceMethod(block, "newParser");
        while (attrs.next() != XmlPullParser.START_TAG) ;
        CalendarView field = new CalendarView(RuntimeEnvironment.getApplication(), attrs);
        // Even without attributes the view builds two children, the edit field and a second view.
        assertEquals(2, new CalendarView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).getChildCount());
        assertEquals(2, field.getChildCount());
        EditText edit = (EditText) field.getChildAt(0);
        assertEquals("2017年01月02日", edit.getText().toString());
        render(field, 300, 60);
        // In a field 300 wide, the edit gets 270 and the second child 30; clicking that child
        // empties the text.
        assertEquals(270, edit.getWidth());
        assertEquals(30, field.getChildAt(1).getWidth());
        field.getChildAt(1).performClick();
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void audioMeterDrawsABarPerSample() {
        AudioView meter = new AudioView(RuntimeEnvironment.getApplication());
        // AT_MOST lets the meter choose a height of up to 100, but the layout call fixes it at 200
        // by 100 anyway.
        meter.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        meter.layout(0, 0, 200, 100);
        meter.addAmplitude(0.5f);
        Bitmap shown = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(shown));
        // With one sample of 0.5, the pixel at mid-height near the right edge is white, while y =
        // 10 stays transparent, so the bar does not reach the top.
        assertEquals(Color.WHITE, shown.getPixel(190, 50));
        assertEquals(0, Color.alpha(shown.getPixel(190, 10)));
        meter.addAmplitude(0.1f);
        shown.eraseColor(0);
        meter.draw(new Canvas(shown));
        // After a second sample and a redraw on a cleared bitmap, a white bar shows at x = 175,
        // further left than the first check.
        assertEquals(Color.WHITE, shown.getPixel(175, 50));
    }

    /** Draws one stroke on the pad through the points x0, y0, x1, y1, ... */
    public static void stroke(View pad, float... xy) {
        // All events share one down time, and event times step 10 ms per coordinate index: move i
        // at t + 10i, UP at t + 10 times the array length, so timestamps only increase. At least
        // one x, y pair is needed; a single pair gives DOWN and UP at the same point.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void paintUndoRedoAndExport() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PaintView pad = new PaintView(host, Robolectric.buildAttributeSet().build());
        pad.reset(); // before layout
        host.setContentView(pad);
        render(pad, 300, 300);
        stroke(pad, 20, 20, 80, 60, 140, 90);
        assertFalse(pad.empty());
        // Undo removes the whole stroke from down to up, and redo restores it.
        pad.undo();
        assertTrue(pad.empty());
        pad.redo();
        assertFalse(pad.empty());
        stroke(pad, 20, 200, 140, 220);
        // Colour and width set after the second stroke survive the undo: the paint and the pen
        // width keep the new values.
        pad.setPenColor(Color.RED);
        pad.setPenWidth(9);
        pad.undo();
        // Undoing the second stroke leaves the first, so the pad still has ink.
        assertFalse(pad.isEmpty());
        assertEquals(Color.RED, ((android.graphics.Paint) ReflectionHelpers.getField(pad, "mPaint")).getColor());
        assertEquals(9f, (float) ReflectionHelpers.getField(pad, "mPenWidth"), 0);
        // For four control points on a straight line from x = 0 to x = 0.5, the curve length is
        // 0.5.
        assertEquals(0.5f, new Bezier(new TimedPoint(0, 0), new TimedPoint(0.1f, 0), new TimedPoint(0.4f, 0), new TimedPoint(0.5f, 0)).length(), 1e-4);
        Bitmap out = pad.getSignatureBitmap();
        // The export has a white background: (5, 290) lies away from the remaining stroke and
        // stays white, while the scan below must find at least one inked pixel.
        assertEquals(Color.WHITE, out.getPixel(5, 290));
        boolean inked = false;
        for (int x = 0; x < out.getWidth() && !inked; x++)
            for (int y = 0; y < out.getHeight() && !inked; y++)
                inked = out.getPixel(x, y) != Color.WHITE;
        assertTrue(inked);
        pad.clear();
        assertTrue(pad.isEmpty());
    }

    @Test
    public void ratioFrameAndIndicator() {
        RatioFrameLayout frame = new RatioFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "2.0").build());
        // With ratio 2.0, a width of 400 gives a height of 400 / 2 = 200.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, frame.getMeasuredHeight());
        View child = new View(RuntimeEnvironment.getApplication());
        frame.addView(child, new android.widget.FrameLayout.LayoutParams(-1, -1));
        frame.setPadding(20, 20, 20, 20);
        // Padding of 20 on each side leaves 360 for the child, which at ratio 2 is 180 high, so
        // the ratio applies to the space inside the padding.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(360, child.getMeasuredWidth());
        assertEquals(180, child.getMeasuredHeight());

        IndicatorView dots = new IndicatorView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.total, "3").addAttribute(R.attr.current, "0")
                .addAttribute(R.attr.indicatorColor, "#FFFF0000").build());
        Bitmap before = render(dots, 100, 20);
        dots.setCurrent(2);
        Bitmap after = render(dots, 100, 20);
        // The expected centres scale 7 dp and 3 dp by the integer density; at density 1, first =
        // 50 - 7 - 6 = 37 and last = 37 + 2 * (6 + 7) = 63, so the three dots sit 13 px apart
        // around x = 50.
        int density = (int) RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        int w = 7 * density, r = 3 * density;
        int first = 50 - w - 2 * r, last = first + 2 * (2 * r + w);
        // Only the current dot is drawn in the indicator colour, so moving current from 0 to 2
        // moves the red from the first dot to the last.
        assertEquals(Color.RED, before.getPixel(first, 10));
        assertNotEquals(Color.RED, before.getPixel(last, 10));
        assertEquals(Color.RED, after.getPixel(last, 10));
        assertNotEquals(Color.RED, after.getPixel(first, 10));
    }

    /** A page of the library's page base. */
    public static class Page extends BasePageActivity {
        final List<String> messages = new ArrayList<>();
        boolean done;

        @Override
        protected void onInit(Bundle savedInstanceState) {
            // The layout comes first, then the ids of the title, back and done views, so the base
            // can put the title extra into the title and hook up the clicks.
            setContentView(R.layout.activity_set_value);
            titleID = R.id.title;
            backID = R.id.back;
            doneID = R.id.done;
        }

        @Override
        protected void loadConfig() {
        }

        @Override
        protected boolean OnMessage(String message) {
            // Records each message, so the test can check that one sent from a worker arrives only
            // once the main looper runs.
            messages.add(message);
            return true;
        }

        @Override
        public void done() {
            done = true;
        }
    }

    @Test
    public void libraryPageBase() throws Exception {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), Page.class).putExtra("title", "设置");
        Page page = Robolectric.buildActivity(Page.class, intent).setup().get();
        assertEquals("设置", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.done).getVisibility());
        page.findViewById(R.id.done).performClick();
        assertTrue(page.done);
        // saveConfig takes the settings as JSON; the password and the 界面设置 section are then read
        // back through the page's getters.
        assertTrue(page.saveConfig("{\"DES密码\":\"Pw3xYz7Q\",\"界面设置\":{\"子项\":[]}}", true));
        assertEquals("Pw3xYz7Q", page.getPassword());
        assertEquals(0, page.getSettingJson("界面设置").NameAt("子项").ArrayLength());
        // SendMessage is called from another thread; the message reaches OnMessage only after the
        // main looper is idled, so delivery is posted to the UI thread.
        Thread worker = new Thread(() -> page.SendMessage("_MessageReach", "来自后台"));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[来自后台]", page.messages.toString());
        // The back view finishes the page.
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }
}
