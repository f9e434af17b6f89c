/*
 * Drives SelectProjectActivity against the test server. registered seeds the app settings and the
 * server's device table so the screen opens for an already registered device. pick follows one
 * picker row into SelectValueActivity, chooses a position and feeds the result back to the page.
 * One test chains the province, city, district and project choices, waiting each time for the next
 * list to arrive. The other plants a last known location and accepts the suggested estate. Both
 * press done and read projectID from the result intent.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.base.Convert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

@RunWith(RobolectricTestRunner.class)
public class ChooseEstateTest extends AppTestBase {

    /** A registered device with the agreement accepted and no project yet. */
    public static void registered(String phone) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The server's device table is keyed by this id, the same value Convert.getUUID gives for
        // the application context.
        String id = Convert.getUUID(ctx);
        ctx.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("agreement", "1")
                .putString("手机号", phone).commit();
        // A fixed verification code is stored on the server for the phone.
        server.codes.put(phone, "123456");
        com.torlefen.server.NeighboursServer.Device d = new com.torlefen.server.NeighboursServer.Device();
        d.id = id;
        d.phone = phone;
        d.name = "张三";
        d.password = "Pw3xYz7Q";
        server.devices.put(id, d);
    }

    /** Taps a picker row and chooses the row at position in SelectValueActivity. */
    static void pick(SelectProjectActivity page, int rowId, int position) {
        page.findViewById(rowId).performClick();
        // Reads the intent that the row tap started, so the picker below is built from exactly
        // what the page sent.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(SelectValueActivity.class.getName(), intent.getComponent().getClassName());
        SelectValueActivity values = Robolectric.buildActivity(SelectValueActivity.class, intent).setup().get();
        ListView list = values.findViewById(R.id.lists);
        // Passes the adapter's item id for the position, as a real tap on that row would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Choosing a row finishes the picker, which is what makes its result code and intent
        // available.
        assertTrue(values.isFinishing());
        // Hands the picker's result back to the page as the reply to the original intent, as the
        // framework would on return.
        shadowOf(page).receiveResult(intent, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
    }

    @Test
    public void provinceCityDistrictProject() {
        registered("13800000020");
        SelectProjectActivity page = Robolectric.buildActivity(SelectProjectActivity.class).setup().get();
        // The province list arrives from a worker thread, so the main looper is idled until the
        // field is filled.
        waitFor(() -> page.provinceLists != null);
        pick(page, R.id.provinceview, 0);
        waitFor(() -> page.cityLists != null);
        assertEquals("上海市", ((TextView) page.findViewById(R.id.province)).getText().toString());
        pick(page, R.id.cityview, 0);
        waitFor(() -> page.districtLists != null);
        // Position 1 here, unlike the other picks, is the district the test expects to read as
        // 静安区.
        pick(page, R.id.districtview, 1);
        waitFor(() -> page.projectLists != null);
        assertEquals("静安区", ((TextView) page.findViewById(R.id.district)).getText().toString());
        pick(page, R.id.projectview, 0);
        assertEquals("静安西里", ((TextView) page.findViewById(R.id.project)).getText().toString());
        page.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(1002, shadowOf(page).getResultIntent().getIntExtra("projectID", 0));
        // The test expects the result intent to carry both the chosen project id and its region
        // id.
        assertEquals(8, shadowOf(page).getResultIntent().getIntExtra("regionID", 0));
    }

    @Test
    public void lastKnownLocationSuggestsTheNearestEstate() {
        registered("13800000021");
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the screen is allowed to read the last known
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(118.81);
        here.setLatitude(32.04);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The same point is set for both providers, so the location is found whichever one the
        // screen queries.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SelectProjectActivity page = Robolectric.buildActivity(SelectProjectActivity.class).setup().get();
        // The suggestion dialog and the province list come back separately, so the wait is for
        // both.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && page.provinceLists != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button chooses the suggested estate; projectId becomes non-zero
        // only once that choice lands.
        waitFor(() -> page.projectId != 0);
        assertEquals("玄武新村", ((TextView) page.findViewById(R.id.project)).getText().toString());
        page.findViewById(R.id.done).performClick();
        assertEquals(2001, shadowOf(page).getResultIntent().getIntExtra("projectID", 0));
    }
}
