/*
 * Settings screen that reads the default shared preferences into its check boxes, seek bar and two
 * time fields, and writes each change straight back. Check-box clicks store "clap", "flash" and
 * "siren" as booleans. Tapping a time field opens a managed time-picker dialog whose callback
 * reformats the text and stores the hour and minute. The calibration label opens CalibrateClap.
 * The seek bar only mirrors the stored "calib_clap" value and is refreshed from it again in
 * onResume.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvozo.claptofindmobilephone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SettingPage extends Activity{

	Typeface typeface;
	
	TextView headerText,clapText,flashText,sirenText,calibClapText,setTimeText,flsText,startTimeLabel,endTimeLabel;
	EditText startTimeInput,endTimeInput;
	CheckBox clapCheck,flashCheck,sirenCheck;
	SeekBar clapSeekBar;
	SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	
	/**
	 * Built when the activity is constructed so that onCreateDialog can hand them to the pickers
	 * it creates.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeListener=new EndTimeSetListener();
	private TimePickerDialog.OnTimeSetListener startTimeListener=new StartTimeSetListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_settings);
		
		headerText=(TextView)findViewById(R.id.header);
		clapText=(TextView)findViewById(R.id.clap_text);
		flashText=(TextView)findViewById(R.id.flashlight_text);
		sirenText=(TextView)findViewById(R.id.siren_text);
		
		clapCheck=(CheckBox)findViewById(R.id.clap_check);
		// Hidden but still loaded and wired, so the "clap" preference keeps being read here.
		clapCheck.setVisibility(View.INVISIBLE);
		flashCheck=(CheckBox)findViewById(R.id.flashlight_check);
		sirenCheck=(CheckBox)findViewById(R.id.siren_check);

		calibClapText=(TextView)findViewById(R.id.calib_clap);
		setTimeText=(TextView) findViewById(R.id.settime);
		flsText=(TextView) findViewById(R.id.fls_text);
		startTimeLabel=(TextView) findViewById(R.id.starttime_text);
		endTimeLabel=(TextView) findViewById(R.id.endtime_text);
		startTimeInput=(EditText)findViewById(R.id.starttime);
		endTimeInput=(EditText)findViewById(R.id.endtime);
		
		clapSeekBar=(SeekBar)findViewById(R.id.clap_seekBar);
		
		typeface=Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");
		headerText.setTypeface(typeface,Typeface.BOLD);
		clapText.setTypeface(typeface);
		flashText.setTypeface(typeface);
		sirenText.setTypeface(typeface);
		calibClapText.setTypeface(typeface);
		setTimeText.setTypeface(typeface);
		flsText.setTypeface(typeface);
		startTimeInput.setTypeface(typeface);
		endTimeInput.setTypeface(typeface);
		startTimeLabel.setTypeface(typeface);
		endTimeLabel.setTypeface(typeface);

		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as true, so a fresh install shows all three options on.
		clapCheck.setChecked(prefs.getBoolean("clap", true));
		flashCheck.setChecked(prefs.getBoolean("flash", true));
		sirenCheck.setChecked(prefs.getBoolean("siren", true));

		// "calib_clap" holds a double stored as its raw long bits. The default 10.0 gives progress
		// 10, and the int cast truncates, so 12.7 shows as 12.
		double db=Double.longBitsToDouble(prefs.getLong("calib_clap",Double.doubleToRawLongBits(10.0)));			
		clapSeekBar.setProgress((int)db);
		
		// The stored 24-hour ints are joined as "H:m" and reformatted to 12-hour text. The
		// defaults 0 and 0 give "0:0", which shows as "12:00 AM". The end defaults 23 and 59 show
		// as "11:59 PM". A parse failure only leaves the fields unfilled.
		try {
			SimpleDateFormat parseFormat=new SimpleDateFormat("HH:mm");
			SimpleDateFormat format=new SimpleDateFormat("hh:mm a");
			startTimeInput.setText(format.format(
					parseFormat.parse(prefs.getInt("starthr",0)+":"+prefs.getInt("startmin", 0))));
			
			endTimeInput.setText(format.format(
					parseFormat.parse(prefs.getInt("endhr",23)+":"+prefs.getInt("endmin", 59))));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		clapCheck.setOnClickListener(new ClapClickListener());
		flashCheck.setOnClickListener(new FlashClickListener());
		sirenCheck.setOnClickListener(new SirenClickListener());
		calibClapText.setOnClickListener(new CalibrateClickListener());
		clapSeekBar.setOnSeekBarChangeListener(new CalibrationSeekListener());
		startTimeInput.setOnClickListener(new StartTimeClickListener());
		endTimeInput.setOnClickListener(new EndTimeClickListener());
	}

	/**
	 * The Activity creates managed dialogs once per id and reuses them. The stored time therefore
	 * sets the picker only on first creation. Id 1111 opens the start time and 1112 the end time.
	 * The false argument selects the 12-hour picker.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1111:
			return new TimePickerDialog(this, startTimeListener, prefs.getInt("starthr", 0), prefs.getInt("startmin", 0), false);
		case 1112:
			return new TimePickerDialog(this, endTimeListener, prefs.getInt("endhr", 23), prefs.getInt("endmin", 59), false);
		default:
			return null;
		}		
	}
	
	/**
	 * onClick runs after the box has toggled, so isChecked() is the new state. commit() writes it
	 * synchronously.
	 */
	class ClapClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(clapCheck.isChecked()){
				SharedPreferences.Editor edit=prefs.edit();
				edit.putBoolean("clap", true);
				edit.commit();
			}else{
				editor=prefs.edit();
				editor.putBoolean("clap", false);
				editor.commit();
			}
		}
	}
	
	class FlashClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(flashCheck.isChecked()){
				SharedPreferences.Editor edit=prefs.edit();
				edit.putBoolean("flash", true);
				edit.commit();
			}else{
				editor=prefs.edit();
				editor.putBoolean("flash", false);
				editor.commit();
			}
		}
	}
	
	class SirenClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(sirenCheck.isChecked()){
				SharedPreferences.Editor edit=prefs.edit();
				edit.putBoolean("siren", true);
				edit.commit();
			}else{
				editor=prefs.edit();
				editor.putBoolean("siren", false);
				editor.commit();
			}
		}
	}
	
	/**
	 * The new calibration value shows on return because onResume reloads the seek bar.
	 */
	class CalibrateClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent calibrationIntent=new Intent(SettingPage.this, CalibrateClap.class);
			startActivity(calibrationIntent);
		}
	}
	
	// Keeps the seek bar pinned to the stored calibration value
	class CalibrationSeekListener implements SeekBar.OnSeekBarChangeListener{
		/**
		 * Each callback rereads the preference and resets progress, so any drag snaps back to the
		 * stored value.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			double db=Double.longBitsToDouble(prefs.getLong("calib_clap",Double.doubleToRawLongBits(10.0)));
			clapSeekBar.setProgress((int)db);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			double db=Double.longBitsToDouble(prefs.getLong("calib_clap",Double.doubleToRawLongBits(10.0)));
			clapSeekBar.setProgress((int)db);
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			double db=Double.longBitsToDouble(prefs.getLong("calib_clap",Double.doubleToRawLongBits(10.0)));
			clapSeekBar.setProgress((int)db);
		}
	}
	
	class StartTimeClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			showDialog(1111);
		}
	}
	
	class EndTimeClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			showDialog(1112);
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on return from CalibrateClap, so a freshly saved calibration appears without
		// recreating the screen.
		double db=Double.longBitsToDouble(prefs.getLong("calib_clap",Double.doubleToRawLongBits(10.0)));
		clapSeekBar.setProgress((int)db);
	}
	
	class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			try {
				SimpleDateFormat parseFormat=new SimpleDateFormat("HH:mm");
				SimpleDateFormat format=new SimpleDateFormat("hh:mm a");
				endTimeInput.setText(format.format(parseFormat.parse(hourOfDay+":"+minute)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("endhr", hourOfDay);
			edit.putInt("endmin", minute);
			edit.commit();
		}
	}
	
	class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener{
		@Override
		public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
			try {
				SimpleDateFormat parseFormat=new SimpleDateFormat("HH:mm");
				SimpleDateFormat format=new SimpleDateFormat("hh:mm a");
				startTimeInput.setText(format.format(parseFormat.parse(hourOfDay+":"+minute)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("starthr", hourOfDay);
			edit.putInt("startmin", minute);
			edit.commit();
		}		
	}
}
