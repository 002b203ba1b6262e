package com.norvozo.claptofindmobilephone.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norvozo.claptofindmobilephone.R;

public class SplashActivity extends Activity {
	/**
	 * Delay before the next screen starts, in milliseconds (5 seconds).
	 */
	private static int splashDelay = 5000;
	private TextView splashText;
	private InterstitialAd interstitialAd;
	private Handler handler = new Handler();

	private InterstitialAd createAd() {
		InterstitialAd ad = new InterstitialAd(this);
		// loadAd is called again from onAdClosed, so each time it fires a new request is made.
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

	private void showAdIfReady() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Leaving during the delay, by Back for one, drops the pending start of the next screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Must be assigned before loadAd, which dereferences interstitialAd.
		interstitialAd = createAd();
		loadAd();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		splashText = (TextView) findViewById(R.id.text);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.blink);

		splashText.startAnimation(anim);

		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"font5.ttf");
		splashText.setTypeface(typeface);

		// After the delay, StartActivity is started and the ad is shown only if isLoaded() is true.
		// finish() then removes the splash screen from the back stack.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this, StartActivity.class);
				startActivity(intent);
				showAdIfReady();
				finish();
			}
		}, splashDelay);
	}
}
