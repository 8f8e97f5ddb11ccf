/*
 * A single button both starts and stops a microphone recording, depending on whether a
 * MediaRecorder is held. The enabled state is stored so that a button created later picks it up.
 * Pausing the fragment and disabling it both stop a recording. Every stop releases the recorder
 * and passes the file path to RadarManager.
 */
package com.obrarix.gr.connect.fragments;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.RadarManager;

import java.io.File;
import java.io.IOException;

/**
 * Audio panel. Its record button, enabled by the dashboard, records the microphone into a 3GP
 * file; the finished recording becomes an audio event.
 */
public class AudioRecordFragment extends Fragment implements View.OnClickListener {
	private Button recordButton;
	private MediaRecorder recorder;
	private File file;
	/**
	 * Kept because setRecordEnabled can run before onCreateView creates the button; false means
	 * the button starts disabled.
	 */
	private boolean enabled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio_record, container, false);
		recordButton = (Button) view.findViewById(R.id.AudioRecordBtnRecord);
		recordButton.setOnClickListener(this);
		recordButton.setEnabled(enabled);
		return view;
	}

	@Override
	public void onPause() {
		stopRecording();
		super.onPause();
	}

	/**
	 * Disabling stops a recording under way.
	 */
	public final void setRecordEnabled(boolean enabled) {
		this.enabled = enabled;
		// The button is null until onCreateView has run; the stored flag covers that case.
		if (recordButton != null) {
			recordButton.setEnabled(enabled);
		}
		if (!enabled) {
			stopRecording();
		}
	}

	@Override
	public void onClick(View view) {
		// A non-null recorder means a recording is under way, so the same button toggles.
		if (recorder == null) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		file = DrawerLogsFragment.LogCursorAdapter.ViewHolder.createMediaFile(getActivity(), 3);
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
			recordButton.setText(R.string.btn_stop);
		} catch (IOException e) {
			recorder.release();
			recorder = null;
			throw new IllegalStateException(e);
		}
	}

	private void stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			recordButton.setText(R.string.btn_record);
			// Reported only after stop and release, when the recorder has finished the file; each
			// completed recording is reported once.
			RadarManager.getInstance().onAudioRecorded(file.getPath());
		}
	}
}
