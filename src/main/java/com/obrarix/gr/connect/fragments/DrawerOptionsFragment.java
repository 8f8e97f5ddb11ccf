/*
 * Drawer panel with two buttons that open the app-info and vocabulary screens, and three switches
 * that toggle boolean preferences. Each tap notifies the shared ImmersiveManager. Switch taps flip
 * the stored value in default SharedPreferences and redraw all switch images, and onResume resets
 * the button highlights and redraws the switches from the stored values.
 */
package com.obrarix.gr.connect.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.obrarix.gr.connect.AppInfoActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.VocabularyActivity;
import com.obrarix.gr.connect.util.ImmersiveManager;

public class DrawerOptionsFragment extends Fragment implements View.OnClickListener {
	private ImmersiveManager immersiveManager;
	private SharedPreferences prefs;
	/**
	 * A single editor is made in onStart and reused for every toggle.
	 */
	private SharedPreferences.Editor prefsEditor;
	private ImageButton warmupSwitch;
	private ImageButton sfxSwitch;
	private ImageButton silentSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_drawer_options, container,
				false);
	}

	@Override
	public void onStart() {
		final Activity activity = getActivity();
		// Views are looked up through the activity, so the fragment's layout must already be
		// attached to the activity hierarchy by onStart.
		this.immersiveManager = ImmersiveManager.getInstance(activity);

		prefs = PreferenceManager.getDefaultSharedPreferences(activity
				.getApplicationContext());
		prefsEditor = prefs.edit();

		final DrawerOptionsFragment fragment = this;
		// Listeners are attached again on each onStart, replacing the earlier ones.
		Button appButton = (Button) activity
				.findViewById(R.id.DrawerOptionsBtnAppInfo);
		appButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The button is shown as pressed while the next activity opens; onResume switches
				// it back to the off background.
				v.setBackgroundResource(R.drawable.gr4_btn_main_on);
				fragment.immersiveManager.handleInteraction();
				Intent appIntent = new Intent(fragment.getActivity(),
						AppInfoActivity.class);
				fragment.getActivity().startActivity(appIntent);
			}
		});

		Button vocabButton = (Button) getActivity().findViewById(
				R.id.DrawerOptionsBtnVocabulary);
		vocabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.setBackgroundResource(R.drawable.gr4_btn_main_on);
				fragment.immersiveManager.handleInteraction();
				Intent vocabIntent = new Intent(fragment.getActivity(),
						VocabularyActivity.class);
				fragment.getActivity().startActivity(vocabIntent);
			}
		});

		warmupSwitch = (ImageButton) activity
				.findViewById(R.id.DrawerOptionsWarmupSwitch);
		warmupSwitch.setOnClickListener(this);

		sfxSwitch = (ImageButton) activity.findViewById(R.id.DrawerOptionsSfxSwitch);
		sfxSwitch.setOnClickListener(this);

		silentSwitch = (ImageButton) activity
				.findViewById(R.id.DrawerOptionsSilentSwitch);
		silentSwitch.setOnClickListener(this);

		super.onStart();
	}

	@Override
	public void onResume() {
		// Reset the various states
		Button appButton = (Button) getActivity().findViewById(
				R.id.DrawerOptionsBtnAppInfo);
		// Undoes the pressed background set by the click listeners when the user returns.
		appButton.setBackgroundResource(R.drawable.gr4_btn_main_off);
		getActivity().findViewById(R.id.DrawerOptionsBtnVocabulary).setBackgroundResource(R.drawable.gr4_btn_main_off);

		refreshSwitchImages();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Every switch tap counts as user interaction for the immersive mode manager.
		immersiveManager.handleInteraction();

		// Set preferences based on selected button
		if (v == warmupSwitch) {
			// Defaults here (true, true, false) must match those in refreshSwitchImages, or a
			// switch that was never set would show the wrong side.
			boolean currentState = prefs.getBoolean(
					"pref_speak_during_warmup", true);

			prefsEditor.putBoolean(
					"pref_speak_during_warmup",
					!currentState);
			// commit writes synchronously, so refreshSwitchImages below already reads the new
			// value.
			prefsEditor.commit();
		} else if (v == sfxSwitch) {
			boolean currentState = prefs.getBoolean(
					"pref_interface_sfx", true);

			prefsEditor.putBoolean("pref_interface_sfx",
					!currentState);
			prefsEditor.commit();
		} else if (v == silentSwitch) {
			boolean currentState = prefs.getBoolean(
					"pref_silent_mode", false);
			prefsEditor.putBoolean("pref_silent_mode",
					!currentState);
			prefsEditor.commit();
		}

		refreshSwitchImages();

	}

	private void refreshSwitchImages() {
		// The right-hand image means the preference is on and the left-hand image means it is off.
		if (prefs.getBoolean("pref_speak_during_warmup",
				true)) {
			warmupSwitch.setImageResource(R.drawable.gr4_swtich_h_right);
		} else {
			warmupSwitch.setImageResource(R.drawable.gr4_swtich_h_left);
		}

		if (prefs.getBoolean("pref_interface_sfx", true)) {
			sfxSwitch.setImageResource(R.drawable.gr4_swtich_h_right);
		} else {
			sfxSwitch.setImageResource(R.drawable.gr4_swtich_h_left);
		}

		if (prefs.getBoolean("pref_silent_mode", false)) {
			silentSwitch.setImageResource(R.drawable.gr4_swtich_h_right);
		} else {
			silentSwitch.setImageResource(R.drawable.gr4_swtich_h_left);
		}
	}
}
