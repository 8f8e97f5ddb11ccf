/*
 * Runs radar commands on the IntentService worker thread, chosen by the integer "action" extra: 0
 * resets, 1 starts, 2 speaks a word, 3 broadcasts a display update, 4 simulates motion.
 */
package com.obrarix.gr.grlib;

import android.app.IntentService;
import android.content.Intent;

public class GRLibActionService extends IntentService {

	public GRLibActionService() {
		super("GRLibActionService");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		RadarManager radar = RadarManager.getInstance();
		
		// A missing extra yields -1, which matches no case; actions 2 to 4 are dropped while the
		// radar service is not running.
		int action = intent.getIntExtra("action",-1);
		
		// Actions 0 and 1 are handled even while the radar is not running
		if (radar.isServiceRunning() || action == 0 || action == 1){
			switch(action){
				case 0:
					radar.resetRadar();
					break;
				case 1:
					radar.startRadar();
					break;
				case 2:
					radar.speakWord();
					break;
				case 3:
					radar.broadcastDisplayUpdate(); 
					break;
				case 4:
					radar.simulateMotion();
					break;							
			}			
		}
		
	}

}
