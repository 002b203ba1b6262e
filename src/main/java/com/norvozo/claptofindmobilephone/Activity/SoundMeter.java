package com.norvozo.claptofindmobilephone.Activity;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Measures microphone level without keeping the audio, since the output goes to /dev/null.
 */
public class SoundMeter {
	
	private MediaRecorder recorder = null;
	private double lastAmplitude=0;
	
	public void startRecording() {
		try{
		// Calling this while already recording does nothing.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile("/dev/null");
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recorder.start();
			lastAmplitude = 0;
	
		}
	}catch(Exception e){
		// The microphone is busy or not allowed: the recorder is let go, so getAmplitude gives 0.
		e.printStackTrace();
		stopRecording();
	}
	}

	public void stopRecording() {
		// Does nothing when not recording. After stopping, getAmplitude returns 0. stop() throws
		// when nothing was recorded; the recorder is released all the same.
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	public double getAmplitude() {
		if (recorder != null)
			return  recorder.getMaxAmplitude()/2700.0;
		else
			return 0;
	}
}
