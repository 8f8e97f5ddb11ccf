/*
 * Binds one sensitivity setting, picked by the fragment's tag as an index, to a seek bar shown on
 * a 1.0 to 10.0 scale. onStart finds the views once. onResume moves the bar to the stored value,
 * onProgressChanged updates the text while dragging, and onStopTrackingTouch stores the result
 * when the finger lifts.
 */
package com.obrarix.gr.connect.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.SensitivitySettings;

import java.util.Locale;

public class SettingAdjustmentFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

	private SensitivitySettings settings;
	private SeekBar seekBar;
	private TextView valueText;
	private int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_adjustment, container, false);
	}
	
	@Override
	public void onStart() {
		// The views are claimed on the first start only: it renames them, so a later lookup by
		// their ids would find nothing.
		if( seekBar != null ) {
			super.onStart();
			return;
		}
		try { 
			Activity activity = getActivity();
			
			// The tag must parse as an integer, or the setup fails.
			index = Integer.valueOf( getTag() );
			
			settings = SensitivitySettings.getInstance(getActivity().getApplication());
			
			seekBar = (SeekBar) activity.findViewById(R.id.SettingCtrlSeekBar);
			seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(this);
			
			valueText = (TextView) activity.findViewById(R.id.SettingCtrlValue);
			
			TextView label = (TextView) activity.findViewById(R.id.SettingCtrlTitle);
			
			label.setText( settings.getLabels()[index] );
			
			seekBar.setId(Integer.MAX_VALUE);
			valueText.setId(Integer.MAX_VALUE);
			label.setId(Integer.MAX_VALUE);
		} catch( Exception e ) {
			// Any failure during setup, such as a non-numeric tag, a missing view or an index past
			// the labels, surfaces as one IllegalStateException naming the tag.
			throw new IllegalStateException("Setting " + getTag() + " could not be set up", e);
		}
		super.onStart();
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void onResume() {
		
		float value = settings.getRawValue(index);
		// The setting at index 0 is shown inverted on the 1..10 scale
		if( index == 0 ) {
			value = (11 - value);
		}
		// Maps 1..10 onto 0..max. For example, a stored 3 at index 0 flips to 8 and, with a max of
		// 90, gives progress round(7 * 90 / 9) = 70.
		int progress = Math.round( (value-1) *  seekBar.getMax() / 9 );
		seekBar.setProgress( progress );
		// setProgress reports no change when the bar already sits at 0, as onStart left it, so the
		// text for the lowest value is filled in here.
		if( progress == 0 ) {
			valueText.setText( String.format(Locale.getDefault(), "1.0") );
		}
		
		super.onResume();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// For example, progress 45 of a max of 90 gives 4.5, which is shown as 5.5.
		float value = ( 9f * progress ) / seekBar.getMax();
		valueText.setText( String.format(Locale.getDefault(), "%.1f",(value + 1.0f)) );
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		settings.setCustomSensitivity();
		
		float value = ( 9f * this.seekBar.getProgress() ) / this.seekBar.getMax();
		value = 1.0f+value;
		if( index == 0 ) {
			// Undoes the display flip, so a shown 8.0 is stored as 3.0, which is the form onResume
			// reads back.
			value = (11-value);
		}
		
		settings.setValue(index, value);
	}
	
	

}
