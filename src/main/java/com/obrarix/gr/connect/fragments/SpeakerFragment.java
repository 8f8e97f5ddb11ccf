/*
 * Flashes a speaker icon each time a WORD_SPOKEN broadcast arrives, then fades it out. The
 * receiver is registered only while the fragment is resumed and posts message 0 to a handler that
 * holds the fragment weakly. The handler makes the icon visible and starts a ten-second fade.
 * onResume must run before any message is handled, because it looks up the icon.
 */
package com.obrarix.gr.connect.fragments;

import android.app.Activity;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.obrarix.gr.connect.R;

import java.lang.ref.WeakReference;

public class SpeakerFragment extends Fragment {
	private Handler handler = new SpeakerHandler(this);
	private ImageView speakerIcon;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals( "com.obrarix.gr.grlib.WORD_SPOKEN")) {
				Message.obtain(handler,0).sendToTarget();
			}
		}
	};
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_speaker, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();	
		speakerIcon = (ImageView)activity.findViewById(R.id.SpeakerOnImageView);
		// Hidden on each resume, so the icon shows only after a word is spoken during this visit.
		speakerIcon.setVisibility(View.INVISIBLE);
		
		// Passing the permission means only broadcasts from senders holding it are delivered.
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.WORD_SPOKEN" ), "com.obrarix.gr.grlib.permission.RADAR_EVENT", null);
	}


	@Override
	public void onPause() { 
		super.onPause();
		Activity activity = getActivity();		
		activity.unregisterReceiver(receiver);
		
	}
	
	static final class SpeakerHandler extends Handler {
		private WeakReference<SpeakerFragment> fragmentRef;
				
        SpeakerHandler(SpeakerFragment fragment) {
                fragmentRef = new WeakReference<SpeakerFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {                      
            // If the fragment has already been collected, the message is dropped without touching
            // any view.
            SpeakerFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch( msg.what ) {
                
                case 0:
                	fragment.speakerIcon.setVisibility(View.VISIBLE);
                	
            		// Fades from opaque to transparent over 10000 ms, speeding up toward the end,
            		// and fill-after keeps it transparent even though its visibility stays
            		// VISIBLE.
            		AlphaAnimation anim = new AlphaAnimation(1, 0);
            		anim.setInterpolator(new AccelerateInterpolator());
            		anim.setDuration(10000);
            		anim.setRepeatCount(0);
            		anim.setFillEnabled(true);
            		anim.setFillAfter(true);
            		
            		fragment.speakerIcon.startAnimation(anim);
                	break;
                }
                
                
                
            }
        }
	}
}
