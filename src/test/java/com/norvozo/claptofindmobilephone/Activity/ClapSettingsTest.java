/*
 * Robolectric tests of clap calibration and the settings page. The calibrated level is kept in the
 * default shared preferences under "calib_clap" as the raw bits of a double. poll sets the LoudMic
 * peak and advances the main looper by 100 ms, and longer idles move the calibration timers along.
 * The tests also check that the microphone and handlers are freed when the screen goes away.
 */
package com.norvozo.claptofindmobilephone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoudMic.class)
public class ClapSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        LoudMic.peak = 0;
        LoudMic.busy = false;
    }

    private void poll(int peak) {
        LoudMic.peak = peak;
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void threeClapsStoreTheirMean() {
        CalibrateClap calibrate = Robolectric.setupActivity(CalibrateClap.class);
        TextView text = calibrate.findViewById(R.id.calib_text);
        // Two loud polls a second apart must not yet store anything or show the seek bar.
        poll(30000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        poll(30000);
        assertFalse(prefs.contains("calib_clap"));
        assertEquals(View.INVISIBLE, calibrate.findViewById(R.id.clap_seekBar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // Each peak is held over two polls. The peaks average 18900, and the stored mean is
        // expected to read back as 7.0, with the seek bar at 7 and the text starting with the
        // excellent string.
        for (int peak : new int[] { 16200, 21600, 18900 }) {
            poll(peak);
            poll(peak);
        }
        assertEquals(7.0, Double.longBitsToDouble(prefs.getLong("calib_clap", 0)), 1e-9);
        assertTrue(text.getText().toString().startsWith(app.getString(R.string.excellent)));
        assertEquals(7, ((SeekBar) calibrate.findViewById(R.id.clap_seekBar)).getProgress());
        View done = calibrate.findViewById(R.id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        // Done finishes the screen. Afterwards the recorder reads 0 even at peak 30000.
        done.performClick();
        assertTrue(calibrate.isFinishing());
        LoudMic.peak = 30000;
        assertEquals(0.0, calibrate.recorder.getAmplitude(), 0);
    }

    @Test
    public void calibrationLetsGoOfTheMicrophone() {
        ActivityController<CalibrateClap> left = Robolectric.buildActivity(CalibrateClap.class).setup();
        left.destroy();
        LoudMic.peak = 30000;
        assertEquals(0.0, left.get().recorder.getAmplitude(), 0);
        // After destroy, no monitor or timer runnable may still be queued on its handler.
        assertFalse(left.get().monitorHandler.hasCallbacks(left.get().monitorRunnable));
        assertFalse(left.get().timerHandler.hasCallbacks(left.get().timerRunnable));

        // With the microphone busy, calibration never shows its seek bar.
        LoudMic.busy = true;
        CalibrateClap busy = Robolectric.setupActivity(CalibrateClap.class);
        poll(30000);
        assertEquals(View.INVISIBLE, busy.findViewById(R.id.clap_seekBar).getVisibility());
    }

    @Test
    public void settingPageShowsAndStoresItsSettings() {
        // Stored as raw bits, the form the page reads. 12.7 shows as progress 12.
        prefs.edit().putLong("calib_clap", Double.doubleToRawLongBits(12.7)).commit();
        Intent appSettings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // SettingPage must be the activity that resolves ACTION_APPLICATION_PREFERENCES for this
        // package.
        assertEquals(SettingPage.class.getName(),
                app.getPackageManager().resolveActivity(appSettings, 0).activityInfo.name);
        SettingPage page = Robolectric.buildActivity(SettingPage.class, appSettings).setup().get();

        SeekBar bar = page.findViewById(R.id.clap_seekBar);
        assertEquals(12, bar.getProgress());
        // The bar only displays the level: setting 40 leaves it at 12.
        bar.setProgress(40);
        assertEquals(12, bar.getProgress());

        ((CheckBox) page.findViewById(R.id.flashlight_check)).performClick();
        assertFalse(prefs.getBoolean("flash", true));

        page.findViewById(R.id.calib_clap).performClick();
        assertEquals(CalibrateClap.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Picking 18:30 stores the hour and minute under separate keys and shows the time in
        // 12-hour form.
        page.findViewById(R.id.starttime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(18, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(18, prefs.getInt("starthr", 0));
        assertEquals(30, prefs.getInt("startmin", 0));
        assertEquals("06:30 PM", ((TextView) page.findViewById(R.id.starttime)).getText().toString());

        page.findViewById(R.id.endtime).performClick();
        // With no end time stored, the end picker opens at hour 23.
        assertEquals(23, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
    }
}
