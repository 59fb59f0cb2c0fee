/*
 * Holds the app-wide audio objects and flags that the activity, fragment and service read and
 * write. onCreate starts a live audio path straight away. An AudioRecord captures the microphone,
 * and an AudioTrack on the voice-call stream is put into play mode, both at 44100 Hz stereo 16-bit
 * PCM. The same instance listens to the proximity and pressure sensors but only logs their
 * readings. onTerminate releases the track, the recorder and the media objects built in onCreate.
 */
package com.zalvorix.loudspeaker;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

/**
 * used for save global value for the service's call
 */
public class LAPPlication extends Application implements SensorEventListener {

	public AudioRecord AR;
	public AudioTrack AT;
	public AudioManager AM;
	public MediaPlayer MP;
	public MediaRecorder MR;
	public File dir;
	public int BufferSizeInBytes;

	/**
	 * Folder for saved recordings on external storage. The dir field is built from this path in
	 * onCreate.
	 */
	public String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zzloudspeaker" + File.separator;
	/**
	 * Hidden, dot-prefixed temporary file inside that same folder.
	 */
	public String tempfile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zzloudspeaker" + File.separator + ".zzloudspeaker.temp";
	public boolean play = true;
	/**
	 * 停止录制后是否录制到文件
	 */
	public boolean recordtofile = false;
	/**
	 * 是否需要耳机 f = false ; t = true
	 */
	public boolean isneedearphone = true;
	/**
	 * 是否有耳机
	 */
	public boolean hasHeadset = false;
	/**
	 * 窗口是否打开
	 */
	public boolean lsa = false;
	public boolean serv = false;
	public long titletime = 0;
	public long savetime = 0;
	public long savetit = 0;
	/**
	 * 是否存档
	 */
	public boolean save = false;
	public boolean tempuse = false;
	public boolean issave = false;
	/**
	 * Volume kept as an offset from the seek bar's mid point, so 0 means half scale.
	 */
	public int voice;
	public boolean speark = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Smallest capture buffer for this format. The record and track buffers below are each
		// twice this size.
		BufferSizeInBytes = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		AR = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,BufferSizeInBytes*2);
		AR.startRecording();
		AT = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,BufferSizeInBytes*2,AudioTrack.MODE_STREAM);
		AT.play();
		MP = new MediaPlayer();
		MR = new MediaRecorder();
		dir = new File(path);
		AM = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Applies the stored speakerphone choice, which is false at startup.
		AM.setSpeakerphoneOn(speark);
		SensorManager SM = (SensorManager) getSystemService(SENSOR_SERVICE);
		SM.registerListener(this, SM.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		SM.registerListener(this, SM.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();	
		AT.release();
		AR.release();
		MP.reset();
		MP.release();
		MR.reset();
		MR.release();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float values[] = event.values;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PRESSURE:
			System.out.println(values[0]);
			break;
		}

		if (values != null) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_PROXIMITY:
				// The proximity value is a distance. A reading of 3.0 or less is logged as near,
				// and anything above it as far.
				if (values[0] <= 3.0) {
					System.out.println("靠近了--------");
				} else {
					System.out.println("远离了--------");
				}
				break;
			}
		}
	}
}
