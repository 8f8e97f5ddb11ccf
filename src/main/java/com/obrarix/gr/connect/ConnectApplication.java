/*
 * Sets up the radar library when the process starts, points the data provider at its content
 * authority, and stops the radar when the application is terminated.
 */
package com.obrarix.gr.connect;

import android.app.Application;

import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataProvider;

public class ConnectApplication extends Application {
    @Override public void onCreate(){
        RadarManager.initialize(this, true);
        GRDataProvider.setAuthority("com.obrarix.gr.grlib.database.provider");
        super.onCreate();
    }

    @Override public void onTerminate(){
        RadarManager.getInstance().stopRadar();
        super.onTerminate();
    }
}
