/*
 * Shows the settings for the noise alert: switches for sound and flash, a volume bar and a
 * ringtone picker. Each change is written at once to the private preferences file named after the
 * package, the same file the sensor service reads at every detection. onCreate loads ringtone
 * titles from the system cursor, puts the saved values into the views, then attaches the
 * listeners. The ringtone is saved as a list position in cursor order, so it matches the list the
 * service rebuilds. Releasing the volume bar plays a looping preview through the static preview
 * player; back navigation stops it and onDestroy releases it.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import java.util.ArrayList;
import java.util.List;

public class EverGreen_SettingActivity extends Activity {
	CheckBox volumeCheckBox;
	CheckBox flashCheckBox;
	ImageView backButton;
	/**
	 * Shown on the bar when no volume is saved, and updated to each value the bar writes.
	 */
	public static int volume = 100;
	SeekBar volumeBar;
	private boolean switchState;
	/**
	 * Index into ringtoneNames, or -1 when no ringtone was chosen.
	 */
	public static int selectedRingtone = -1;
	TextView ringtoneText;
	AlertDialog ringtoneDialog;
	private List<Uri> ringtoneUris = new ArrayList<>();
	private List<String> ringtoneNames = new ArrayList<>();
	private AdapterView<?> clickedView;
	private int clickedPosition;
	private int lastIndex;
	/**
	 * Static and shared; each new preview releases the previous one first, so one plays at a time.
	 */
	static MediaPlayer previewPlayer;
	SharedPreferences preferences;



	/**
	 * Appends without clearing, and onCreate calls it once, so index i of ringtoneNames and of
	 * ringtoneUris name the same ringtone, in cursor order.
	 */
	public void loadRingtones() {


		RingtoneManager ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = ringtoneManager.getCursor();

		while (cursor.moveToNext()) {
			String ringTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			ringtoneUris.add(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
			ringtoneNames.add(ringTitle);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super finishes the activity; the preview is then stopped so it does not go on after the
		// screen closes, and onDestroy releases it.
		if (previewPlayer != null)
			previewPlayer.stop();
		finish();
	}

	/**
	 * The preview is released with the screen, however the screen is left.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (previewPlayer != null) {
			previewPlayer.release();
			previewPlayer = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_activity_settings);
		preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		ringtoneText = (TextView) findViewById(R.id.textViewRingTone);
		volumeBar = (SeekBar) findViewById(R.id.seekbarVolume);
		volumeCheckBox = (CheckBox) findViewById(R.id.CheckBoxVolume);
		flashCheckBox = (CheckBox) findViewById(R.id.CheckBoxFlash);

		backButton = (ImageView) findViewById(R.id.ImageViewBack);

		// Must run before the saved position is looked up, since that lookup checks the position
		// against ringtoneNames.
		loadRingtones();
        // Stores a list position, not a URI. It is valid only while the system ringtone list keeps
        // the same order; a position past its end shows no name.
        selectedRingtone = preferences.getInt( PrefKeys.ringtoneKey, -1 );
		if(selectedRingtone !=  -1 && selectedRingtone < ringtoneNames.size())
		ringtoneText.setText(ringtoneNames.get(selectedRingtone));

		ringtoneText.setOnClickListener(new RingtoneClickListener()) ;

		// Checked states and drawables are restored before the listeners are attached, so
		// restoring fires no callback and writes nothing back. PrefKeys defaults apply when
		// nothing is saved.
		if(preferences.getBoolean( PrefKeys.soundKey, PrefKeys.soundEnabled)) {
			volumeCheckBox.setChecked(true);
			volumeCheckBox.setButtonDrawable(R.drawable.on_switch);
		} else {
			volumeCheckBox.setChecked(false);
			volumeCheckBox.setButtonDrawable(R.drawable.off_switch);
		}
		volumeCheckBox.setOnCheckedChangeListener(new VolumeSwitchListener());
        if(preferences.getBoolean( PrefKeys.flashKey, PrefKeys.flashEnabled)) {
            flashCheckBox.setChecked(true);
            flashCheckBox.setButtonDrawable(R.drawable.on_switch);
        } else {
            flashCheckBox.setChecked(false);
            flashCheckBox.setButtonDrawable(R.drawable.off_switch);
        }
        flashCheckBox.setOnCheckedChangeListener(new FlashSwitchListener());
		// With no saved volume the bar shows volume, while the service falls back to the stream
		// maximum.
		volumeBar.setProgress(preferences.getInt(PrefKeys.volumeKey, volume));
		volumeBar.setOnSeekBarChangeListener(new VolumeBarListener());
		backButton.setOnClickListener(new BackClickListener());
	}

	class FlashSwitchListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked)
		{
			// commit writes at once, so the service sees the new value at its next detection.
			switchState = checked;
			if(checked) {
				flashCheckBox.setButtonDrawable(R.drawable.on_switch);
				preferences.edit().putBoolean( PrefKeys.flashKey, checked ).commit();
			}else{
				flashCheckBox.setButtonDrawable(R.drawable.off_switch);
				preferences.edit().putBoolean( PrefKeys.flashKey, checked ).commit();
			}
		}
	}

	class VolumeSwitchListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked)
		{
			// Same pattern as the flash switch, for the sound preference the service checks before
			// starting the alarm.
			switchState = checked;
			if(checked) {
				volumeCheckBox.setButtonDrawable(R.drawable.on_switch);
				preferences.edit().putBoolean( PrefKeys.soundKey, checked ).commit();
			}else{
				volumeCheckBox.setButtonDrawable(R.drawable.off_switch);
				preferences.edit().putBoolean( PrefKeys.soundKey, checked ).commit();
			}
		}
	}
	class VolumeBarListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Values below 2 are raised to 2 before saving, so dragging to 0 stores 2. Every step
			// is saved, so the service gets the last position even if the bar is never released.
			volume = progress;
			if(volume <= 2) volume = 2;
            preferences.edit().putInt( PrefKeys.volumeKey, volume ).commit();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Any preview stops while the bar is dragged; letting go plays it again at the new
			// level.
			if(previewPlayer != null) previewPlayer.stop();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The saved value, not the raw progress, becomes the music stream volume, so a bar at
			// 0 sets the stream to 2.
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, preferences.getInt( PrefKeys.volumeKey, audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) ), 0 );
			try
			{
				Uri ringtoneUri;
				int ringtonePosition = preferences.getInt( PrefKeys.ringtoneKey, -1 );
				// Same rule as the service: -1 or a position past the list plays the default
				// ringtone.
				if(ringtonePosition == -1 || ringtonePosition >= ringtoneUris.size()) ringtoneUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
				else ringtoneUri = ringtoneUris.get( ringtonePosition );
				// create() returns null when the ringtone cannot be prepared. Playback is then
				// skipped, and the stopped preview stays silent. The previous preview is released first.
				if (previewPlayer != null) previewPlayer.release();
				previewPlayer = MediaPlayer.create( getApplicationContext(), ringtoneUri );
                if (previewPlayer != null)
                {
                    previewPlayer.setLooping(true);
                    previewPlayer.start();
                }
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	class BackClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Goes through onBackPressed, which finishes the screen and stops the preview.
			onBackPressed();
			if (previewPlayer != null)
				previewPlayer.stop();
			finish();
			onBackPressed();
		}
	}
	class RingtoneClickListener implements View.OnClickListener
	{
		@SuppressLint("ResourceType")
		@Override
		public void onClick(View v)
		{
			// A new dialog is built on each tap and kept in ringtoneDialog so the item listener
			// can dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(EverGreen_SettingActivity.this);
			View dialogView = getLayoutInflater().inflate(R.layout.mark_ringtonelistitem, null);
			builder.setView(dialogView);
			ringtoneDialog = builder.create();
			ListView ringtoneListView = (ListView) dialogView.findViewById(R.id.listViewRingTone);

			// The adapter shows ringtoneNames as is, so a clicked position is also an index into
			// ringtoneUris.
			ringtoneListView.setAdapter(new ArrayAdapter<String>(EverGreen_SettingActivity.this, android.R.layout.simple_list_item_1, ringtoneNames));
			ringtoneDialog.show();

			ringtoneListView.setOnItemClickListener(new RingtoneItemClickListener());
		}
		class RingtoneItemClickListener implements AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				clickedView = parent;
				clickedPosition = position;
				lastIndex = 3;
				if (previewPlayer != null)
					previewPlayer.stop();
				// Only the position is stored; the service resolves it against its own list, built
				// in the same cursor order.
				preferences.edit().putInt( PrefKeys.ringtoneKey, position ).commit();
				ringtoneText.setText( (String) parent.getItemAtPosition( position ) );
				selectedRingtone = position;
				ringtoneDialog.dismiss();
			}
		}
	}
}
