/*
 * Robolectric tests for the settings screen, each building a fresh SettingActivity and checking
 * its effect on the shared TConfig singleton. The switch test registers cameras in the shadowed
 * CameraManager midway and reopens the screen, because the dual-camera row is only expected once a
 * back and a front camera exist. The server test drives the dialog that the server row opens. The
 * account test signs in through LoginMeetingActivity against a Meeting and joins it. The
 * navigation test starts from FrontMeetingActivity.
 */
package com.BriteTor.Ta;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.BriteTor.Ta.Camera.CameraFacing;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LoginMeetingActivity;
import com.BriteTor.Ta.breakoutPages.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Builds a new activity and runs it through setup (create, start, resume, visible), so what it
     * shows comes from TConfig rather than from an earlier screen.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE; an id missing from the layout makes findViewById
     * return null and this throws NullPointerException.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Accepts only an Activity or an androidx AlertDialog (anything else fails the cast), and the
     * view found must be a TextView.
     */
    private static String text(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Registers a camera whose characteristics carry only LENS_FACING; cameras stay registered for
     * the rest of the test method.
     */
    private static void addCamera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(LENS_FACING, facing);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    /**
     * Relies on the click having just created the dialog: ShadowDialog.getLatestDialog returns the
     * most recently created one.
     */
    private static AlertDialog serverDialog(Activity a) {
        a.findViewById(R.id.serverInfoDoAction).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles the main looper after the click so work the button posts has run before the caller
     * asserts on TConfig.
     */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesChangeTheirSettingsSurviveReopeningAndShowTheirRows() {
        // The same instance is read after each click, so the asserts see values written by the
        // screen; each switch click flips its setting once.
        TConfig c = TConfig.getInstance();
        SettingActivity a = open();
        assertEquals(View.VISIBLE, shown(a, R.id.useVrBackgroundLayout));
        assertEquals(View.GONE, shown(a, R.id.useDualCameraLayout));
        for (int id : new int[]{R.id.doSwitchVideoOnUponEntry, R.id.doSwitchMicOnUponEntry, R.id.doUseFrontCamera,
                R.id.doSwitchVROnUponEntry, R.id.doUseDualCamera}) a.findViewById(id).performClick();
        assertFalse(c.isAutoCamera());
        assertFalse(c.isAutoMic());
        assertFalse(c.isFrontCamera());
        assertTrue(c.isUseTomsk());
        assertTrue(c.isDualCameraUsable());

        // The back camera gets id "0" and the front camera "1". The screen is opened again so the
        // dual-camera row can appear, since the first screen showed it GONE.
        addCamera("0", LENS_FACING_BACK);
        addCamera("1", LENS_FACING_FRONT);
        a = open();
        assertEquals(View.VISIBLE, shown(a, R.id.useDualCameraLayout));
        for (int id : new int[]{R.id.switchVideoOnUponEntryStart, R.id.switchMicOnUponEntryStart, R.id.doUseFrontCameraStart,
                R.id.switchVROnUponEntryEnd, R.id.doUseDualCameraEnd}) assertEquals(View.VISIBLE, shown(a, id));
        assertEquals(View.GONE, shown(a, R.id.switchVROnUponEntryStart));

        // A second click on the dual-camera switch leaves facing Back, and the front-camera switch
        // then sets Front.
        a.findViewById(R.id.doUseDualCamera).performClick();
        assertEquals(CameraFacing.Back, c.getCameraFacing());
        a.findViewById(R.id.doUseFrontCamera).performClick();
        assertEquals(CameraFacing.Front, c.getCameraFacing());
    }

    @Test
    public void serverDialogEditSavesBothAddressesAndDefaultRestoresThem() {
        TConfig c = TConfig.getInstance();
        SettingActivity a = open();
        AlertDialog d = serverDialog(a);
        assertEquals(c.getApiServerUrl(), text(d, R.id.serverInfoEditAPI));
        ((TextView) d.findViewById(R.id.serverInfoEditPortal)).setText("http://portal.test");
        ((TextView) d.findViewById(R.id.serverInfoEditAPI)).setText("http://portal.test/api");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://portal.test", c.getPortalServerUrl());
        assertEquals("http://portal.test/api", c.getApiServerUrl());

        d = serverDialog(a);
        assertEquals("http://portal.test", text(d, R.id.serverInfoEditPortal));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.config_default_portal_url), c.getPortalServerUrl());
        assertEquals(a.getString(R.string.config_default_api_url), c.getApiServerUrl());
    }

    @Test
    public void connectSignsInTheAccountRowsShowItItsTokenRefreshesInAMeetingAndLogoutClearsIt() throws Exception {
        try (Meeting m = new Meeting()) {
            TConfig c = TConfig.getInstance();
            ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
            SettingActivity a = screen.get();
            a.findViewById(R.id.doConnectAccount).performClick();
            // Connecting only starts the login screen, so the test builds LoginMeetingActivity
            // itself from that intent.
            Intent login = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginMeetingActivity.class.getName(), login.getComponent().getClassName());
            LoginMeetingActivity l = Robolectric.buildActivity(LoginMeetingActivity.class, login).setup().get();
            ((TextView) l.findViewById(R.id.login_userID)).setText("bob");
            ((TextView) l.findViewById(R.id.login_userName)).setText("Bob");
            l.findViewById(R.id.login_doLogin).performClick();
            // Sign-in finishes asynchronously; waitUntil blocks until the login screen calls
            // finish.
            Meeting.waitUntil("the sign-in", l::isFinishing);
            // Pausing and resuming the settings screen is what makes its account rows show the
            // signed-in user, as the asserts below expect.
            screen.pause().resume();
            assertEquals(View.GONE, shown(a, R.id.connectAccountLayout));
            assertEquals("Bob", text(a, R.id.accountUserNameTextView));
            assertEquals("bob", text(a, R.id.accountUserIDTextView));
            assertEquals(a.getString(R.string.meetingSettingsAccountJoinLicenseDescription), text(a, R.id.accountPermissionDescriptionTextView));

            // The token is taken before joining, so the wait below can detect a changed value.
            String token = c.getAuthorization();
            m.join();
            // The meeting screen trades the token at once; the API answers only a token it issued with a new one.
            Meeting.waitUntil("a new token", () -> !c.getAuthorization().equals(token));

            // Logout empties the user name and hides the name, ID and logout rows again.
            a.findViewById(R.id.accountLogoutDoAction).performClick();
            assertFalse(c.isMemberLoginKeyExist());
            assertEquals("", c.getUserName());
            assertEquals(View.VISIBLE, shown(a, R.id.connectAccountLayout));
            for (int id : new int[]{R.id.accountNameLayout, R.id.accountIDLayout, R.id.accountLogoutLayout}) assertEquals(View.GONE, shown(a, id));
        }
    }

    @Test
    public void frontScreenOpensSettingsWhichShowTheVersionAndGoBack() {
        FrontMeetingActivity front = Robolectric.buildActivity(FrontMeetingActivity.class).setup().get();
        front.findViewById(R.id.front_doSetting).performClick();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
        assertEquals("1.0.0", text(a, R.id.versionInfoValue));
        a.findViewById(R.id.doBack).performClick();
        assertReturnsToTheOpenFrontScreen(shadowOf(a).getNextStartedActivity());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertReturnsToTheOpenFrontScreen(shadowOf(a).getNextStartedActivity());
    }

    /** Clear-top single-top: the front screen below (still the one the launcher waits on) comes back, Settings goes. */
    private static void assertReturnsToTheOpenFrontScreen(Intent back) {
        assertEquals(FrontMeetingActivity.class.getName(), back.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks only that both flags are set and lets other flags pass: CLEAR_TOP
        // 0x04000000 | SINGLE_TOP 0x20000000 gives 0x24000000, and adding NEW_TASK 0x10000000
        // still masks back to 0x24000000.
        assertEquals(flags, back.getFlags() & flags);
    }
}
