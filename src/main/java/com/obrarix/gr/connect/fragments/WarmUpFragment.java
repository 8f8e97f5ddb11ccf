/*
 * Shows calibration progress as three lamps. onResume looks up the lamp views, registers for
 * CALIBRATION_CHANGED broadcasts and immediately posts the current state from RadarManager, so the
 * lamps are right before the first broadcast. Each broadcast posts the new state from its
 * "calibrationState" extra as arg1 of message 0. The weakly held handler lights yellow for state
 * 1, adds orange for 2 and red for 3, and turns all lamps off for anything else. The receiver is
 * unregistered in onPause.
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
import android.widget.ImageView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.RadarManager;

import java.lang.ref.WeakReference;

public class WarmUpFragment extends Fragment {
	private ImageView redLight;
	private ImageView orangeLight;
	private ImageView yellowLight;
	private Handler handler = new WarmUpHandler(this);
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals( "com.obrarix.gr.grlib.CALIBRATION_CHANGED")) {
				// If the extra is missing, it reads as 0, which the handler shows as all lamps
				// off.
				int calibrationState = intent.getIntExtra("calibrationState", 0);
				// arg2 is filled with -1 and is not read by the handler.
				Message.obtain(handler,0, calibrationState,-1).sendToTarget();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_warmup, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();	
		// Looked up on every resume and before the first post, because the handler dereferences
		// these fields.
		redLight = (ImageView)activity.findViewById(R.id.WarmupRed);
		orangeLight = (ImageView)activity.findViewById(R.id.WarmupOrange);
		yellowLight = (ImageView)activity.findViewById(R.id.WarmupYellow);
		
		activity.registerReceiver(receiver, new IntentFilter( "com.obrarix.gr.grlib.CALIBRATION_CHANGED"));
		
		int calibrationState = RadarManager.getInstance().getCalibrationState();
		// Posted rather than applied directly, so the initial state takes the same path through
		// the handler as broadcast updates.
		Message.obtain(handler,0, calibrationState,-1).sendToTarget();
	}


	@Override
	public void onPause() {		
		super.onPause();
		Activity activity = getActivity();		
		activity.unregisterReceiver(receiver);
		
	}
	
	static final class WarmUpHandler extends Handler {
		private WeakReference<WarmUpFragment> fragmentRef;
				
        WarmUpHandler(WarmUpFragment fragment) {
                fragmentRef = new WeakReference<WarmUpFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {                      
            // If the fragment has been collected, the state change is dropped.
            WarmUpFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch( msg.what ) {
                
                case 0:
                	// arg1 is the calibration state; each step lights one more lamp
                	switch( msg.arg1 ) {
                	case 1:
                		fragment.redLight.setImageResource(R.drawable.gr4_light_off_red);
                		fragment.orangeLight.setImageResource(R.drawable.gr4_light_off_orange);
                		fragment.yellowLight.setImageResource(R.drawable.gr4_light_on_yellow);
                		break;
                		
                	case 2:
                		fragment.redLight.setImageResource(R.drawable.gr4_light_off_red);
                		fragment.orangeLight.setImageResource(R.drawable.gr4_light_on_orange);
                		fragment.yellowLight.setImageResource(R.drawable.gr4_light_on_yellow);
                		break;
                		
                	case 3:
                		fragment.redLight.setImageResource(R.drawable.gr4_light_on_red);
                		fragment.orangeLight.setImageResource(R.drawable.gr4_light_on_orange);
                		fragment.yellowLight.setImageResource(R.drawable.gr4_light_on_yellow);
                		break;
                		
                	// Covers 0, negative values and anything above 3.
                	default:
                		fragment.redLight.setImageResource(R.drawable.gr4_light_off_red);
                		fragment.orangeLight.setImageResource(R.drawable.gr4_light_off_orange);
                		fragment.yellowLight.setImageResource(R.drawable.gr4_light_off_yellow);
                		break;
                		
                	}
                	break;
                }
                
                
                
            }
        }
	}

}
