/*
 * Plays the audio an event refers to and keeps a seek bar in step with it. A tap on the play
 * button builds a MediaPlayer from the event's content and prepares it asynchronously; onPrepared
 * starts playback and kicks off a handler loop that moves the bar every 100 ms while audio plays.
 * Dragging the bar seeks the player. The player field doubles as the playback state: it is
 * non-null only from a tap until completion, error, a failed setup or onPause, each of which
 * releases it and nulls it.
 */
package com.obrarix.gr.connect.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.interfaces.EventDisplay;
import com.obrarix.gr.grlib.database.GRDataEvent;

import java.lang.ref.WeakReference;

public final class AudioFragment extends Fragment
	implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener,
		View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,
		EventDisplay {

	/**
	 * Supplied by the host through setEvent or restored from the saved state; its content string
	 * is used directly as the MediaPlayer data source.
	 */
	private GRDataEvent event;
	/**
	 * Stays null while idle, so onClick creates a new player only when none exists and repeated
	 * taps during playback do nothing.
	 */
	private MediaPlayer player;
	private SeekBar progressBar;
	private Handler h = new PlaybackHandler(this);
	
	/**
	 * Holds the fragment weakly so delayed progress messages still queued do not keep a dead
	 * fragment reachable; if it has been collected, the message is dropped.
	 */
	static final class PlaybackHandler extends Handler {
		
		private WeakReference<AudioFragment> owner;

		PlaybackHandler(final AudioFragment fragment){
			this.owner = new WeakReference<AudioFragment>(fragment);
		}
		
		@Override
		public final void handleMessage(final Message msg) {
			final AudioFragment fragment = this.owner.get();
			if (fragment == null) return;
			
			switch (msg.what) {
			case 0:
				if (fragment.player != null && fragment.player.isPlaying()) {
					final int currentPosition = fragment.player.getCurrentPosition();
					final int duration = fragment.player.getDuration();
					final int maxProgress = fragment.progressBar.getMax();
					
					// Scales the playback position in ms to the bar's range, e.g. position 30000,
					// duration 120000, max 100 gives 3000000 / 120000 = 25; a zero or unknown
					// duration yields 0 so there is no division by zero.
					final int progress = (duration > 0) ? Math.round((currentPosition * maxProgress) / duration) : 0;
					fragment.progressBar.setProgress(progress);
					
					// schedule the next progress update
					final Message update = Message.obtain(fragment.h, 0);
					fragment.h.sendMessageDelayed(update, 100);
				} else {
					// Once the player is released or stops playing, the loop is not rescheduled
					// and the bar snaps back to the start.
					fragment.progressBar.setProgress(0);
				}
				break;
			}
		}
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_audio, container, false /* attachToRoot */);
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			this.event = savedInstanceState.getParcelable("grevent");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public final void onSaveInstanceState (final Bundle outState) {
		outState.putParcelable("grevent", this.event);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onResume() {
		// Views are wired only when an event is present; without one, the button has no listener
		// and playback cannot start.
		if (this.event != null) {
			progressBar = (SeekBar)getActivity().findViewById(R.id.EventAudioProgress);
			progressBar.setProgress(0);
			progressBar.setOnSeekBarChangeListener(this);
			final Button btn = (Button)getActivity().findViewById(R.id.EventAudioBtnPlay);
			btn.setOnClickListener(this);
		}
		super.onResume();
	}
	
	@Override
	public final void onPause() {
		// Pausing the fragment ends playback outright rather than suspending it; the next handler
		// tick then resets the bar.
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		super.onPause();
	}
	
    @Override
    public final void setEvent(final GRDataEvent event) {
    	this.event = event;
    }
    
    @Override
    public final void onClick(final View v) {
    	if (v.getId() == R.id.EventAudioBtnPlay && this.player == null) {
			try {
				this.player = new MediaPlayer();
				this.player.setOnPreparedListener(this);
				this.player.setOnCompletionListener(this);
				this.player.setOnErrorListener(this);

				this.player.setDataSource(this.event.getContent());
				this.player.prepareAsync();
			} catch (final Exception e) {
				if (this.player != null) {
					this.player.release();
					this.player = null;
				}
			}
		}
    }
    
	@Override
	public final void onPrepared(final MediaPlayer mp) {
		// The message is only queued here, so it is handled after this callback returns and
		// start() has run, when isPlaying already reports true.
		final Message msg = Message.obtain(this.h, 0);
		h.sendMessage(msg);
		
		this.player.start();
	}
	
	@Override
	public final void onCompletion(final MediaPlayer mp) {
		this.player.release();
		this.player = null;
	}
	
	@Override
	public final boolean onError(final MediaPlayer mp, int what, int extra) {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Only user drags seek; the handler's own setProgress calls arrive with fromUser false.
		// Example: progress 50 of max 100 with duration 120000 seeks to 6000000 / 100 = 60000 ms.
		if (fromUser) {
			if (this.player != null && this.player.isPlaying()) {
				final int duration = this.player.getDuration();
				final int maxProgress = this.progressBar.getMax();
				
				final int seekTo = Math.round((progress * duration) / maxProgress);
				this.player.seekTo(seekTo);	
			} else {
				// With nothing playing, a drag is undone and the bar returns to zero.
				this.progressBar.setProgress(0);
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
