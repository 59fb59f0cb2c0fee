/*
 * Robolectric tests that drive the activity, its fragment and the audio service together through
 * the shared LAPPlication. feed() plugs a fake microphone into AudioRecord, and runService()
 * builds the service from the intents the fragment started. waitFor() polls while idling the main
 * looper, because the service loop runs on its own thread and reports back through main-thread
 * handler messages. record() and assertWav() set up a recording and check the saved WAV header and
 * data. The @After hook destroys the service, which clears lapp.serv and ends the loop thread
 * between tests.
 */
package com.zalvorix.loudspeaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvorix.loudspeaker.control.visualizer;
import com.zalvorix.loudspeaker.fragment.mainfragment;
import com.zalvorix.loudspeaker.service.services;

import net.youmi.android.banner.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoudspeakerTest {

	LAPPlication lapp = (LAPPlication) RuntimeEnvironment.getApplication();
	ActivityController<LoudspeakerActivity> ac;
	ServiceController<services> sc;
	/**
	 * Atomic because the service thread updates these counters while the test thread reads them.
	 */
	AtomicInteger micLeft = new AtomicInteger();
	AtomicInteger played = new AtomicInteger();

	/** The mic gives n bytes of 7, then nothing. */
	void feed(int n) {
		micLeft.set(n);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				// Each read returns at most what is left. Once the counter reaches 0 every read
				// returns 0, which the service loop skips.
				int got = Math.min(size, micLeft.get());
				java.util.Arrays.fill(b, off, off + got, (byte) 7);
				micLeft.addAndGet(-got);
				return got;
			}
		});
	}

	LoudspeakerActivity launch(boolean headset) {
		// Mic reads return 0 until a test feeds data.
		feed(0);
		// Set before setup so the screen starts in this headset state.
		lapp.AM.setWiredHeadsetOn(headset);
		ac = Robolectric.buildActivity(LoudspeakerActivity.class).setup();
		return ac.get();
	}

	/** Builds the service from what the fragment started, as Android would. */
	void runService() {
		Intent it;
		while ((it = shadowOf(lapp).getNextStartedService()) != null) {
			// The first intent creates the service. Later ones go to the same controller via
			// withIntent, so onCreate runs only once.
			sc = sc == null ? Robolectric.buildService(services.class, it).create() : sc.withIntent(it);
			sc.startCommand(0, 1);
		}
	}

	<T extends View> T view(int id) {
		return ac.get().findViewById(id);
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 tries × 10 ms, about 5 s. Idling the looper each time delivers the service's
		// handler messages.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never became true.
		assertTrue(done.getAsBoolean());
	}

	File[] wavs() {
		File[] files = new File(lapp.path).listFiles((d, name) -> name.endsWith(".wav"));
		// listFiles returns null when the directory is missing.
		return files == null ? new File[0] : files;
	}

	@After
	public void stopService() {
		if (sc != null) {
			sc.destroy();
		}
	}

	@Test
	public void startShowsFragmentAdAndRunsAudio() {
		LoudspeakerActivity a = launch(false);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof mainfragment);
		ViewGroup content = a.findViewById(android.R.id.content);
		// The banner is added as the last child of the content view.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, lapp.AR.getRecordingState());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, lapp.AT.getPlayState());
		assertEquals(services.class.getName(), shadowOf(lapp).getNextStartedService().getComponent().getClassName());
		// Kept from before recreate. Afterwards getEnabled throws IllegalStateException, showing
		// this instance was released.
		Visualizer old = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.container), "vz");
		ac.recreate();
		// The recreated activity still has exactly one child in the container, so the fragment was
		// not added twice.
		assertEquals(1, ((ViewGroup) view(R.id.container)).getChildCount());
		assertThrows(IllegalStateException.class, old::getEnabled);
	}

	@Test
	public void loudspeakerCopiesMicToTrackOnlyWhilePlayIsChecked() throws Exception {
		launch(true);
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
		runService();
		feed(44100);
		waitFor(() -> played.get() == 44100);
		((CheckBox) view(R.id.start)).performClick();
		assertFalse(lapp.play);
		feed(44100);
		// Waiting until the mic is drained, plus 200 ms, gives the loop time to write anything it
		// wrongly would. The played count must stay at 44100.
		waitFor(() -> micLeft.get() == 0);
		Thread.sleep(200);
		assertEquals(44100, played.get());
	}

	@Test
	public void headsetPlugEnablesControlsOnlyWhileScreenIsOpen() throws Exception {
		launch(false);
		SeekBar voice = view(R.id.voice);
		assertFalse(voice.isEnabled());
		runService();
		// While the screen is open, the receiver both sets hasHeadset and messages the fragment.
		lapp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(voice::isEnabled);
		assertEquals(View.VISIBLE, view(R.id.vz).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.tit).getVisibility());
		assertTrue(shadowOf(lapp).getNextStartedService().getBooleanExtra("type", false));

		// Once stopped, the receiver still clears hasHeadset but sends no message, so the volume
		// bar stays enabled.
		ac.pause().stop();
		lapp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lapp.hasHeadset);
		assertTrue(voice.isEnabled());
	}

	/** Checks the record box with an SD card mounted and records n bytes into the temp file. */
	void record(int n) throws Exception {
		// Without a mounted card, checking the box only shows the nosd toast (see
		// recordWithoutSdCardShowsNosd).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch(true);
		((CheckBox) view(R.id.recordcheck)).performClick();
		assertEquals(View.VISIBLE, view(R.id.recordtime).getVisibility());
		runService();
		feed(n);
		// savetime counts the bytes written to the temp file.
		waitFor(() -> lapp.savetime == n);
	}

	void assertWav(File wav, int pcm) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header plus the PCM data. For pcm 44100, the file is 44144 bytes and the RIFF
		// size is 44136.
		assertEquals(44 + pcm, b.limit());
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals(36 + pcm, b.getInt(4));
		assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
		// Offsets 22, 24, 34 and 40 hold channels, sample rate, bits per sample and data size.
		assertEquals(2, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		assertEquals(16, b.getShort(34));
		assertEquals(pcm, b.getInt(40));
		// The last data byte is one of the fed 7s.
		assertEquals(7, b.get(44 + pcm - 1));
	}

	@Test
	public void uncheckingRecordSavesWav() throws Exception {
		record(44100);
		assertEquals(0, wavs().length);
		((CheckBox) view(R.id.recordcheck)).performClick();
		// The loop clears recordtofile after writing the WAV, so both conditions together mean the
		// save has finished.
		waitFor(() -> wavs().length == 1 && !lapp.recordtofile);
		assertWav(wavs()[0], 44100);
	}

	@Test
	public void recordWithoutSdCardShowsNosd() {
		launch(true);
		CheckBox box = view(R.id.recordcheck);
		box.performClick();
		assertFalse(box.isChecked());
		assertEquals(lapp.getString(R.string.nosd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesWavAndRecordingGoesOnInFreshFile() throws Exception {
		record(44100);
		View save = view(R.id.save);
		save.performClick();
		assertEquals(View.VISIBLE, view(R.id.savetit).getVisibility());
		// The save button is enabled again when UPSAVE arrives.
		waitFor(save::isEnabled);
		assertWav(wavs()[0], 44100);
		feed(22050);
		// Exactly 22050 bytes shows the temp file was truncated after the save rather than
		// appended to.
		waitFor(() -> new File(lapp.tempfile).length() == 22050);
		waitFor(() -> view(R.id.savetit).getVisibility() == View.INVISIBLE);
		save.performClick();
		waitFor(() -> wavs().length == 2);
	}

	@Test
	public void timersShowPlayedAndRecordedTime() throws Exception {
		// 176400 bytes equals BYTES_PER_SECOND, so both timers read one second.
		record(176400);
		waitFor(() -> "00:00:01".equals(((TextView) view(R.id.time)).getText().toString()));
		assertEquals("00:00:01", ((TextView) view(R.id.recordtime)).getText().toString());
	}

	@Test
	public void volumeSeekBarSetsTrackVolume() {
		launch(true);
		assertEquals(0.5f, (float) ReflectionHelpers.getField(lapp.AT, "mLeftVolume"), 1e-6);
		SeekBar voice = view(R.id.voice);
		// One right-key step raises progress to 51 and both channel volumes to 0.51, consistent
		// with volume = progress / 100.
		voice.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(51, voice.getProgress());
		assertEquals(0.51f, (float) ReflectionHelpers.getField(lapp.AT, "mLeftVolume"), 1e-6);
		assertEquals(0.51f, (float) ReflectionHelpers.getField(lapp.AT, "mRightVolume"), 1e-6);
	}

	@Test
	public void speakerphoneIsKeptAcrossStopAndStart() {
		launch(true);
		view(R.id.speakercb).performClick();
		assertTrue(lapp.AM.isSpeakerphoneOn());
		ac.pause().stop().start().resume();
		assertTrue(((CheckBox) view(R.id.speakercb)).isChecked());
		assertTrue(lapp.AM.isSpeakerphoneOn());
	}

	@Test
	public void fftIsDrawnAs48BarsClampedTo127() {
		LoudspeakerActivity a = launch(true);
		Visualizer vz = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.container), "vz");
		// Android allows setCaptureSize only while the Visualizer is disabled.
		vz.setEnabled(false);
		vz.setCaptureSize(128);
		vz.setEnabled(true);
		shadowOf(vz).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				// The expected points use pair fft[2i], fft[2i+1] for bar i. hypot(-10, 0) = 10
				// gives 128 - 10 = 118, and hypot(3, 4) = 5 gives 123. hypot(127, 127) ≈ 179.6 is
				// clamped to 127, which gives 1.
				fft[0] = -10;
				fft[2] = 3;
				fft[3] = 4;
				fft[4] = 127;
				fft[5] = 127;
				return Visualizer.SUCCESS;
			}
		});
		shadowOf(vz).triggerDataCapture();
		visualizer vv = view(R.id.vz);
		// At 480 px wide, the 48 bars sit 10 px apart at x = 5, 15, … 475.
		vv.layout(0, 0, 480, 128);
		float[][] lines = new float[1][];
		vv.draw(new Canvas() {
			@Override
			public void drawLines(float[] pts, Paint paint) {
				lines[0] = pts.clone();
			}
		});
		float[] p = lines[0];
		assertArrayEquals(new float[] {5, 128, 5, 118, 15, 128, 15, 123, 25, 128, 25, 1}, java.util.Arrays.copyOf(p, 12), 0);
		assertEquals(475, p[47 * 4], 0);
		// Points past the 48th bar stay 0.
		assertEquals(0, p[48 * 4], 0);
	}

	@Test
	public void notificationPostedOnStopAndCancelledOnStart() {
		launch(false);
		ac.pause().stop();
		NotificationManager nm = (NotificationManager) lapp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(lapp.getString(R.string.noplay), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(lapp.getString(R.string.norectofile), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens the activity.
		assertEquals(LoudspeakerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ac.start();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitStopsServiceFinishesAndExits() {
		LoudspeakerActivity a = launch(true);
		SecurityManager old = System.getSecurityManager();
		// Turns System.exit into an exception so the test JVM survives. The empty checkPermission
		// lets the old manager be restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			view(R.id.exit).performClick();
			fail("System.exit not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(a.isFinishing());
		assertEquals(services.class.getName(), shadowOf(lapp).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void proximityAtThreeIsNearAboveIsFar() {
		SensorManager sm = (SensorManager) lapp.getSystemService(Context.SENSOR_SERVICE);
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The proximity listener prints to stdout, so output is captured here.
		System.setOut(new PrintStream(out, true));
		try {
			Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {3.0f}).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {3.5f}).build());
		} finally {
			System.setOut(old);
		}
		// One line per event, the near reading (3.0) first and the far one (3.5) second.
		assertEquals("靠近了--------\n远离了--------\n", out.toString());
	}
}
