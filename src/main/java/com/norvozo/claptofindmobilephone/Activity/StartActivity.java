/*
 * Main screen that, on creation, builds an interstitial ad, requests one and, on API 23 and up,
 * asks for camera and microphone access if either is missing. It then wires five image buttons to
 * one onClick switch. Start and settings open other screens and show the ad if it has loaded. Info
 * shows the ad and then an FAQ dialog. Because the ad listener requests a new ad after each close,
 * later clicks can show another. Back opens BackActivity and finishes this screen.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norvozo.claptofindmobilephone.R;

public class StartActivity extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * stopButton stops the clap service and stores the switch flag as off.
	 */
	ImageView startButton, stopButton, infoButton, settingsButton, backButton;
	private InterstitialAd interstitialAd;

	/**
	 * The listener's onAdClosed requests a fresh ad. Its a() and b() overrides do nothing.
	 */
	private InterstitialAd createAd() {
		InterstitialAd ad = new InterstitialAd(this);
		ad.setAdUnitId(getString(R.string.interstitial_full_screen));
		ad.setAdListener(new AdListener() {
			@Override
			public void a() {
			}

			@Override
			public void b() {
			}

			@Override
			public void onAdClosed() {
				loadAd();
			}
		});
		return ad;
	}

	private void loadAd() {
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * When no ad has loaded yet, nothing is shown and the button's navigation still happens.
	 */
	private void showAdIfReady() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	public void initViews() {
		startButton = (ImageView) findViewById(R.id.start);
		startButton.setOnClickListener(this);
		stopButton = (ImageView) findViewById(R.id.stop);
		stopButton.setOnClickListener(this);
		infoButton = (ImageView) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		settingsButton = (ImageView) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
	}

	public void showInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(R.string.infoText).setCancelable(true)
				.setPositiveButton("Ok", new StartActivity.OkClickListener(StartActivity.this));
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle("FAQ");
		alertDialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it. OK asks for both permissions under
	 * request code 100, which onRequestPermissionsResult handles. requestPermissions needs API 23,
	 * and both callers check for it first.
	 */
	public void showPermissionDialog() {
		final Dialog dialog = new Dialog(StartActivity.this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.permissionsdialog);
		dialog.setTitle(getResources().getString(R.string.permission));
		dialog.setCancelable(false);
		Button okBtn = (Button) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartActivity.this.requestPermissions(
						new String[] { Manifest.permission.CAMERA,
								Manifest.permission.RECORD_AUDIO },
						100);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start:
			startActivity(new Intent(StartActivity.this,
					EverGreen_MainActivity.class));
			showAdIfReady();
			break;
		case R.id.stop:
			// The flag is written to a private preferences file named after the package, not to
			// the default preferences SettingPage uses. commit() finishes the write before the
			// service is stopped.
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
					.putBoolean(PrefKeys.screenKey, false).commit();
			stopService(new Intent(StartActivity.this, EverGreen_SensorService.class));
			break;
		case R.id.backBtn:
			finish();
			break;
		case R.id.info:
			// The ad is shown first, and the FAQ dialog then opens over the current screen.
			showAdIfReady();
			showInfoDialog();
			break;
		case R.id.settings:
			startActivity(new Intent(StartActivity.this,
					EverGreen_SettingActivity.class));
			showAdIfReady();
			break;
		default:
			break;
		}
	}

	/**
	 * The system Back opens the exit screen, whose No brings this screen back.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(StartActivity.this, BackActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		interstitialAd = createAd();
		loadAd();

		// Below API 23 there is no runtime check. The permissions are taken as granted at install.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				showPermissionDialog();
			}
		}
		// Buttons are wired even while the permission dialog is up, because that dialog is a
		// separate window.
		initViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			 String permissions[],
			 int[] grantResults) {
		// Both branches recheck both permissions and show the dialog again while either is
		// missing, so a denial brings the dialog back. grantResults[0] reflects only the camera.
		// For example, camera granted and audio denied takes the first branch, where the recheck
		// finds audio missing and reopens the dialog.
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
							|| checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
					}
				}
			} else {
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
							|| checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
					}
				}
			}
		}
	}

	/**
	 * Keeps the activity it was given but only dismisses the dialog.
	 */
	class OkClickListener implements DialogInterface.OnClickListener {
		final StartActivity activity;

		OkClickListener(StartActivity act) {
			activity = act;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

}
