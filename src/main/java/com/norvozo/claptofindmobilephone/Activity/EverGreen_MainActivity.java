/*
 * Switches EverGreen_SensorService on or off and remembers the choice as a boolean under
 * PrefKeys.screenKey, in preferences named after the package. onCreate reads that flag, shows a
 * toast with the state and displays only the image that would change it: onImage while off,
 * offImage while on. Tapping onImage shows an interstitial if one is loaded, stores true, starts
 * the service and closes the screen. Tapping offImage stores false and stops the service. An
 * interstitial is requested at creation and again after each close.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norvozo.claptofindmobilephone.R;

public class EverGreen_MainActivity extends Activity   {

    ImageView onImage, offImage;
    ImageView backImage;

    boolean serviceOn = false;
    /**
     * Static, so it is shared by every instance; onCreate reassigns it each time.
     */
    private static SharedPreferences prefs;
    TextView statusText;

    private InterstitialAd interstitialAd;

    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void a() {
                    }

                    @Override
                    public void b() {
                    }

                    @Override
                    public void onAdClosed() {
                        // Requests the next ad right after one closes, so a later tap on onImage
                        // can show one.
                        loadAd();
                    }
                });
        return interstitialAd;
    }

    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing when no ad is ready.
     */
    private void showAdIfReady() {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return;
        }
        interstitialAd.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_activity_main);

        statusText = (TextView)findViewById(R.id.text);
        interstitialAd = createInterstitialAd();
        loadAd();

        backImage = (ImageView) findViewById(R.id.ImageViewBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EverGreen_MainActivity.this.onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked on each creation on API 23 and above with request code 101; the request is
            // asynchronous, so the setup below continues without waiting for the answer.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 101);
        }

        offImage = (ImageView) findViewById(R.id.ImageViewOff);
        onImage = (ImageView) findViewById(R.id.ImageViewOn);

        prefs =
                this.getSharedPreferences(
                        getPackageName(), Context.MODE_PRIVATE);
        // PrefKeys.screenEnabled is the default when nothing has been stored yet.
        serviceOn = prefs.getBoolean(PrefKeys.screenKey,
                PrefKeys.screenEnabled);

        if (serviceOn) {
            Toast.makeText(getApplicationContext(), "Service is on !!", Toast.LENGTH_LONG).show();
            onImage.setVisibility(View.INVISIBLE);
            offImage.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), "Service is off !!", Toast.LENGTH_LONG).show();
            onImage.setVisibility(View.VISIBLE);
            offImage.setVisibility(View.INVISIBLE);
        }

        onImage.setOnClickListener(new ServiceOnListener());
        offImage.setOnClickListener(new ServiceOffListener());
    }

    /**
     * Stays on this screen after stopping the service, showing onImage again.
     */
    class ServiceOffListener implements View.OnClickListener {
        @Override
        @SuppressLint("WrongConstant")
        public void onClick(View view) {
            onImage.setVisibility(View.VISIBLE);
            offImage.setVisibility(View.INVISIBLE);
            prefs.edit().putBoolean(PrefKeys.screenKey,
                    false).commit();
            // stopService on a service that is not running does nothing.
            stopService(new Intent(EverGreen_MainActivity.this, EverGreen_SensorService.class));
        }
    }

    @SuppressLint("WrongConstant")
    class ServiceOnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Skipped when interstitialAd.isLoaded() is false; the switch goes ahead either way.
            showAdIfReady();
            onImage.setVisibility(View.INVISIBLE);
            offImage.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            // commit() writes synchronously, so the flag is stored before the service starts and
            // the screen finishes.
            prefs.edit().putBoolean(PrefKeys.screenKey,
                    true).commit();
            startService(new Intent(EverGreen_MainActivity.this, EverGreen_SensorService.class));
            finish();
        }
    }

}
