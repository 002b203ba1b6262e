/*
 * Robolectric tests of the exit screen and privacy page against a real local HTTP catalog server.
 * The server starts once per class on the port of the catalog.url system property, which ApiConfig
 * also reads, so the app's requests reach it. exitWithCache seeds a cached catalog and its fetch
 * time before opening the screen. grid then waits on real threads and the main looper until the
 * cells and icons appear. The tests cover fetching, the six-hour cache age, offline use, the exit
 * dialog and the privacy page.
 */
package com.norvozo.claptofindmobilephone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;
import com.norvozo.claptofindmobilephone.preferences.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import catalog.CatalogServer;

import java.net.URI;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitScreenTest {

    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-app catalog, so a single cell named "Cached" proves the stored copy was used.
     */
    private static final String CACHED = "{\"data\":[{\"application_name\":\"Cached\","
            + "\"application_link\":\"market://details?id=cached\",\"icon\":\"torch.png\"}]}";

    @BeforeClass
    public static void startServer() throws Exception {
        // Serves the files under stubs/server/catalog.
        server = CatalogServer.start(URI.create(System.getProperty("catalog.url")).getPort(),
                Paths.get("stubs/server/catalog"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the grid shows count apps with their icons, for 5 s at most. */
    private GridView grid(BackActivity exit, int count) throws InterruptedException {
        GridView grid = exit.findViewById(R.id.gvAppList);
        // Thread.sleep gives the real fetch and icon threads time to finish, and idling the looper
        // then runs the posts they left. The loop stops once the count matches and the last cell
        // has its icon.
        for (int i = 0; i < 50 && !(grid.getChildCount() == count
                && ((ImageView) grid.getChildAt(count - 1).findViewById(R.id.icon)).getDrawable() != null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(count, grid.getChildCount());
        return grid;
    }

    private String name(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString();
    }

    private BackActivity exitWithCache(int hoursOld) {
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.putString("exit_json", CACHED);
        // Written as "dd-MM-yyyy HH:mm:ss", hoursOld hours before now. For 6, that is exactly six
        // hours ago.
        prefs.putString("time_of_get_app_EXIT", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursOld))));
        return Robolectric.setupActivity(BackActivity.class);
    }

    @Test
    public void fetchesAndShowsTheServedApps() throws Exception {
        BackActivity exit = Robolectric.setupActivity(BackActivity.class);
        GridView grid = grid(exit, 3);
        assertEquals("Torch Light", name(grid, 0));
        assertEquals("Kitchen Timer", name(grid, 2));
        // Tapping cell 1 opens that app's market link.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("market://details?id=com.example.quicknotes",
                shadowOf(exit).getNextStartedActivity().getDataString());
    }

    /** The cached app alone is shown, and no fetch replaces it within half a second. */
    private void assertOnlyCacheShown(BackActivity exit) throws Exception {
        GridView grid = grid(exit, 1);
        // Half a second of real time lets any fetch thread finish before the final idle, so a
        // replaced grid would show up in the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getChildCount());
        assertEquals("Cached", name(grid, 0));
    }

    @Test
    public void cacheYoungerThanSixHoursIsShownWithoutFetch() throws Exception {
        assertOnlyCacheShown(exitWithCache(5));
    }

    @Test
    public void cacheSixHoursOldIsFetchedAgain() throws Exception {
        // A cache exactly six hours old counts as stale, and the three served apps replace it.
        assertEquals("Torch Light", name(grid(exitWithCache(6), 3), 0));
    }

    @Test
    public void offlineShowsTheOldCache() throws Exception {
        // With no active network, even a seven-hour-old cache stays on screen.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertOnlyCacheShown(exitWithCache(7));
    }

    /**
     * The rating views are children of smile_rating in order, so level 5 taps child 4.
     */
    private void rate(Dialog dialog, int level) {
        ((ViewGroup) dialog.findViewById(R.id.smile_rating)).getChildAt(level - 1).performClick();
    }

    @Test
    public void exitDialogRatesAndLeaves() {
        BackActivity exit = exitWithCache(0);
        exit.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Five opens this app's own market page. Two opens nothing and shows a thank-you toast.
        rate(dialog, 5);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(exit).getNextStartedActivity().getDataString());
        rate(dialog, 2);
        assertNull(shadowOf(exit).getNextStartedActivity());
        assertEquals("Thank you for given Review", ShadowToast.getTextOfLatestToast());

        // No reopens the home screen and finishes this one.
        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals(StartActivity.class.getName(),
                shadowOf(exit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void yesShowsAdThenThankYouThenFinishes() {
        BackActivity exit = exitWithCache(0);
        exit.onBackPressed();
        // Yes leads to the thanks dialog, which holds textty. Its OK button finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertNotNull(thanks.findViewById(R.id.textty));
        assertTrue(thanks.isShowing());
        // Cancelled by a touch outside; Yes again, with the ad used up, still leads to the thanks.
        thanks.cancel();
        exit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        thanks.findViewById(R.id.ok).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void privacyRowOpensThePrivacyPage() {
        BackActivity exit = exitWithCache(0);
        exit.findViewById(R.id.privacy_click).performClick();
        Intent privacy = shadowOf(exit).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, privacy).setup().get();
        WebView view = web.findViewById(R.id.wvPrivacyPolicy);
        // The page loads catalog.url plus "privacy_policy.html", matching
        // ApiConfig.privacyPolicyUrl.
        assertEquals(System.getProperty("catalog.url") + "privacy_policy.html",
                shadowOf(view).getLastLoadedUrl());
        // mailto links are taken over and sent out as an intent. A load error shows its
        // description as a toast, and back finishes the page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(web).getNextStartedActivity().getDataString());
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR", "http://x/");
        assertEquals("net::ERR", ShadowToast.getTextOfLatestToast());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
