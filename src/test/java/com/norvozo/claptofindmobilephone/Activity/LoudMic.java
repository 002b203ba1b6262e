/*
 * Replaces MediaRecorder's start and getMaxAmplitude under Robolectric. Tests steer every recorder
 * at once through the two static fields: they set peak before a read and busy before a start.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The microphone for tests: getMaxAmplitude gives the peak set since the last call, then 0, and
 * throws when not recording, as a device's does. A busy one fails to start.
 */
@Implements(MediaRecorder.class)
public class LoudMic extends ShadowMediaRecorder {
    static int peak;
    static boolean busy;

    @Implementation
    protected void start() {
        if (busy) {
            throw new IllegalStateException("busy");
        }
        super.start();
    }

    @Implementation
    protected int getMaxAmplitude() {
        // STATE_RECORDING is set only by super.start(), so a start that threw on busy also makes a
        // later read fail here.
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("not recording");
        }
        int last = peak;
        peak = 0;
        return last;
    }
}
