/*
 * Turns a stream of three-axis samples into coarse per-axis velocities and asks RadarManager to
 * process motion when they are non-zero. Each updateMotion call steps the public pos counters by
 * one in either direction, based on comparisons of per-axis differences. After each window of
 * samples, the velocities are recomputed from how far the counters moved and blended with another
 * axis's velocity, and the running maxima grow to the largest magnitude seen. RadarManager reads
 * the public velocity and max fields to normalise motion, so those fields are shared state.
 */
package com.obrarix.gr.grlib;

import java.text.NumberFormat;
import java.util.Locale;

public final class MotionTracker
{
    public  float velocityX;
    public  float velocityY;
    public  float velocityZ;
    public  float maxVelocityX;
    public  float maxVelocityY;
    public  float maxVelocityZ;
    private NumberFormat formatter ;
    private SensitivitySettings settings;
    private RadarManager manager;
    private long lastUpdate;
    private int sampleCount;
    /**
     * Static and shared by all instances. The recompute runs once every window + 2 = 62 calls,
     * because the check uses the value before the increment.
     */
    private static int window = 60;
    private float lastPosY;
    private float lastPosZ;
    private float lastPosX;
    public  float prevX;
    public  float prevY;
    public  float prevZ;
    public  float posY;
    public  float posZ;
    public  float posX;
    
    public MotionTracker(RadarManager manager)
    {
        this.manager = manager;
        this.settings = SensitivitySettings.getInstance(null);
        this.lastUpdate = System.currentTimeMillis();
        this.formatter = NumberFormat.getInstance(Locale.US);
        this.formatter.setMinimumFractionDigits(10);
        this.prevX = 0;
        this.prevY = 0;
        this.prevZ = 0;
        this.posY = 0;
        this.posZ = 0;
        this.posX = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.velocityZ = 0;
        this.maxVelocityX = 0;
        this.maxVelocityY = 0;
        this.maxVelocityZ = 0;
        // The starting maxima come from the sensitivity percentage, which defaults to 0.5 and so
        // gives 1 on every axis. Below 0.25 gives 3, and 0.75 or more gives 0.
        float percent = this.settings.getSensitivityPercentage();
        if (percent < 0.25) {
            this.maxVelocityX = 3;
            this.maxVelocityY = 3;
            this.maxVelocityZ = 3;
        } else if (percent < 0.75) {
            this.maxVelocityX = 1;
            this.maxVelocityY = 1;
            this.maxVelocityZ = 1;
        } else {
            this.maxVelocityX = 0;
            this.maxVelocityY = 0;
            this.maxVelocityZ = 0;
        }
        this.sampleCount = 0;
        this.lastPosX = 0;
        this.lastPosY = 0;
        this.lastPosZ = 0;
    }
    
    public final void updateMotion(float x, float y, float z)
    {
        float dX = 0;
        float dY = 0;
        float dZ = 0;
        // The formatter keeps at least 10 fraction digits in US format, which parseFloat reads. The
        // substring keeps the text from the fifth character on.
        String tempValX = formatter.format(x); 
        String tempValY = formatter.format(y); 
        String tempValZ = formatter.format(z); 
        try {
            float positiveX = Float.parseFloat(tempValX.substring(4));
            float positiveY = Float.parseFloat(tempValY.substring(4));
            float positiveZ = Float.parseFloat(tempValZ.substring(4));
            dX = prevX - positiveX;
            dY = prevY - positiveY;
            dZ = prevZ - positiveZ;
        } catch (OutOfMemoryError e) {           
            dX = -prevZ;
            dY = -prevX;
            dZ = -prevY;
        }
        // Stores the negated difference, which equals positiveX - prevX, as the reference value
        // for the next sample.
        prevX = -dX;
        prevY = -dY;
        prevZ = -dZ;
        // Each counter moves by exactly one per sample, so over a 62-sample window a counter
        // changes by at most 62.
        if (dX < dY) {
            posX -= 1;
        } else {
            posX += 1;
        }
        if (dY < dZ) {
            posY -= 1;
        } else {
            posY += 1;
        }
        if (dZ < dX) {
            posZ -= 1;
        } else {
            posZ += 1;
        }
        if (sampleCount++ > window) {
            // Order matters: velocityY uses the velocityX just computed and velocityZ uses the new
            // velocityY, while velocityX uses velocityZ from the previous window. The position
            // term is at most 8.54 * 62 / 60, about 8.82, in magnitude.
            velocityX = (float) (8.539734222673566 * (lastPosY - posY) / window + velocityZ / 7.3890560989306495);
            velocityY = (float) (8.539734222673566 * (lastPosZ - posZ) / window + velocityX / 7.3890560989306495);
            velocityZ = (float) (8.539734222673566 * (lastPosX - posX) / window + velocityY / 7.3890560989306495);
            lastPosY = posY;
            lastPosZ = posZ;
            lastPosX = posX;
            sampleCount = 0;
            // The maxima only grow, so once a window has been computed with a non-zero maximum,
            // the normalised values in RadarManager stay within [-1, 1].
            this.maxVelocityX = Math.max(Math.abs(this.maxVelocityX), Math.abs(velocityX));
            this.maxVelocityY = Math.max(Math.abs(this.maxVelocityY), Math.abs(velocityY));
            this.maxVelocityZ = Math.max(Math.abs(this.maxVelocityZ), Math.abs(velocityZ));
        }
        // Velocities change only at window ends, so between windows this check sees the same
        // values. With the default setting, getScaledValue(1) is 0.06, so processMotion runs at
        // most about every 60 ms.
        if (Math.abs(velocityX) + Math.abs(velocityY) + Math.abs(velocityZ) > 0.01) {
            float delay = this.settings.getScaledValue(1);
            if (System.currentTimeMillis() - lastUpdate < delay * 1000) {
                return;
            }
            this.manager.processMotion();
            lastUpdate = System.currentTimeMillis();
        }
    }
}
