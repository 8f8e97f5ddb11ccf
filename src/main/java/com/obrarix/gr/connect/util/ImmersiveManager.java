package com.obrarix.gr.connect.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

/**
 * Plays the interface sounds, a click for every button and a blip for every visible ghost, while
 * "pref_interface_sfx" is on (default true). The sounds are platform tones.
 */
public final class ImmersiveManager {
	private static ImmersiveManager instance = null;
	private final SharedPreferences prefs;
	private final ToneGenerator tones;

	private ImmersiveManager(Activity activity) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		tones = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
	}

	public static synchronized ImmersiveManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new ImmersiveManager(activity);
		}
		return instance;
	}

	public final void onButtonClicked() {
		play(ToneGenerator.TONE_PROP_BEEP, 40);
	}

	public final void handleInteraction() {
		onButtonClicked();
	}

	public final void onBlipVisible() {
		play(ToneGenerator.TONE_PROP_BEEP2, 150);
	}

	private void play(int tone, int durationMs) {
		if (prefs.getBoolean("pref_interface_sfx", true)) {
			tones.startTone(tone, durationMs);
		}
	}
}
