/*
 * Robolectric tests of the home screen. They cover the permission dialog shown until both camera
 * and microphone are granted, the FAQ dialog, and the buttons that open settings, the on/off
 * screen or the exit screen, or stop the sensor service. started takes the next intent the
 * activity launched and returns its class name, so each call consumes one launch.
 */
package com.norvozo.claptofindmobilephone.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * assertArrayEquals checks order too, so the request must list camera before audio.
     */
    private static final String[] BOTH = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private StartActivity home() {
        return Robolectric.setupActivity(StartActivity.class);
    }

    private String started(StartActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void permissionDialogRequestsBothUntilGranted() {
        // With only the camera granted, the dialog appears. Its OK requests both permissions with
        // code 100 and closes it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StartActivity home = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(BOTH, request.requestedPermissions);
        assertFalse(dialog.isShowing());

        // A partial grant brings back a new dialog rather than the old one.
        home.onRequestPermissionsResult(100, BOTH,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void noDialogWithBothGranted() {
        shadowOf(app).grantPermissions(BOTH);
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buttonsOpenTheirScreensAndDialog() {
        shadowOf(app).grantPermissions(BOTH);
        StartActivity home = home();
        home.findViewById(R.id.info).performClick();
        AlertDialog faq = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.infoText),
                ((TextView) faq.findViewById(android.R.id.message)).getText().toString());
        assertEquals("FAQ", ((TextView) faq.findViewById(R.id.alertTitle)).getText().toString());
        faq.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any posted dismissal run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(faq.isShowing());

        home.findViewById(R.id.settings).performClick();
        assertEquals(EverGreen_SettingActivity.class.getName(), started(home));
        home.findViewById(R.id.start).performClick();
        assertEquals(EverGreen_MainActivity.class.getName(), started(home));
        // The backBtn finishes home. System back, tested below, also opens BackActivity.
        home.findViewById(R.id.backBtn).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void systemBackOpensExitScreen() {
        shadowOf(app).grantPermissions(BOTH);
        StartActivity home = home();
        home.onBackPressed();
        assertEquals(BackActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void stopEndsServiceAndStoresOff() {
        shadowOf(app).grantPermissions(BOTH);
        // Seeds the on state in the package-named file. Stop must stop the service and store
        // false, which the main screen then reports as off.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(PrefKeys.screenKey, true).commit();
        StartActivity home = home();
        home.findViewById(R.id.stop).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(EverGreen_SensorService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean(PrefKeys.screenKey, true));
        Robolectric.setupActivity(EverGreen_MainActivity.class);
        assertEquals("Service is off !!", ShadowToast.getTextOfLatestToast());
    }
}
