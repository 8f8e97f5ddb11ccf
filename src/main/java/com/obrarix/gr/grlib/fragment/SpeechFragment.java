package com.obrarix.gr.grlib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.obrarix.gr.grlib.database.GRDataEvent;

import java.util.Locale;

/**
 * A fragment to handle speech synthesis of received words.
 *
 */
public final class SpeechFragment extends Fragment implements OnInitListener {

	private TextToSpeech tts;

	/*
	 * On attaching our fragment, create a speech output in the current context.
	 * We implement OnInitListener to access the success or failure of the
	 * initialization.
	 */
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		tts = new TextToSpeech(activity, this);
	}

	/*
	 * When we're done, be sure to clean up.
	 */
	@Override
	public final void onDetach() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDetach();
	}

	/*
	 * When the fragment resumes, register broadcast receiver for speech event
	 * action.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		getActivity().registerReceiver(speechReceiver,
				new IntentFilter("com.obrarix.gr.grlib.WORD_SPOKEN"),
				"com.obrarix.gr.grlib.permission.RADAR_EVENT", null);
	}

	/*
	 * When fragment pauses, unregister broadcast receiver.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(speechReceiver);
	}

	/*
	 * Here we receive the status of the Text-to-speech initialization. On
	 * success, we set language. On failure, we log an error.
	 */
	@Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {

				Log.e("SpeechFragment", "This Language is not supported");
			}
		} else {
			Log.e("SpeechFragment", "Initilization Failed!");
		}
	}

	/*
	 * Receive speech events and, when appropriate, tell our TextToSpeech to
	 * speak the message.
	 */
	private BroadcastReceiver speechReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context baseContext, Intent intent) {
			/*
			 * Get the action and see if a word was spoken.
			 */
			if (intent.getAction().equals("com.obrarix.gr.grlib.WORD_SPOKEN")) {
				/*
				 * See if user has not set speech to silent mode. If not, speak
				 * the spoken word. Otherwise, do nothing.
				 */
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(baseContext
								.getApplicationContext());
				if (!sp.getBoolean("pref_silent_mode", false)) {

					GRDataEvent event = (GRDataEvent)intent.getExtras().get("grDataEvent");
					
					SpeechFragment.this.tts.speak(event.getContent(),
							TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}
	};

}
