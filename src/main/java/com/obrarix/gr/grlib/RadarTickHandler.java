/*
 * Drives the radar from a looper thread with a self-rescheduling 100 ms message. A message with
 * arg1 1 resets the counters and schedules the first tick. Each tick (arg1 0) counts up, then
 * takes exactly one action: advance the calibration state, request action 2, refresh the ghosts
 * with action 3, or otherwise request action 4 from GRLibActionService. Ticks reschedule only
 * while the looper thread is alive and the radar service is running, so stopping the service ends
 * the loop.
 */
package com.obrarix.gr.grlib;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Random;

public final class RadarTickHandler extends Handler
{
    private RadarManager radar;
    private Application  application;
    private int          pollCounter = 0;
    private int          timer       = 0;
    private int          refreshCounter = 0;
    /**
     * Measured in ticks: 3000 ticks is about 300 s at 100 ms each before the first calibration
     * step.
     */
    private float        nextActionTime = 3000;
    
    public RadarTickHandler(Looper looper)
    {
        super(looper);
        this.radar = RadarManager.getInstance();
        this.application = RadarManager.getApplication();
    }
    
    @Override
    public final void handleMessage(Message message)
    {
        if (message.arg1 == 1) {
            this.timer = 0;
            this.pollCounter = 0;
            this.refreshCounter = 0;
            this.nextActionTime = 3000;
            Message msg = obtainMessage();
            msg.arg1 = 0;
            sendMessageDelayed(msg, 100);
        } else if (message.arg1 == 0) {
            this.timer += 1;
            this.pollCounter += 1;
            this.refreshCounter += 1;
            // Refresh period in ticks: the default raw value 5 gives (5 * 0.2 + 0.1) * 10 = 11
            // ticks, about 1.1 s.
            float interval = SensitivitySettings.getInstance(null).getScaledValue(2) * 10;
            Random random = new Random();
            // The branches are exclusive and checked in this order, so a due calibration step
            // skips that tick's poll or refresh. The skipped counters keep counting and fire on a
            // later tick.
            if (this.timer > this.nextActionTime) {
                this.timer = 0;
                // The next calibration step comes after up to 6000 ticks, about 10 minutes.
                this.nextActionTime = random.nextFloat() * 6000;
                // advance through the calibration stages
                switch (this.radar.getCalibrationState()) {
                case 0:
                    this.radar.setCalibrationState(1);
                    break;
                case 1:
                    this.radar.setCalibrationState(2);
                    break;
                case 2:
                    this.radar.setCalibrationState(3);
                    // Once calibrated, the next action is a restart, scheduled between 1036800 and
                    // 1296000 ticks away.
                    this.nextActionTime = (1296000 - random.nextFloat() * 259200);
                    break;
                case 3:
                    this.radar.restartRadar();
                    break;
                default:
                    break;
                }
            } else if (this.pollCounter > 130) {
                this.pollCounter = 0;
                Intent intent = new Intent(this.application, GRLibActionService.class);
                intent.putExtra("action", 2);
                this.application.startService(intent);
            } else if (this.refreshCounter > interval) {
                this.refreshCounter = 0;
                this.radar.tickGhosts();
                Intent intent = new Intent(this.application, GRLibActionService.class);
                intent.putExtra("action", 3);
                this.application.startService(intent);
            } else {
                Intent intent = new Intent(this.application, GRLibActionService.class);
                intent.putExtra("action", 4);
                this.application.startService(intent);
            }
            // Because the service is checked on every tick, stopping it ends the loop; only a new
            // arg1 1 message starts ticking again.
            if (getLooper().getThread().isAlive()) {
                if (this.radar.isServiceRunning()) {
                    Message msg = obtainMessage();
                    msg.arg1 = 0;
                    sendMessageDelayed(msg, 100);
                }
            }
        }
    }
}
