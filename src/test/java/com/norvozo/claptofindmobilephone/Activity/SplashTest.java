/*
 * Checks the splash screen's title and animation, then steps Robolectric's main-looper clock to
 * show that the start screen opens at the fifth second and not before.
 */
package com.norvozo.claptofindmobilephone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensHomeAfterFiveSeconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView title = splash.findViewById(R.id.text);
        assertEquals("Clap To Find Phone", title.getText().toString());
        assertNotNull(title.getAnimation());
        // After 4 of the 5 seconds nothing may have started yet. getNextStartedActivity removes
        // what it returns, so the later check sees only what the fifth second starts.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
