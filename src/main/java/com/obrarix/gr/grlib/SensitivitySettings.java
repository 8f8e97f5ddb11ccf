/*
 * Stores five sensitivity values and an overall percentage in the "GhostRadarSensitivity"
 * preferences and hands out scaled forms of them through a process-wide singleton. Values are
 * addressed by index 0 to 4 into parallel arrays of keys, defaults, scales, offsets and labels.
 * getScaledValue returns raw * scale + offset, and each committed change broadcasts
 * SENSITIVITY_CHANGED, so a running radar restarts. The first getInstance call must pass an
 * Application; later calls may pass null.
 */
package com.obrarix.gr.grlib;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

public final class SensitivitySettings
{
    private static SensitivitySettings instance  = null;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;
    /**
     * All five arrays are indexed together, so their order must stay in step.
     */
    private final String[]        keys           = { "ScanKey", "DupKey", "RefreshKey", "TimeoutKey", "ObjectsKey" };
    private final double[]        defaultValues  = {5.0, 5.0, 5.0, 5.0, 5.0};
    private final double[]        scales         = {5.0, 0.01, 0.2, 1.0, 4.0};
    private final double[]        offsets        = {1.0, 0.01, 0.1, 1.0, 1.0};
    private final String[]        labels; 
    private final Application     application;
    
    private SensitivitySettings(Application application)
    {
        this.application = application;
        this.labels = new String[] {
                this.application.getResources().getString(R.string.scan_frequency),
                this.application.getResources().getString(R.string.duplicate_detection_threshold),
                this.application.getResources().getString(R.string.display_impedance),
                this.application.getResources().getString(R.string.signal_timeout),
                this.application.getResources().getString(R.string.signal_capacitance),
        };
        this.preferences = this.application.getSharedPreferences("GhostRadarSensitivity", 0);
        this.editor = this.preferences.edit();
    }
    
    private SensitivitySettings()
    {
        this.labels = new String[] {          };
        this.application = null;
        this.preferences = null;
        this.editor = null;
    }
    
    // cloning not allowed
    @Override
    public final Object clone()
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance; once it exists, the
     * argument is ignored.
     */
    public static synchronized SensitivitySettings getInstance(Application application)
    {
        if (instance == null) {
            if (application == null) {
                throw new IllegalStateException("Context is null");
            } else {
                instance = new SensitivitySettings(application);
            }
        }
        return instance;
    }
    
    private void broadcastChange()
    {
        Intent intent = new Intent("com.obrarix.gr.grlib.SENSITIVITY_CHANGED");
        this.application.sendBroadcast(intent);
    }
    
    /**
     * With the default raw value 5, index 0 gives 26, index 1 gives 0.06, index 2 gives 1.1, index
     * 3 gives 6 and index 4 gives 21. An index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final float getScaledValue(int index)
    {
        float s = (float) this.scales[index];
        float o = (float) this.offsets[index];
        return preferences.getFloat(this.keys[index], (float) this.defaultValues[index]) * s + o;
    }
    
    public final float getRawValue(int index)
    {
        return preferences.getFloat(this.keys[index], (float) this.defaultValues[index]);
    }
    
    public final void setValue(int index, float value)
    {
        editor.putFloat(this.keys[index], value);
        // commit writes synchronously before the broadcast, so receivers read the new value.
        editor.commit();
        broadcastChange();
    }
    
    public final float getSensitivityPercentage()
    {
        // The key must match the one written by the setters below; the default is 0.5 when unset.
        return preferences.getFloat("sensitivityPrecentage", 0.5f);
    }
    
    public final void setSensitivityPercentage(float newPercentage)
    {
        editor.putFloat("sensitivityPrecentage", newPercentage);
        // Maps percentage p to raw values: p = 0 gives 10, 10, 10, 1, 10 and p = 1 gives 1, 1, 1,
        // 10, 1. A higher p lowers every value except index 3.
        editor.putFloat(this.keys[0], 10f - 9f * newPercentage);
        editor.putFloat(this.keys[1], 10f - 9f * newPercentage);
        editor.putFloat(this.keys[2], 10f - 9f * newPercentage);
        editor.putFloat(this.keys[3], 1f + 9f * newPercentage);
        editor.putFloat(this.keys[4], 10f - 9f * newPercentage);
        editor.commit();
        broadcastChange();
    }

    public final void setCustomSensitivity()
    {
        // staged on the editor only, not committed here
        editor.putFloat("sensitivityPrecentage", 2.0f);
    }
    
     public final String[] getLabels()
     {
         // Returns the array built at construction, in key order; every caller gets the same
         // array.
         return this.labels;
     }
}
