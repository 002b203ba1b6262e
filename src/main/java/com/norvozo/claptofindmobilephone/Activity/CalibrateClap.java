/*
 * Calibrates clap loudness: the microphone is recorded to /dev/null only so that its peak level
 * can be polled. ClapMonitor reads the level every 100 ms while CalibrationTimer clears the
 * calibrating flag every second, and both run on the main thread through their own Handlers. A
 * clap counts when a loud sample arms the flag and the next loud sample finds it still set. After
 * three such claps their average is stored as raw long bits under "calib_clap" and the Done button
 * appears. Done, Back and destruction all stop the recorder and remove both runnables.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvozo.claptofindmobilephone.R;

import java.io.IOException;

public class CalibrateClap extends Activity {
    SharedPreferences prefs;
    ClapRecorder recorder;
    TextView calibText;
    TextView header;
    SeekBar clapSeekBar;
    Button doneButton;

    Handler timerHandler;
    Runnable timerRunnable;
    Handler monitorHandler;
    Runnable monitorRunnable;
    /**
     * Arming flag: set by a loud sample, and cleared either by recording a clap or by the
     * one-second timer.
     */
    Boolean calibrating = false;
    double lastLevel = 0.0;
    /**
     * 0.0 marks a clap not yet taken; a recorded level is always above 5.0, so once set it never
     * reads as unset.
     */
    double firstClap = 0.0;
    double secondClap = 0.0;
    double averageClap = 0.0;
    Typeface typeface;
    ImageView clapAnim;

    /**
     * Both handlers repost themselves indefinitely, so they are removed and the microphone
     * released when leaving, and at the latest when the screen is destroyed.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        recorder.stopRecording();
        monitorHandler.removeCallbacks(monitorRunnable);
        timerHandler.removeCallbacks(timerRunnable);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopRecording checks for null and removeCallbacks ignores absent callbacks, so repeating
        // this after onBackPressed or Done does no harm.
        recorder.stopRecording();
        monitorHandler.removeCallbacks(monitorRunnable);
        timerHandler.removeCallbacks(timerRunnable);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_calibrateclap);
        header = (TextView) findViewById(R.id.header);
        calibText = (TextView) findViewById(R.id.calib_text);
        clapSeekBar = (SeekBar) findViewById(R.id.clap_seekBar);
        clapSeekBar.setEnabled(false);
        clapSeekBar.setVisibility(View.INVISIBLE);
        doneButton = (Button) findViewById(R.id.done);
        doneButton.setVisibility(View.INVISIBLE);

        clapAnim = (ImageView) findViewById(R.id.clapanim);
        AnimationDrawable animDrawable = (AnimationDrawable) clapAnim
                .getDrawable();
        animDrawable.start();

        typeface=Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");
        header.setTypeface(typeface,Typeface.BOLD);
        calibText.setTypeface(typeface);

        // Default shared preferences; whatever reads "calib_clap" must use the same store and turn
        // the long back with Double.longBitsToDouble.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        recorder = new ClapRecorder();
        // Started before the monitor's first run so its first reading has a recorder to query; if
        // start fails, readings are 0 and no clap registers.
        recorder.startRecording();
        timerHandler = new Handler();
        timerRunnable = new CalibrationTimer();
        // Calling run() directly executes the first tick now and schedules the rest one second
        // apart.
        timerRunnable.run();
        monitorHandler = new Handler();
        monitorRunnable = new ClapMonitor();
        monitorRunnable.run();
        doneButton.setOnClickListener(new ExitClickListener());
    }

    class ClapMonitor implements Runnable {
        public void run() {
            // Example: a peak of 16,200 gives 16200 / 2700.0 = 6.0, above the 5.0 threshold; any
            // peak up to 13,500 is ignored.
            lastLevel = recorder.getAmplitude();
            // Loud samples alternate between arming and counting, so sound that stays loud for
            // four samples in a row counts as two claps, while a lone loud sample only arms and
            // expires at the next timer tick.
            if (lastLevel > 5.0) {
                if (calibrating) {
                    if (firstClap == 0.0) {
                        firstClap = lastLevel;
                        calibText.setText(getString(R.string.good)+"\n\n"+getString(R.string.clapagain)
                                +"\n ");
                        clapSeekBar.setVisibility(View.VISIBLE);
                        clapSeekBar.setProgress((int) firstClap);
                        clapAnim.setVisibility(View.GONE);
                    } else if (secondClap == 0.0) {
                        secondClap = lastLevel;
                        calibText.setText(getString(R.string.vgood)+"\n\n"+getString(R.string.clapagain)
                                +"\n ");
                        clapSeekBar.setProgress((int) secondClap);
                    } else if (averageClap == 0.0) {
                        // Example: claps of 6.0, 9.0 and 12.0 average to 9.0, shown on the seek
                        // bar as 9; once this is non-zero, later claps change nothing.
                        averageClap = (firstClap + secondClap + lastLevel) / 3.0;
                        SharedPreferences.Editor edit = prefs.edit();
                        // Raw bits keep the exact double in a long preference; commit() writes
                        // synchronously before the Done button is shown.
                        edit.putLong("calib_clap", Double.doubleToRawLongBits(averageClap));
                        edit.commit();
                        calibText.setText(getString(R.string.excellent)+"\n\n"+getString(R.string.calibrated)+"\n ");
                        clapSeekBar.setProgress((int) averageClap);
                        doneButton.setVisibility(View.VISIBLE);

                    }
                    calibrating = false;
                } else {
                    calibrating = true;
                }
            }
            // Reposts itself on every run, loud or not, until removeCallbacks stops it.
            monitorHandler.postDelayed(this, 100L);
        }
    }
    class ExitClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            recorder.stopRecording();
            monitorHandler.removeCallbacks(monitorRunnable);
            timerHandler.removeCallbacks(timerRunnable);
            finish();

        }
    }

    class CalibrationTimer implements Runnable {
        public void run() {
            calibrating = false;
            // Clears the flag once a second, whether or not anything was armed.
            timerHandler.postDelayed(this, 1000L);
        }
    }

    /**
     * Wraps one MediaRecorder; mediaRecorder is null whenever nothing is recording, and all three
     * methods check for that.
     */
    public class ClapRecorder {
        private MediaRecorder mediaRecorder = null;
        private double amplitude = 0.0;

        /**
         * Does nothing while a recorder exists, so a second call does not open the microphone
         * twice.
         */
        public void startRecording() {
            try {
                if (mediaRecorder == null) {
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Output goes to /dev/null, so no file is kept; only the amplitude is used.
                    mediaRecorder.setOutputFile("/dev/null");
                    try {
                        mediaRecorder.prepare();
                    } catch (IllegalStateException e) {
                        // A failed prepare is only logged; start() below then fails and the
                        // recorder is released.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // When the microphone cannot start, the recorder is let go, so getAmplitude
                    // gives 0 instead of reading an unstarted recorder.
                    try {
                        mediaRecorder.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        stopRecording();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                        stopRecording();
                    }

                    amplitude = 0.0;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stopRecording();
            } catch (RuntimeException e) {
                e.printStackTrace();
                stopRecording();
            }
        }
        public void stopRecording() {
            try {
                if (mediaRecorder != null) {
                    // stop() throws when nothing was recorded; the recorder is released all the
                    // same.
                    try {
                        mediaRecorder.stop();
                    } finally {
                        mediaRecorder.release();
                        mediaRecorder = null;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }

        public double getAmplitude() {
            if (mediaRecorder != null) {
                // getMaxAmplitude returns the peak since its previous call, so each 100 ms reading
                // covers only the sound since the last one.
                return (mediaRecorder.getMaxAmplitude() / 2700.0);
            }
            else {
                return 0;
            }
        }

    }
}
