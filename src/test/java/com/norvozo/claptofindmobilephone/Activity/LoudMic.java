package com.norvozo.claptofindmobilephone.Activity;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The microphone for tests: getMaxAmplitude gives the peak set since the last call, then 0, as a
 * device's does.
 */
@Implements(MediaRecorder.class)
public class LoudMic extends ShadowMediaRecorder {
    static int peak;

    @Implementation
    protected int getMaxAmplitude() {
        int last = peak;
        peak = 0;
        return last;
    }
}
