/*
 * Runs in the background, reading noiseDetector.getAmplitude() every 300 ms on a main-thread
 * Handler and, each time the reading is above threshold, toggling the camera torch and a looping
 * ringtone. onStartCommand loads the shared preferences, creates the detector and a dim-screen
 * wake lock once, opens the camera and starts the polling loop. onDestroy frees the camera and the
 * alarm player, then stopMonitoring drops the wake lock and the pending polls. The switches,
 * volume and ringtone position are read again from preferences at each detection, so changes made
 * on the settings screen apply without a restart.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EverGreen_SensorService extends Service
{
	/**
	 * Created while the service is constructed, on the main thread, so every posted task runs
	 * there and never in parallel with onStartCommand or onDestroy.
	 */
	Handler	handler	= new Handler();
	Runnable	monitorTask;
	boolean	monitoring;
	SoundMeter	noiseDetector;
	int	threshold;
	WakeLock	wakeLock;
	int	pollCount	= 1;
	Camera	camera;
	Parameters	cameraParams;
	/**
	 * Static, so it is shared by every instance; onStartCommand assigns it before any poll can
	 * reach onNoiseDetected.
	 */
	static SharedPreferences	preferences;
	/**
	 * Static, so a player outlives one service instance until stopAlarm or onDestroy releases it
	 * and sets it to null.
	 */
	static MediaPlayer	alarmPlayer;
	List<String> ringtoneNames;
	List<Uri> ringtoneUris;
	/**
	 * These two flags record what the last detection switched on, so each detection flips the
	 * torch and the alarm instead of starting them again.
	 */
	boolean	flashOn		= false;
	boolean	alarmOn		= false;
	boolean	hasFlash;

	public EverGreen_SensorService() {
		monitorTask = new MonitorTask();
		monitoring = false;
		ringtoneNames = new ArrayList<>();
		ringtoneUris = new ArrayList<>();
		restartTask = new RestartTask ();

	}

	// Polls the microphone amplitude every 300 ms and reacts to loud noises
	class MonitorTask implements Runnable
	{
		@Override
		public void run()
		{
			// Each run posts itself again after 300 ms, so the loop lasts until stopMonitoring
			// removes it. A reading above threshold toggles the outputs on every poll: with
			// threshold 8, readings of 12 on two polls in a row turn the torch on, then off 300 ms
			// later.
			double amplitude = noiseDetector.getAmplitude();
			logStatus( "Monitoring Voice...", amplitude );
			if(amplitude > threshold) onNoiseDetected();
			handler.postDelayed( monitorTask, 300 );
		}
	}

	// Status output is disabled
	private void logStatus(String string, double amplitude) {
	}

	private void startMonitoring()
	{
		noiseDetector.startRecording();
		// Wake locks are reference counted by default, so acquiring only when the lock is not held
		// lets the single release in stopMonitoring free it.
		if(wakeLock.isHeld() == false)
		   wakeLock.acquire();
		handler.postDelayed( monitorTask, 300 );
	}

	private void stopMonitoring()
	{
		if(wakeLock.isHeld()) wakeLock.release();
		// Both tasks are removed before the recorder stops, so no poll reads a stopped recorder;
		// clearing monitoring lets the next onStartCommand start a new loop.
		handler.removeCallbacks( restartTask );
		handler.removeCallbacks( monitorTask );
		noiseDetector.stopRecording();
		logStatus( "stopped...", 0 );
		monitoring = false;
	}

	Runnable	restartTask;

	class RestartTask implements Runnable
	{
		@Override
		public void run()
		{
			startMonitoring();
		}
	}

	private void resetThreshold()
	{
		// MonitorTask tests with a strict greater-than, so a reading of exactly 8 does not
		// trigger.
		threshold = 8;
	}

	private void onNoiseDetected()
	{
		// Each else binds to the nearest if, so an output is toggled only when its preference is
		// on; with the preference off, nothing changes.
		if(preferences.getBoolean( PrefKeys.flashKey, PrefKeys.flashEnabled )) if(flashOn) turnOffFlash();
		else turnOnFlash();
		if(preferences.getBoolean( PrefKeys.soundKey, PrefKeys.soundEnabled)) if(alarmOn) stopAlarm();
		else startAlarm();
	}

	@SuppressLint("WrongConstant")
	private void startAlarm()
	{
		// The list is rebuilt on each alarm so the saved position indexes the current ringtone
		// order. The saved volume is applied to the music stream, or the stream maximum when none
		// is saved.
		loadRingtones();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, preferences.getInt( PrefKeys.volumeKey, audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) ), 0 );
		try
		{
			Uri ringtoneUri;
			// -1 means no ringtone was picked, so the system default ringtone plays. Other values
			// are positions in the cursor order used by the settings list; one past its end also
			// plays the default.
			int ringtonePosition = preferences.getInt( PrefKeys.ringtoneKey, -1 );
			if(ringtonePosition == -1 || ringtonePosition >= ringtoneUris.size()) ringtoneUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
			else ringtoneUri = ringtoneUris.get( ringtonePosition );
			// When a player already exists, nothing new starts and alarmOn keeps its value.
			// Looping keeps the ringtone going until the next detection calls stopAlarm.
			if(alarmPlayer == null)
			{
				alarmPlayer = MediaPlayer.create( getApplicationContext(), ringtoneUri );
				alarmPlayer.setLooping( true );
				alarmPlayer.start();
				alarmOn = true;
			}
		}
		catch( Exception e )
		{
			// If create gives no player, the exception lands here and alarmOn stays false, so the
			// next detection tries again.
			e.printStackTrace();
		}
	}

	private void stopAlarm()
	{
		alarmPlayer.stop();
		alarmPlayer.release();
		alarmPlayer = null;
		alarmOn = false;
	}

	private void turnOnFlash()
	{
		// Without a camera or parameters from openCamera, detection leaves the torch off and
		// flashOn false. Fresh parameters are fetched before the mode is switched.
		if(flashOn == false && camera != null && cameraParams != null)
		{
			cameraParams = camera.getParameters();
			cameraParams.setFlashMode( Parameters.FLASH_MODE_TORCH );
			camera.setParameters( cameraParams );
			camera.startPreview();
			flashOn = true;
		}
	}

	private void turnOffFlash()
	{
		if(flashOn && camera != null && cameraParams != null) // does nothing unless the camera was opened and the torch is on
		{
			cameraParams = camera.getParameters();
			cameraParams.setFlashMode( Parameters.FLASH_MODE_OFF );
			camera.setParameters( cameraParams );
			camera.stopPreview();
			flashOn = false;
		}
	}

	@SuppressLint(
	{
			"WrongConstant", "LongLogTag"
	})
	private void openCamera()
	{
		if(camera == null)
		{
			try
			{
				// Camera.open opens the first back-facing camera; on failure the error is logged
				// and camera stays null, which turns the torch methods into no-ops.
				camera = Camera.open();
				cameraParams = camera.getParameters();
			}
			catch( RuntimeException e )
			{
				Log.e( "Camera Error. Failed to Open. Error: ", e.getMessage() );
			}
		}
	}

	/**
	 * The lists are refilled in cursor order, so an index refers to the same ringtone as in the
	 * settings list. Each URI is the cursor's base URI plus "/" plus the row id.
	 */
	public void loadRingtones()
	{
		RingtoneManager ringtoneManager = new RingtoneManager( this );
		ringtoneManager.setType( RingtoneManager.TYPE_RINGTONE );
		Cursor cursor = ringtoneManager.getCursor();
		ringtoneUris.clear();
		ringtoneNames.clear();
		while (cursor.moveToNext())
		{
			String ringTitle = cursor.getString( RingtoneManager.TITLE_COLUMN_INDEX );
			ringtoneUris.add( Uri.parse( cursor.getString( RingtoneManager.URI_COLUMN_INDEX ) + "/" + cursor.getString( RingtoneManager.ID_COLUMN_INDEX ) ) );
			ringtoneNames.add( ringTitle );
		}
		cursor.close();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service runs through start commands.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The camera is released so other apps can open it; stopMonitoring afterwards drops the
		// wake lock and the pending polls.
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
		if(alarmPlayer != null)
		{
			alarmPlayer.stop();
			alarmPlayer.release();
			alarmPlayer = null;
		}
		stopMonitoring();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind( intent );
	}

	@Override
	@SuppressLint("WrongConstant")
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set again on each start, so the static field is ready before the first poll fires.
		preferences = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE );
		hasFlash = getApplicationContext().getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH );

		// Made once, so a second start command keeps the running recorder and the held wake lock.
		if(noiseDetector == null) noiseDetector = new SoundMeter();
		if(wakeLock == null) wakeLock = ((PowerManager) getSystemService( Context.POWER_SERVICE )).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "NoiseAlert" );
		// openCamera returns at once when a camera is already open from an earlier start.
		openCamera();
		startMonitoring();
		// The first poll is posted 300 ms ahead on the same main-thread handler and cannot run
		// before this method returns, so the threshold is set in time.
		resetThreshold();
		if(!monitoring)
		{
			monitoring = true;
			startMonitoring();
		}
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// never read, so a restart with a null intent takes the same path.
		return START_STICKY;
	}
}
