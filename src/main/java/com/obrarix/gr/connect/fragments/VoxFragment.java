/*
 * Drives a live radar readout: absolute X, Y and Z positions, a scrolling line that gains one
 * letter per update, a seven-step level bar and a pulsing radar icon. A receiver registered in
 * onResume turns broadcasts into handler messages: 0 for a display update, 4 for a quick movement,
 * 1 for started, 2 for stopped and 3 for a new pulse duration. A weakly held handler applies them
 * to the views found in onStart. Quick movements raise the level and display updates lower it,
 * each by at most one step per interval measured from the shared lastStepTime. The level stays
 * within 0..6, which indexes levelBars.
 */
package com.obrarix.gr.connect.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.views.HistoryGraph;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.SensitivitySettings;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public class VoxFragment extends Fragment  {
	private RadarManager device;
	private HistoryGraph historyGraph;
	private NumberFormat numberFormat;
	private TextView xRawText;
	private TextView yRawText;
	private TextView zRawText;
	
	private TextView messageText;
	private String xRaw;
	private String yRaw;
	private String zRaw;
	private String message;
	/**
	 * Characters picked by velocity; the lowest index stands for no movement and the last for the
	 * maximum.
	 */
	private String letters;
	private Handler handler = new VoxHandler(this);
	private ImageView smallRadar;
	private Animation pulseAnimation;
	private ImageView levelIcon;
	private Typeface typeface;
	
	
	
	/**
	 * Shared by rises and drops, so a rise also postpones the next drop by a full interval.
	 */
	private long lastStepTime;
	private int level;
	private int levelBars[];
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals( "com.obrarix.gr.grlib.DISPLAY_UPDATE")) {
				Message.obtain(handler,0).sendToTarget();
			} else if (action.equals( "com.obrarix.gr.grlib.QUCK_MOVEMENT" )) {
				Message.obtain(handler,4).sendToTarget();
			} else if (action.equals( "com.obrarix.gr.grlib.RADAR_STARTED" )) {
				Message.obtain(handler,1).sendToTarget();
			} else if (action.equals( "com.obrarix.gr.grlib.RADAR_STOPPED" )) {
				Message.obtain(handler,2).sendToTarget();
			} else if (action.equals( "com.obrarix.gr.grlib.SENSITIVITY_CHANGED" )) {
				updatePulseDuration();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		pulseAnimation = new AlphaAnimation(1, 0);
		pulseAnimation.setInterpolator(new AccelerateInterpolator());
		// -1 repeats until cancelled. The duration is not set here; it arrives as message 3 after
		// updatePulseDuration runs in onStart.
		pulseAnimation.setRepeatCount(-1);
		
		lastStepTime = System.currentTimeMillis();
		level = 0;
		levelBars = new int[]{R.drawable.gr4_level_1_bar, 
				R.drawable.gr4_level_2_bar,
				R.drawable.gr4_level_3_bar,
				R.drawable.gr4_level_4_bar,
				R.drawable.gr4_level_5_bar,
				R.drawable.gr4_level_6_bar,
				R.drawable.gr4_level_7_bar};
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vox, container, false);
	}
	

	@Override
	public void onStart() { 
		device = RadarManager.getInstance();
			
		Activity activity = getActivity();	
		
		
		historyGraph = (HistoryGraph)activity.findViewById(R.id.VoxHistoryGraph);
		xRawText = (TextView)activity.findViewById(R.id.VoxXraw);
		yRawText = (TextView)activity.findViewById(R.id.VoxYraw);
		zRawText = (TextView)activity.findViewById(R.id.VoxZraw);
		
		messageText = (TextView)activity.findViewById(R.id.VoxTextualMessage);
		
		typeface = Typeface.createFromAsset(activity.getAssets(), "digital7.ttf");

		xRawText.setTypeface(typeface);
		yRawText.setTypeface(typeface);
		zRawText.setTypeface(typeface);
		messageText.setTypeface(typeface);
		
		// The line keeps this initial length, because each update drops the first character and
		// appends one.
		message = getResources().getString( R.string.initial_textual );
		letters = getResources().getString( R.string.letterbasket );
		// Prints whole numbers without grouping, so 12345 shows as "12345" and not with a
		// separator.
		numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setGroupingUsed(false);
		
		smallRadar = (ImageView)activity.findViewById(R.id.VoxSmallRadar);
		
		levelIcon = (ImageView)activity.findViewById(R.id.VoxLevel);
		updatePulseDuration();
		super.onStart();
	}

	@Override
	public void onResume() {
		Activity activity = getActivity();	
		
		// Pulses at once only if the service is already running; otherwise it waits for the
		// RADAR_STARTED message.
		if( RadarManager.getInstance().isServiceRunning() ) {
			smallRadar.startAnimation(pulseAnimation);
		}
		
		// Each action is registered on the same receiver, and the single unregisterReceiver in
		// onPause removes all of its registrations.
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.DISPLAY_UPDATE"));
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.QUCK_MOVEMENT"));
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.RADAR_STARTED"));
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.RADAR_STOPPED"));
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.SENSITIVITY_CHANGED" ));
		
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.QUCK_MOVEMENT"));
		super.onResume();
	}


	@Override
	public void onPause() { 
		Activity activity = getActivity();	
		activity.unregisterReceiver(receiver);
		// Cancel and reset together, so the next start begins again from full opacity.
		pulseAnimation.cancel();
		pulseAnimation.reset();
		super.onPause();
	}

	/**
	 * Picks the pulse period from the setting at index 0: below 3.3 gives 1000 ms, above 6.6 gives
	 * 25000 ms, and anything between, including the fallback of 5 when settings are null, gives
	 * 10000 ms. The value is posted to the handler rather than set here. getActivity must be
	 * non-null, so the fragment must be attached.
	 */
	public final void updatePulseDuration() {
		Application application = getActivity().getApplication();
		SensitivitySettings settings = SensitivitySettings.getInstance(application);
		
		float sensitivity = 5f;
		if( settings != null ) {
			sensitivity = settings.getRawValue(0);
		} 
		long duration = 10000;
		if( sensitivity < 3.3) {
			duration = 1000;
		} else if( sensitivity > 6.6) {
			duration = 25000;
		}
		try { 
			Message.obtain(handler, 3, Long.valueOf(duration)).sendToTarget();
		} catch( Exception e ) {
		}
	}
	
	static final class VoxHandler extends Handler {
		private WeakReference<VoxFragment> fragmentRef;
				
        VoxHandler(VoxFragment fragment) {
                fragmentRef = new WeakReference<VoxFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {                      
            VoxFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch( msg.what ) {
                
                case 0:
                	// Any exception during this update, from the device fields or the views, is
                	// swallowed and the remaining steps are skipped for this update only.
                	try {
                		fragment.historyGraph.sample();
                		fragment.xRaw = fragment.numberFormat.format( Math.abs(fragment.device.radar.posX));
                		fragment.yRaw = fragment.numberFormat.format( Math.abs(fragment.device.radar.posY));
                		fragment.zRaw = fragment.numberFormat.format( Math.abs(fragment.device.radar.posZ));
                		
                		// Takes the largest normalized velocity of the three axes, scaled to the
                		// letter string. For example, a ratio of 0.5 with 27 letters gives index
                		// 13.
                		int index = (int) (Math.max( Math.abs(fragment.device.radar.velocityX / fragment.device.radar.maxVelocityX), 
		                		Math.max( Math.abs(fragment.device.radar.velocityY / fragment.device.radar.maxVelocityY), 
		                				Math.abs(fragment.device.radar.velocityZ / fragment.device.radar.maxVelocityZ ) ) ) * (fragment.letters.length()-1) );
                		
                		String letter = "-";
                		// A ratio above 1 makes substring throw, so the whole update is skipped by
                		// the catch.
                		if( index >= 0 ) {
                			letter = fragment.letters.substring(index, index+1);
                		}
 
                		// Works like a sliding window: "abcd" with new letter "e" becomes "bcde".
                		fragment.message = fragment.message.substring(1) + letter;
                		
                		fragment.xRawText.setText( fragment.xRaw );
                		fragment.yRawText.setText( fragment.yRaw );
                		fragment.zRawText.setText( fragment.zRaw );
                		
                		fragment.messageText.setText( fragment.message );
                		
                		// The level bar drops one step at most every ~1.618 seconds
                		long now = System.currentTimeMillis();
                		if( now - fragment.lastStepTime > 1618.03399 ) {
                			fragment.lastStepTime = now;
                			fragment.level--;
                		}
                		
                		// Keeps the level at 0 or above, so levelBars is never read with a
                		// negative index.
                		if( fragment.level < 0 ) {
                			fragment.level = 0;
                		}
                		
                		fragment.levelIcon.setImageResource( fragment.levelBars[fragment.level]  );
                		
                	} catch( Exception me ) {}
                	
                	break;
                	
                	
                case 1:
                	fragment.smallRadar.startAnimation(fragment.pulseAnimation);
                	break;
                	
                case 2:
                	fragment.pulseAnimation.cancel();
                	fragment.pulseAnimation.reset();
                	break;
                case 3:	
                	fragment.pulseAnimation.setDuration( (Long)msg.obj );
                	break;
                	
                case 4:
                	// The cap of 6 keeps the level within the seven drawables.
                	if( fragment.level < 6 ) {
	                	long now = System.currentTimeMillis();
                        // Uses the same interval as the drop, so rapid quick movements raise the
                        // level by only one step per interval.
                        if( now - fragment.lastStepTime > 1618.03399 ){
                                fragment.lastStepTime = now;
                                fragment.level++;
                        }
                	}
                	break;
                }
                
                
                
            }
        }
	}
}
