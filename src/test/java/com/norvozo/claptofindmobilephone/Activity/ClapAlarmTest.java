/*
 * Robolectric tests of the clap alarm, where the LoudMic shadow's static peak and busy fields set
 * what the microphone reports. The tests drive the home, on/off and settings screens and the
 * sensor service, then check stored preferences, started and stopped services, the camera's torch
 * mode and the static players. poll is the clock: it sets the level and advances the main looper.
 * setUp resets the statics because they outlive each test.
 */
package com.norvozo.claptofindmobilephone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoudMic.class)
public class ClapAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screens store their switches in the file named after the package, so the tests seed and
     * read the same keys there.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    @Before
    public void setUp() {
        // Registers the Ringtones provider under "media" and gives the default ringtone a 1000 ms
        // media entry so ShadowMediaPlayer can play it. Camera 0 gives the service a camera to
        // open.
        Robolectric.setupContentProvider(Ringtones.class, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LoudMic.peak = 0;
        LoudMic.busy = false;
    }

    @Test
    public void onOffScreenSwitchesTheService() {
        EverGreen_MainActivity screen = Robolectric.setupActivity(EverGreen_MainActivity.class);
        // With no stored state, the screen reports off and hides the off image, leaving the on
        // image to tap.
        assertEquals("Service is off !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ImageViewOff).getVisibility());
        screen.findViewById(R.id.ImageViewOn).performClick();
        assertTrue(prefs.getBoolean(PrefKeys.screenKey, false));
        assertEquals(EverGreen_SensorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A fresh launch reads the stored true and reports on. Tapping off then stores false and
        // stops the service.
        screen = Robolectric.setupActivity(EverGreen_MainActivity.class);
        assertEquals("Service is on !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ImageViewOn).getVisibility());
        screen.findViewById(R.id.ImageViewOff).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.screenKey, true));
        assertEquals(EverGreen_SensorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        screen.findViewById(R.id.ImageViewBack).performClick();
        assertTrue(screen.isFinishing());
    }

    private void poll(int peak) {
        LoudMic.peak = peak;
        // Idling for 300 ms runs whatever the code posted in that time, with the microphone at the
        // given peak.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    private boolean torch(EverGreen_SensorService service) {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(service.camera.getParameters().getFlashMode());
    }

    @Test
    public void clapFromHomeTogglesTorchAndAlarmUntilStop() {
        // Volume 5 is checked later against the music stream once the alarm plays.
        prefs.edit().putInt(PrefKeys.volumeKey, 5).commit();
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        home.findViewById(R.id.start).performClick();
        // Follows the real chain: the home start intent opens the main screen, whose on image
        // starts the service, and the service is built from that very intent.
        Robolectric.buildActivity(EverGreen_MainActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get().findViewById(R.id.ImageViewOn).performClick();
        ServiceController<EverGreen_SensorService> controller = Robolectric.buildService(
                EverGreen_SensorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        EverGreen_SensorService service = controller.get();
        // A peak of 8 * 2700 = 21600 must trigger nothing, while 30000 does.
        poll(8 * 2700);
        assertFalse(torch(service));
        assertNull(EverGreen_SensorService.alarmPlayer);

        poll(30000);
        assertTrue(torch(service));
        MediaPlayer player = EverGreen_SensorService.alarmPlayer;
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(5, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Each loud poll toggles. The second switches the torch off and clears the static player;
        // the third switches both on again.
        poll(30000);
        assertFalse(torch(service));
        assertNull(EverGreen_SensorService.alarmPlayer);

        poll(30000);
        Camera camera = service.camera;
        player = EverGreen_SensorService.alarmPlayer;
        // Stop must stop the service. Destroying it must release the camera, end the player, clear
        // the static field and drop the wake lock.
        home.findViewById(R.id.stop).performClick();
        assertEquals(EverGreen_SensorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(EverGreen_SensorService.alarmPlayer);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void flashOffLeavesOnlyTheSound() {
        // With flash off, a clap plays the alarm while the torch stays off. onDestroy is called
        // directly to let go of the camera and the player.
        prefs.edit().putBoolean(PrefKeys.flashKey, false).commit();
        EverGreen_SensorService service =
                Robolectric.buildService(EverGreen_SensorService.class).create().startCommand(0, 1).get();
        poll(30000);
        assertFalse(torch(service));
        assertTrue(EverGreen_SensorService.alarmPlayer.isPlaying());
        service.onDestroy();
    }

    @Test
    public void busyMicrophoneIsLetGo() {
        // Even at peak 30000, the noiseDetector of a service facing a busy microphone reads 0.
        LoudMic.busy = true;
        ServiceController<EverGreen_SensorService> controller =
                Robolectric.buildService(EverGreen_SensorService.class).create().startCommand(0, 1);
        poll(30000);
        assertEquals(0.0, controller.get().noiseDetector.getAmplitude(), 0);
        controller.destroy();
    }

    @Test
    public void ringtonePastTheListPlaysTheDefault() {
        // Index 5 lies past the listed ringtones. The settings screen shows "Default ringtone",
        // and the service still plays.
        prefs.edit().putInt(PrefKeys.ringtoneKey, 5).commit();
        EverGreen_SettingActivity settings = Robolectric.setupActivity(EverGreen_SettingActivity.class);
        assertEquals("Default ringtone", ((TextView) settings.findViewById(R.id.textViewRingTone)).getText().toString());
        ServiceController<EverGreen_SensorService> controller =
                Robolectric.buildService(EverGreen_SensorService.class).create().startCommand(0, 1);
        poll(30000);
        assertTrue(EverGreen_SensorService.alarmPlayer.isPlaying());
        controller.destroy();
    }

    @Test
    public void settingsStoreSwitchesVolumeAndRingtone() {
        ActivityController<EverGreen_SettingActivity> controller =
                Robolectric.buildActivity(EverGreen_SettingActivity.class).setup();
        EverGreen_SettingActivity settings = controller.get();
        CheckBox sound = settings.findViewById(R.id.CheckBoxVolume);
        sound.performClick();
        assertFalse(prefs.getBoolean(PrefKeys.soundKey, true));
        assertEquals(R.drawable.off_switch, shadowOf(sound).getButtonDrawableId());

        SeekBar volume = settings.findViewById(R.id.seekbarVolume);
        // Progress 0 is expected to be stored as volume 2.
        volume.setProgress(0);
        assertEquals(2, prefs.getInt(PrefKeys.volumeKey, -1));
        // Releasing the bar starts a looping preview in the static previewPlayer.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(EverGreen_SettingActivity.previewPlayer.isLooping());
        assertTrue(EverGreen_SettingActivity.previewPlayer.isPlaying());

        TextView ringtone = settings.findViewById(R.id.textViewRingTone);
        // The dialog lists two ringtones. Picking row 1 stores 1, shows "Chime" and closes the
        // dialog.
        ringtone.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(1, prefs.getInt(PrefKeys.ringtoneKey, -1));
        assertEquals("Chime", ringtone.getText().toString());
        assertFalse(dialog.isShowing());

        // Back stops the preview, and only destroy moves the player to END.
        settings.findViewById(R.id.ImageViewBack).performClick();
        assertTrue(settings.isFinishing());
        MediaPlayer preview = EverGreen_SettingActivity.previewPlayer;
        assertFalse(preview.isPlaying());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }
}
