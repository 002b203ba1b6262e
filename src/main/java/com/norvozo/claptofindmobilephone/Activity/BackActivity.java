/*
 * Runs the exit screen: it shows a grid of other apps read from a JSON list cached in preferences,
 * and asks the user to confirm leaving. onCreate ends in decideExitContent, which shows the cached
 * list while the last fetch is under six hours old or there is no network. Otherwise it fetches on
 * a background thread, whose callback stores the body and the time and then comes back through
 * decideExitContent. showExitApps fills three static parallel lists that the grid's click handler
 * also reads. Back opens a dialog with a smile rating and Yes/No; Yes goes through a fresh
 * interstitial, made in each onResume, to a thank-you dialog whose OK finishes the activity.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hsalf.smilerating.SmileRating;
import com.norvozo.claptofindmobilephone.R;
import com.norvozo.claptofindmobilephone.adapter.AppGridAdapter;
import com.norvozo.claptofindmobilephone.preferences.AppPreferences;
import com.norvozo.claptofindmobilephone.network.ApiClient;
import com.norvozo.claptofindmobilephone.network.ApiConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackActivity extends AppCompatActivity{

    private InterstitialAd interstitialAd;

    TextView thankYouText;
    private Typeface fontTypeface;

    LinearLayout confirmExitLayout;
    GridView appGrid;
    private RelativeLayout privacyView;

    private AppPreferences prefs;

    /**
     * Set true by either fetch outcome; showExitApps checks it so a fetched list with an empty
     * "data" array does not loop through fetch, decideExitContent, showExitApps and fetch again
     * without end.
     */
    private boolean exitFetched = false;
    /**
     * Whole hours since the saved fetch time, truncated toward zero, and 0 when either time cannot
     * be parsed; only decideExitContent writes and reads it.
     */
    private int hoursSinceExit;

    /**
     * The three lists are filled together and stay parallel by index, so appLinks.get(i) matches
     * the grid cell at position i; being static they keep the last list across instances and are
     * cleared only when a non-empty "data" array arrives.
     */
    public static ArrayList<String> imageUrls = new ArrayList<>();
    public static ArrayList<String> appNames = new ArrayList<>();
    public static ArrayList<String> appLinks = new ArrayList<>();

    /**
     * A new ad object is built on every onResume; its listener sends a closed ad on to the
     * thank-you dialog instead of reloading.
     */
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

                    // The thank-you dialog, shown here or at once when no ad is ready, is the route
                    // by which Yes on the exit dialog ends in finish().
                    @Override
                    public void onAdClosed() {
                        showThankYouDialog();
                    }
                });
        return interstitialAd;
    }

    /**
     * isLoaded() stays false until this request completes, so a Yes pressed soon after resuming
     * goes straight to the thank-you dialog.
     */
    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void showAdIfReady() {
        // With no ad, or when interstitialAd.isLoaded() is false, the thank-you dialog follows Yes
        // at once.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            showThankYouDialog();
            return;
        }
        interstitialAd.show();
    }

    /**
     * Only the OK button finishes the activity; the back key is swallowed below, while a touch
     * outside closes the dialog and leaves the exit screen open.
     */
    private void showThankYouDialog() {
        final Dialog dialog = new Dialog(BackActivity.this, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.thankudialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        thankYouText = (TextView) dialog.findViewById(R.id.textty);
        // The font is read from the assets each time the dialog is built.
        fontTypeface = Typeface.createFromAsset(getAssets(), "zeronero.ttf");
        thankYouText.setTypeface(fontTypeface);

        LinearLayout okay = (LinearLayout) dialog.findViewById(R.id.ok);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true consumes Back so it cannot close the dialog; every other key gets
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * False when there is no active network; a connection still being set up already counts as
     * available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Writes the time in the same "dd-MM-yyyy HH:mm:ss" pattern that decideExitContent parses, to
     * the second; if the two patterns differed, parsing would fail and the cached list would
     * always be treated as fresh.
     */
    void saveExitTime(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentTime = dateFormat.format(calendar.getTime());
        prefs.putString("time_of_get_app_EXIT",currentTime);
    }

    @Override
    public void onBackPressed() {
        // The exit dialog is built anew on each Back press; Back is not passed to the superclass,
        // so the activity stays until a button decides.
        final Dialog dialog = new Dialog(BackActivity.this,R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.backdlg);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        final Button btnYes = (Button)dialog.findViewById(R.id.btn_yes);
        final Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

        SmileRating smileRating = (SmileRating) dialog.findViewById(R.id.smile_rating);
        smileRating.setOnRatingSelectedListener(new SmileRating.OnRatingSelectedListener() {
            @Override
            public void onRatingSelected(int level, boolean reselected) {
                // A rating of 4 or 5 opens this app's store page; any other level only shows a
                // toast.
                if (level == 4 || level == 5) {
                    // With no app to handle the market: scheme, startActivity throws
                    // ActivityNotFoundException and a toast is shown instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(BackActivity.this, "Thank you for given Review", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // No returns to StartActivity and closes this screen.
                Intent intent = new Intent(BackActivity.this, StartActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed first so the ad or thank-you dialog is not drawn over it; finish()
                // then comes only from the thank-you OK button.
                dialog.dismiss();
                showAdIfReady();
            }
        });
        dialog.show();
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_back);
        // prefs must exist before decideExitContent, which reads the saved time and JSON from it.
        prefs = AppPreferences.getInstance(BackActivity.this);

        confirmExitLayout = (LinearLayout)findViewById(R.id.llConfirmExit);

        appGrid = (GridView)findViewById(R.id.gvAppList);

        privacyView = (RelativeLayout) findViewById(R.id.privacy_click);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BackActivity.this, WebActivity.class));
            }
        });
       // Called last because it needs prefs and appGrid set above.
       decideExitContent();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Replaces any earlier ad each time the screen comes back, so a Yes after returning uses a
        // freshly requested ad.
        interstitialAd = createInterstitialAd();
        loadAd();
    }
    private void fetchExitData() {
        // The request runs off the main thread; the callbacks reach the grid through showExitApps,
        // which attaches the adapter with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.request("", "exit_6/"+ApiConfig.appId, false, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(int code, String body) {
                        exitFetched = true;
                        System.out.println("Response-" + body);
                        System.out.println("Code-" + code);
                        // Stores the raw body, then the time, then re-decides; since the time was
                        // just saved the hour difference is 0, so decideExitContent goes to
                        // showExitApps and parses this body.
                        prefs.putString("exit_json",body);
                        saveExitTime();
                        decideExitContent();
                    }
                    @Override
                    public void onFailure(int code, String body) {
                        // A failed refresh shows the cached list, if any, and is not tried again.
                        exitFetched = true;
                        if (!TextUtils.isEmpty(prefs.getString("exit_json"))) {
                            showExitApps();
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Example: a fetch saved 5 h 59 min ago gives 21,540,000 ms / 3,600,000 = 5, so the cached
     * list is shown; 6 h 0 min gives 6 and triggers a fetch when online. A saved time later than
     * now, as after the clock is set back, gives a negative count and also fetches.
     */
    private void decideExitContent() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentTime = dateFormat.format(calendar.getTime());
        String savedTime = prefs.getString("time_of_get_app_EXIT");
        try {
            Date d1 = dateFormat.parse(currentTime);
            Date d2 = dateFormat.parse(savedTime);
            long diff = d1.getTime() - d2.getTime();
            long diffHours = diff / (60 * 60 * 1000);
            hoursSinceExit = (int) diffHours;
        } catch (Exception e) {
            // Any parse failure falls back to 0 and so to the cached-list branch, which fetches
            // only if the cache is empty.
            e.printStackTrace();
            hoursSinceExit = 0;
        }
        // The cached list is reused for six hours after the last fetch
        if (hoursSinceExit >= 0 && hoursSinceExit < 6) {
            showExitApps();
        } else {
            if (isNetworkAvailable()) {
                fetchExitData();
            } else {
                // Offline, a stale cache is still shown rather than nothing.
                showExitApps();
            }
        }
    }

    /**
     * The cached body must be an object with a "data" array whose items each hold
     * "application_name", "application_link" and "icon"; a missing key throws JSONException, which
     * ends the loop with the lists holding only the entries read so far and no new adapter set.
     */
    private void showExitApps() {
        if (!TextUtils.isEmpty(prefs.getString("exit_json"))) {
            try{
                JSONObject response = new JSONObject(prefs.getString("exit_json"));
                JSONArray jsonArray = response.getJSONArray("data");
                // An empty array leaves the previous lists and grid unchanged, and asks for one
                // fetch only if none has finished yet.
                if (jsonArray.length() > 0) {
                    imageUrls.clear();
                    appNames.clear();
                    appLinks.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String appName = jsonObject.getString("application_name");
                        String appLink = jsonObject.getString("application_link");
                        String appIcon = jsonObject.getString("icon");
                        System.out.println("appName -"+appName);
                        System.out.println("appLink -"+appLink);
                        System.out.println("appIcon -"+appIcon);
                        // Icon names are relative; each becomes baseUrl + "media/images/" + name.
                        imageUrls.add(ApiConfig.baseUrl+"media/images/"+appIcon);
                        appNames.add(appName);
                        appLinks.add(appLink);

                    }
                    // Built on whatever thread calls this method, then attached on the UI thread,
                    // since showExitApps may run from the fetch callback.
                    final AppGridAdapter adapter = new AppGridAdapter(BackActivity.this, appLinks,imageUrls, appNames);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appGrid.setAdapter(adapter);
                        }
                    });

                } else if (!exitFetched) {
                    fetchExitData();
                }
            }catch (JSONException e1){
                e1.printStackTrace();
            }
        } else {
            // With nothing cached a fetch starts; if it fails, onFailure finds the cache still
            // empty and the grid stays empty.
            fetchExitData();
        }

        // Set on every call, replacing the previous listener; it reads the static appLinks at
        // click time, so it follows whatever list was filled last.
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Uri uri = Uri.parse(appLinks.get(i));
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(BackActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
