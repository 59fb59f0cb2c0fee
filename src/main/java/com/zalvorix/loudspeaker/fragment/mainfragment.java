/*
 * Control panel for the live loudspeaker. onCreateView inflates the layout, installs a static
 * Handler that receives headset, timer and save updates, and attaches an audio Visualizer to the
 * shared AudioTrack's session. onStart binds the views, restores their state from the application
 * object, sets the track volume and starts spectrum capture into the custom view. User actions
 * write flags into the shared application object. They also start or stop the services class, with
 * extras that tell it what to do.
 */
package com.zalvorix.loudspeaker.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.loudspeaker.LAPPlication;
import com.zalvorix.loudspeaker.R;
import com.zalvorix.loudspeaker.control.visualizer;
import com.zalvorix.loudspeaker.service.services;

@SuppressLint("NewApi")
public class mainfragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	// 自定义消息响应
	public static Handler hd;

	SeekBar voice;
	BassBoost bb;
	ListView history;
	CheckBox start, recordcheck, speark;
	Button save, exit;
	LAPPlication lapp;
	TextView tit, time, rectime, savetit;
	visualizer VView;

	Virtualizer vtz;
	Equalizer eq;
	Visualizer vz;

	/**
	 * The msg.what values that hd understands.
	 */
	public static final int NOHEADSET = 0;
	public static final int HASHEADSET = 1;
	public static final int UPDATE = 2;
	public static final int UPSAVE = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_loudspeaker_main,
				container, false);
		lapp = (LAPPlication) getActivity().getApplication();
		hd = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// HASHEADSET and NOHEADSET go through setenable, which enables or disables the
				// controls and notifies the service.
				case HASHEADSET:
					setenable(true);
					break;
				case NOHEADSET:
					setenable(false);
					break;
				case UPDATE:
					// The bundle carries the playback time under "tit" and the recording time
					// under "save". Each one falls back to zero time when missing.
					Bundle bd = msg.getData();
					String times = bd.getString("tit", "00:00:00");
					String rectimes = bd.getString("save", "00:00:00");
					time.setText(times);
					if (rectime.getVisibility() == View.VISIBLE) {
						if (rectimes != "00:00:00") {
							rectime.setText(rectimes);
						}
					}
					if (bd.getString("INVISIBLE") != "") {
						savetit.setVisibility(View.INVISIBLE);
					}
					break;
				case UPSAVE:
					// When arg1 is 1, the record checkbox is read back into save and issave, and
					// the save button is re-enabled if recording stays on.
					switch (msg.arg1) {
					case 1:
						lapp.save = recordcheck.isChecked();
						lapp.issave = lapp.save;
						save.setEnabled(lapp.save);
						recordcheck.setEnabled(true);
						break;
					}
					break;
				}
			}
		};

		// Hooks the visualizer to the track's session, so it sees the audio being played back.
		vz = new Visualizer(lapp.AT.getAudioSessionId());

		return rootView;
	}

	/**
	 * @category start使能。播放声音。
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();

		lapp.lsa = true;

		// Views are looked up here, not in onCreateView. setenable and the handler cases rely on
		// them being bound.
		VView = (visualizer) getView().findViewById(R.id.vz);
		time = (TextView) getView().findViewById(R.id.time);
		rectime = (TextView) getView().findViewById(R.id.recordtime);
		tit = (TextView) getView().findViewById(R.id.tit);
		savetit = (TextView) getView().findViewById(R.id.savetit);
		start = (CheckBox) getView().findViewById(R.id.start);
		recordcheck = (CheckBox) getView().findViewById(R.id.recordcheck);
		speark = (CheckBox) getView().findViewById(R.id.speakercb);
		start.setOnCheckedChangeListener(this);
		recordcheck.setOnCheckedChangeListener(this);
		speark.setOnCheckedChangeListener(this);
		voice = (SeekBar) getView().findViewById(R.id.voice);
		history = (ListView) getView().findViewById(R.id.history);
		voice.setOnSeekBarChangeListener(this);
		save = (Button) getView().findViewById(R.id.save);
		exit = (Button) getView().findViewById(R.id.exit);
		save.setOnClickListener(this);
		exit.setOnClickListener(this);

		// The listeners are already set, so these calls fire onCheckedChanged whenever a stored
		// value differs from the checkbox's current state. For example, a stored save of true
		// starts the service with savetofile.
		start.setChecked(lapp.play);
		recordcheck.setChecked(lapp.save);
		speark.setChecked(lapp.speark);
		lapp.issave = lapp.save;

		// Restores the kept offset from mid scale (mid scale at first). Volume treats progress as a
		// percent, e.g. 50 gives half of getMaxVolume().
		voice.setProgress(voice.getMax() / 2 + lapp.voice);
		// Turns the percent progress into a track gain; with progress 50, each channel gets half
		// of getMaxVolume().
		lapp.AT.setStereoVolume(AudioTrack.getMaxVolume() * voice.getProgress()
				/ 100, AudioTrack.getMaxVolume() * voice.getProgress() / 100);
		// The real headset state overrides the play flag restored just above.
		setenable(lapp.AM.isWiredHeadsetOn());

		vz.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer,
					byte[] bytes, int samplingRate) {
				VView.updateVisualizer(bytes);
			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] fft,
					int samplingRate) {
				VView.updateVisualizer(fft);
			}
		}, Visualizer.getMaxCaptureRate() / 2, false, true);
		vz.setEnabled(true);
	}

	/**
	 * @category 有耳机，才能唤醒界面。否则不能唤醒界面。
	 * @param enable
	 */
	public void setenable(boolean enable) {
		start.setClickable(enable);
		recordcheck.setClickable(enable);
		voice.setEnabled(enable);
		history.setEnabled(enable);
		save.setClickable(enable);
		speark.setClickable(enable);
		Intent it = new Intent(getActivity(), services.class);
		// Both branches send the same intent; its "type" extra tells the service whether a headset
		// is present.
		if (enable) {
			lapp.play = true;
			lapp.hasHeadset = true;
			it.putExtra("type", true);
			getActivity().startService(it);
			tit.setVisibility(View.INVISIBLE);
			VView.setVisibility(View.VISIBLE);
		} else {
			lapp.play = false;
			lapp.hasHeadset = false;
			it.putExtra("type", false);
			getActivity().startService(it);
			tit.setVisibility(View.VISIBLE);
			VView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		lapp.lsa = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		vz.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// Raises recordtofile for the service and disables the button. An UPSAVE message with
			// arg1 1 can enable it again.
			lapp.recordtofile = true;
			lapp.issave = false;
			v.setEnabled(false);
			savetit.setVisibility(View.VISIBLE);
			break;
		case R.id.exit:
			// Clears the shared flags, stops the service, closes the activity and ends the
			// process.
			lapp.recordtofile = true;
			lapp.save = false;
			lapp.serv = false;
			getActivity().stopService(new Intent(getActivity(), services.class));
			getActivity().finish();
			System.exit(0);
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the volume here; onStart sets the volume itself after its own
		// setProgress call.
		if (fromUser == true) {
			lapp.AT.setStereoVolume(
					AudioTrack.getMaxVolume() * progress / 100,
					AudioTrack.getMaxVolume() * progress / 100);
		}
		// Stored as an offset from mid scale for the restore in onStart; with a max of 100,
		// progress 70 gives 20.
		lapp.voice = progress - seekBar.getMax() / 2;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.start:
			lapp.play = isChecked;
			break;
		case R.id.speakercb:
			lapp.AM.setSpeakerphoneOn(isChecked);
			lapp.speark = isChecked;
			break;
		case R.id.recordcheck:
			save.setEnabled(isChecked);
			lapp.save = isChecked;
			lapp.issave = isChecked;
			if (isChecked == true) {
				// Recording needs mounted external storage. Otherwise the box is unchecked again,
				// which runs this method once more with false.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					buttonView.setChecked(false);
					Toast.makeText(getActivity(), R.string.nosd, Toast.LENGTH_LONG).show();
					return;
				}
				rectime.setVisibility(View.VISIBLE);
				Intent it = new Intent(getActivity(), services.class);
				it.putExtra("savetofile", true);
				getActivity().startService(it);
			} else {
				rectime.setVisibility(View.INVISIBLE);
				lapp.recordtofile = true;
				savetit.setVisibility(View.VISIBLE);
			}
		}
	}
}
