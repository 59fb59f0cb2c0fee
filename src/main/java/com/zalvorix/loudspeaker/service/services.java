/*
 * Copies microphone audio to the speaker on a background thread, can save it to a temp file and
 * turn that file into a timestamped WAV, and tracks headset plugging. onStartCommand starts the
 * loop in run() or stops it through the shared flag lapp.serv. All state lives on the LAPPlication
 * object: the UI sets flags such as play, issave and recordtofile, and the loop reads them on
 * every pass. Results go back to the screen as messages on mainfragment.hd: UPSAVE after each
 * save, UPDATE with timer strings about once a second, and headset changes from the receiver,
 * which are sent only while lapp.lsa is true.
 */
package com.zalvorix.loudspeaker.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.zalvorix.loudspeaker.LAPPlication;
import com.zalvorix.loudspeaker.fragment.mainfragment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * copies the microphone to the speaker, follows the headset and records to file
 */
public class services extends Service implements Runnable {

	// 44100 Hz × 2 channels × 2 bytes
	public static final int BYTES_PER_SECOND = 176400;

	/**
	 * Shared application object. Flags set here by the UI thread are picked up by the loop thread
	 * on its next pass.
	 */
	LAPPlication lapp;

	BroadcastReceiver headset = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "state" extra of 1 means plugged. Any other value, or a missing extra (default 0),
			// counts as unplugged.
			lapp.hasHeadset = intent.getIntExtra("state", 0) == 1;
			if (lapp.lsa) {
				mainfragment.hd.sendEmptyMessage(lapp.hasHeadset ? mainfragment.HASHEADSET : mainfragment.NOHEADSET);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lapp = (LAPPlication) getApplication();
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(headset, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.hasExtra("type")) {
				// A false "type" stops the loop at its next check of lapp.serv. A true one starts
				// a thread only when serv is not already true, so repeated starts never run two
				// loops.
				if (!intent.getBooleanExtra("type", false)) {
					lapp.serv = false;
				} else if (!lapp.serv) {
					lapp.serv = true;
					new Thread(this).start();
				}
			}
			// A fresh recording: the next write starts the temp file anew.
			if (intent.getBooleanExtra("savetofile", false)) {
				lapp.tempuse = false;
				lapp.savetime = 0;
			}
		}
		// With START_STICKY the system may restart the service with a null intent, which is why
		// the intent is checked for null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lapp.serv = false;
		unregisterReceiver(headset);
	}

	/**
	 * Reads the mic, writes the speaker and the temp file.
	 */
	@Override
	public void run() {
		byte[] buffer = new byte[lapp.BufferSizeInBytes];
		FileOutputStream out = null;
		long tick = System.currentTimeMillis();
		try {
			while (lapp.serv) {
				// The read may return 0 or a negative code, so every use below is guarded by n >
				// 0.
				int n = lapp.AR.read(buffer, 0, buffer.length);
				if (n > 0 && lapp.play) {
					lapp.AT.write(buffer, 0, n);
					// Counts played bytes; times() turns this count into hh:mm:ss.
					lapp.titletime += n;
				}
				if (n > 0 && lapp.issave) {
					// Opens the file when there is no stream yet, or when tempuse was reset for a
					// fresh recording. tempuse false opens it with append false, which truncates
					// the file; true appends to it.
					if (out == null || !lapp.tempuse) {
						if (out != null) {
							out.close();
						}
						lapp.dir.mkdirs();
						out = new FileOutputStream(lapp.tempfile, lapp.tempuse);
						lapp.tempuse = true;
					}
					out.write(buffer, 0, n);
					lapp.savetime += n;
				}
				// The stream is closed before savewav so the temp file's length and contents are
				// complete when it is read. The WAV is written only if something reached the temp
				// file.
				if (lapp.recordtofile) {
					if (out != null) {
						out.close();
						out = null;
					}
					if (lapp.tempuse) {
						savewav();
					}
					lapp.tempuse = false;
					lapp.savetime = 0;
					lapp.recordtofile = false;
					// The save is done: the fragment re-enables its save button and recording goes on.
					mainfragment.hd.obtainMessage(mainfragment.UPSAVE, 1, 0).sendToTarget();
				}
				// At most one UPDATE per second, and only while the screen flag lsa is set.
				if (lapp.lsa && System.currentTimeMillis() - tick >= 1000) {
					tick = System.currentTimeMillis();
					Bundle bd = new Bundle();
					bd.putString("tit", times(lapp.titletime));
					bd.putString("save", times(lapp.savetime));
					if (lapp.recordtofile) {
						bd.putString("INVISIBLE", "");
					}
					Message msg = mainfragment.hd.obtainMessage(mainfragment.UPDATE);
					msg.setData(bd);
					msg.sendToTarget();
				}
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the temp file as WAV: 44100 Hz, 2 channels, 16 bit.
	 */
	void savewav() throws IOException {
		File temp = new File(lapp.tempfile);
		// A name from the current time. If that file exists, the loop tries _1, _2 and so on until
		// one is free.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File wav = new File(lapp.path + name + ".wav");
		for (int i = 1; wav.exists(); i++) {
			wav = new File(lapp.path + name + "_" + i + ".wav");
		}
		// Length of the raw PCM, which follows a 44-byte header.
		int size = (int) temp.length();
		DataOutputStream os = new DataOutputStream(new FileOutputStream(wav));
		os.writeBytes("RIFF");
		// DataOutputStream writes big-endian, and WAV fields are little-endian, hence
		// reverseBytes. The RIFF size is 36 + data: 4 for "WAVE", 24 for the fmt chunk and 8 for
		// the data chunk header.
		os.writeInt(Integer.reverseBytes(36 + size));
		os.writeBytes("WAVEfmt ");
		os.writeInt(Integer.reverseBytes(16));
		// Format 1 (PCM), then 2 channels.
		os.writeShort(Short.reverseBytes((short) 1));
		os.writeShort(Short.reverseBytes((short) 2));
		os.writeInt(Integer.reverseBytes(44100));
		os.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
		// Block align: 2 channels × 2 bytes = 4.
		os.writeShort(Short.reverseBytes((short) 4));
		os.writeShort(Short.reverseBytes((short) 16));
		os.writeBytes("data");
		os.writeInt(Integer.reverseBytes(size));
		InputStream in = new FileInputStream(temp);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			os.write(buffer, 0, n);
		}
		in.close();
		os.close();
	}

	/**
	 * Whole seconds only. For example, 176400 × 3725 bytes is 3725 s, which gives "01:02:05".
	 */
	static String times(long bytes) {
		long s = bytes / BYTES_PER_SECOND;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
