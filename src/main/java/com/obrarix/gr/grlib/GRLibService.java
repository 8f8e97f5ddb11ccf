/*
 * Hosts the radar heartbeat on a background HandlerThread. onCreate starts the thread and attaches
 * a RadarTickHandler to its looper. Each start command then posts a message with arg1 = 1 after
 * 100 ms, and onDestroy clears pending messages and shuts the thread down. The handler exists
 * before onStartCommand runs because Android calls onCreate first.
 */
package com.obrarix.gr.grlib;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class GRLibService extends Service {
	
	private RadarTickHandler heartbeatHandler;	    	
    private Looper looper;
    
    @Override
    public void onCreate(){
    	HandlerThread thread = new HandlerThread("GRHeartbeat",
    	        Process.THREAD_PRIORITY_BACKGROUND);  
    	thread.start();
    	this.looper = thread.getLooper();
    	this.heartbeatHandler = new RadarTickHandler(this.looper);
    	
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Queue a message for the heartbeat handler
    	Message preStartMsg = heartbeatHandler.obtainMessage();
        preStartMsg.arg1 = 1;
        heartbeatHandler.sendMessageDelayed(preStartMsg, 100);            	
    	// The system does not recreate this service after killing it unless it is started again.
    	return START_NOT_STICKY;
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		try{
			// Pauses 500 ms before teardown; an interrupt simply ends the wait.
			Thread.sleep(500);
		}catch(InterruptedException ex){
			//Just terminating.
		}
		
		// A null token removes every pending callback and message; quit then ends the loop, and
		// interrupt wakes the thread if it is blocked.
		heartbeatHandler.removeCallbacksAndMessages(null);
		this.looper.quit();
		this.looper.getThread().interrupt();
	}
	
}
