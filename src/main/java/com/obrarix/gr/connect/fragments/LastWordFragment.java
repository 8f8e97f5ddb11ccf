/*
 * Banner that slides down to show the last spoken word and slides back up after ten seconds.
 * WORD_SPOKEN broadcasts, sent only by holders of the RADAR_EVENT permission, are posted to
 * WordHandler as message 0; message 1 hides the banner. The slide distance is computed lazily from
 * view heights on the first message handled after layout, and the shown word is kept across
 * instance-state saves.
 */
package com.obrarix.gr.connect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.database.GRDataEvent;

import java.lang.ref.WeakReference;

/*
 * Word banner showing the last spoken word
 */
public class LastWordFragment extends Fragment {
	private RelativeLayout frameLayout;
	private TextView wordView;
	private ImageView backgroundImage;
	/**
	 * Slide-down animations start only while resumed; the word text is still updated when not
	 * resumed.
	 */
	private boolean resumed = false;
	private TranslateAnimation slideUpAnimation;
	private TranslateAnimation slideDownAnimation;
	/**
	 * Zero means the offset has not been measured yet; WordHandler fills it in once the frame has
	 * a height.
	 */
	private float animationOffset = 0;
	/**
	 * Resting position when hidden, just above the parent's top, as a fraction of the parent's
	 * height.
	 */
	private float startFraction = -0.02f;
	private String lastWord;
	private Handler handler = new WordHandler(this);
	private BroadcastReceiver wordReceiver;

	public LastWordFragment() {
		wordReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.obrarix.gr.grlib.WORD_SPOKEN")) {
					GRDataEvent event = (GRDataEvent) intent.getExtras().get(
							"grDataEvent");

					// Only the event's content string is passed to the handler, which shows it on
					// the UI thread.
					Message.obtain(handler, 0, event.getContent())
							.sendToTarget();
				}
			}
		};
	}
	
	/**
	 * Init animations with current offset
	 */
	private void initAnimations() {
		// Both animations are rebuilt from animationOffset, so this must run again once the offset
		// is measured. Offsets are fractions of the parent's height.
		slideDownAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, startFraction,
				Animation.RELATIVE_TO_PARENT, animationOffset);
  	  	slideDownAnimation.setDuration(1000);
  	  	// fillAfter keeps the banner at its end position instead of snapping back when the
  	  	// animation ends.
  	  	slideDownAnimation.setFillAfter(true);
  	  	
		slideUpAnimation = new TranslateAnimation(
        		Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
        		Animation.RELATIVE_TO_PARENT, animationOffset, 
        		Animation.RELATIVE_TO_PARENT, startFraction);
       
		slideUpAnimation.setDuration(1000);

		slideUpAnimation.setFillAfter(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered when the view is created and unregistered in onDestroyView, so words are
		// received even while the fragment is paused.
		getActivity().registerReceiver(wordReceiver,
				new IntentFilter("com.obrarix.gr.grlib.WORD_SPOKEN"),
				"com.obrarix.gr.grlib.permission.RADAR_EVENT", null);
		initAnimations();
		return inflater.inflate(R.layout.fragment_last_word, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(wordReceiver);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the word saved in onSaveInstanceState; onStart puts it back into the text
			// view.
			lastWord = savedInstanceState.getString("lastWord");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whatever the banner currently shows, so a restored fragment displays the same
		// word.
		outState.putString("lastWord", wordView.getText()
				.toString());
	}

	@Override
	public void onStart() {
		super.onStart();
		frameLayout = (RelativeLayout) getView().findViewById(R.id.LastWordFrame);
		backgroundImage = (ImageView) getView().findViewById(R.id.LastWordBG);
		wordView = (TextView) getView().findViewById(R.id.LastWordWord);
		// Runs after onActivityCreated, so a restored word appears at once.
		wordView.setText(lastWord);
		
		// Message 1 plays the slide-up, so the banner starts hidden; handling it also gives
		// WordHandler its first chance to measure the offset.
		Message msg = Message.obtain(handler, 1);
		handler.sendMessageDelayed(msg, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets WordHandler decide whether to animate a new word.
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}	

	/*
	 * Show last word
	 */
	public final void showLastWord() {
		// Reuses message 0 so the stored word is shown and hidden again like a new one.
		Message.obtain(handler, 0, lastWord).sendToTarget();
	}

	// Message handler to ensure refresh occurs on UI thread
	static final class WordHandler extends Handler {
		/**
		 * A weak reference so pending delayed hide messages do not keep a destroyed fragment
		 * alive.
		 */
		private WeakReference<LastWordFragment> fragmentRef;

		WordHandler(LastWordFragment f) {
			fragmentRef = new WeakReference<LastWordFragment>(f);
		}

		@Override
		public final void handleMessage(Message msg) {
			LastWordFragment f = fragmentRef.get();
			if (f != null) {
				// Example: a 200 px background in a 400 px frame gives 200 × 0.4 / 400 = 0.2, so
				// the banner slides from -0.02 to 0.2 of the parent's height.
				if (f.animationOffset == 0) { // need to calculate offset
					if (f.frameLayout.getHeight() > 0) {
						f.animationOffset = (f.backgroundImage.getHeight() * 0.4f) / f.frameLayout.getHeight();
						f.initAnimations();
					}
				}
				
				switch (msg.what) {
				case 0:
					// Cancels any pending hide so a word arriving inside the ten seconds gets its
					// own full display time.
					f.handler.removeMessages(1); // cancel hide

					f.lastWord = (String) msg.obj;
					f.wordView.setText(f.lastWord);
					
					// When paused the text is updated but no animation runs and no hide is
					// scheduled.
					if (f.resumed) {
						f.frameLayout.startAnimation(f.slideDownAnimation);
						
						// Post message to close across delay
		         	  	Message msgHide = Message.obtain(f.handler, 1);
		         	  	// Hides the banner 10000 ms after the last word.
		         	  	f.handler.sendMessageDelayed(msgHide, 10000);
					}
					break;
				// Slides back from the offset to startFraction; also used once from onStart to set
				// the hidden starting state.
				case 1: // close frame
					f.frameLayout.startAnimation(f.slideUpAnimation);
					break;
				}
			}
		}
	}
}
