/*
 * Walks LoginActivity through its start paths against the test server: the agreement panel and
 * cancel, an offline start, first-run registration followed by choosing an estate, and
 * registration's input checks. agreed and agree tick the agreement box and press ok. register then
 * follows the RegisterActivity intent that LoginActivity started, reads the code the server stored
 * for the phone and hands RESULT_OK back. Steps that depend on a server reply go through waitFor,
 * since the replies come back on worker threads.
 */
package com.torlefen.neighbours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends AppTestBase {

    /** The start screen, agreed to, with the controller that ends it. */
    static ActivityController<LoginActivity> agreed() {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are touched.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((CheckBox) screen.get().findViewById(R.id.agree)).setChecked(true);
        // With the box checked, ok moves past the agreement; the first test shows that pressing ok
        // unchecked leaves the panel shown.
        screen.get().findViewById(R.id.ok).performClick();
        return screen;
    }

    /**
     * Drops the controller for tests that never need to end the screen themselves.
     */
    static LoginActivity agree() {
        return agreed().get();
    }

    /** Registers this device through RegisterActivity as a user would. */
    static void register(LoginActivity login, String phone) {
        // next idles the looper until LoginActivity has started its next screen, which must be
        // registration on a first run.
        Intent intent = next(login);
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) reg.findViewById(R.id.phone)).setText(phone);
        reg.findViewById(R.id.getverify).performClick();
        // The code exists in server.codes only once the request has reached the server, so it is
        // read only after the key appears.
        waitFor(() -> server.codes.containsKey(phone));
        ((EditText) reg.findViewById(R.id.verifycode)).setText(server.codes.get(phone));
        ((EditText) reg.findViewById(R.id.username)).setText("张三");
        reg.findViewById(R.id.register).performClick();
        // The screen finishes only after the server answers the register request, so the test
        // waits before checking the result code.
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // Feeding RESULT_OK back to login resumes its flow as if RegisterActivity had returned; no
        // data intent comes with it.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void agreementPanelAndCancelCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.userAgreement).isShown());
        // The agreement page URL is built from the server base URL that AppTestBase set before the
        // test.
        assertEquals(server.baseUrl() + "UserPrivacy.html", shadowOf((android.webkit.WebView) login.findViewById(R.id.webpage)).getLastLoadedUrl());
        login.findViewById(R.id.ok).performClick();
        assertTrue(login.findViewById(R.id.userAgreement).isShown());
        login.findViewById(R.id.cancel).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void offlineStartStopsAtItsError() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = agree();
        android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertFalse(LoginActivity.isRun); // nothing was sent, so a later start runs again
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effects run through the main looper, so it is drained before finishing is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void firstRunRegistersThenChoosesAnEstate() {
        LoginActivity login = agree();
        register(login, "13800000010");
        Intent select = next(login);
        assertEquals(SelectProjectActivity.class.getName(), select.getComponent().getClassName());
        // After registration the stored DES password is 8 characters long, and the current project
        // id is "0" because no estate is chosen yet.
        assertEquals(8, setting("DES密码").length());
        assertEquals("0", setting("当前项目ID"));

        Intent chosen = new Intent().putExtra("projectID", 1001).putExtra("regionID", 7);
        // The test answers the SelectProjectActivity request itself with a project and region id
        // instead of driving that screen.
        shadowOf(login).receiveResult(select, Activity.RESULT_OK, chosen);
        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1001", setting("当前项目ID"));
        // The server address setting becomes the project's own URL as server.projectUrl reports it
        // for 1001.
        assertEquals(server.projectUrl(1001), setting("服务器地址"));

        // a later start opens the main screen directly
        LoginActivity.isRun = false;
        // With settings complete and isRun reset, a fresh start skips registration and goes
        // straight to the main screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void registrationRefusesAShortPhoneAndAWrongCode() {
        LoginActivity login = agree();
        Intent intent = next(login);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) reg.findViewById(R.id.phone)).setText("1380000");
        // A 7-digit number is refused with a toast, and no code is created on the server for it.
        reg.findViewById(R.id.getverify).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("手机号码必须是11位!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.codes.containsKey("1380000"));

        ((EditText) reg.findViewById(R.id.phone)).setText("13800000011");
        reg.findViewById(R.id.getverify).performClick();
        waitFor(() -> server.codes.containsKey("13800000011"));
        assertTrue(reg.findViewById(R.id.register).isEnabled());
        // Once a code has been sent, register becomes enabled and getverify is disabled.
        assertFalse(reg.findViewById(R.id.getverify).isEnabled());
        String code = server.codes.get("13800000011");
        ((EditText) reg.findViewById(R.id.verifycode)).setText(code.equals("000000") ? "111111" : "000000");
        ((EditText) reg.findViewById(R.id.username)).setText("张三");
        reg.findViewById(R.id.register).performClick();
        // The wait is on the exact text because the earlier short-phone toast could still be the
        // latest one.
        waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the registration screen open.
        assertFalse(reg.isFinishing());
    }
}
