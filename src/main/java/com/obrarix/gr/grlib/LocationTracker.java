/*
 * Keeps the best recent device location and exposes its latitude, longitude, bearing and altitude
 * as floats. The constructor registers for preference changes and asks the platform
 * LocationManager for GPS and network updates when "pref_location_enabled" is true. Turning that
 * preference off later removes the updates, and turning it on requests them again. A new fix,
 * whether pushed by a provider or read as a last-known location, replaces the stored one only when
 * isBetterLocation approves it. Every getter reads the preference on each call and returns 0 when
 * location is disabled or no fix has arrived.
 */
package com.obrarix.gr.grlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public final class LocationTracker
        implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener
{
    /**
     * Best fix so far, and null until a provider delivers one. It is not cleared when location is
     * turned off; the getters hide it by returning 0 instead.
     */
    private Location                lastLocation;
    private SharedPreferences       preferences;
    private Application             application;
    
    public LocationTracker(Application application)
    {
        this.application = application;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.application.getApplicationContext());
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // The listener is registered before the first request so that a later change to the
        // preference is seen. If the preference is off, nothing is requested here.
        startLocationUpdates();
    }
    
    public final float getLatitude()
    {
        // A real coordinate can also be 0, so callers cannot tell "no fix" from a fix on the
        // equator by this value alone.
        float result = 0;
        if (isLocationEnabled()) {
            if (this.lastLocation != null) {
                result = (float) this.lastLocation.getLatitude();
            }
        }
        return result;
    }
    
    public final float getLongitude()
    {
        float result = 0;
        if (isLocationEnabled()) {
            if (this.lastLocation != null) {
                result = (float) this.lastLocation.getLongitude();
            }
        }
        return result;
    }
    
    public final float getBearing()
    {
        float result = 0;
        if (isLocationEnabled()) {
            if (this.lastLocation != null) {
                result = this.lastLocation.getBearing();
            }
        }
        return result;
    }
    
    public final float getAltitude()
    {
        float result = 0;
        if (isLocationEnabled()) {
            if (this.lastLocation != null) {
                result = (float) this.lastLocation.getAltitude();
            }
        }
        return result;
    }
    
    @Override
    public final void onLocationChanged(Location newLocation)
    {
        // The new fix is dropped unless it beats the stored one, so a stale or much less accurate
        // report cannot overwrite a good fix.
        if (isBetterLocation(this.lastLocation, newLocation)) {
            this.lastLocation = newLocation;
        }
    }
    
    @Override
    public final void onProviderDisabled(String provider)
    {
    }
    
    @Override
    public final void onProviderEnabled(String provider)
    {
    }
    
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
    
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Other keys in the same default preferences are ignored. Re-enabling goes through
        // startLocationUpdates, which also reseeds the stored fix from the last-known locations.
        if ("pref_location_enabled".equals(key)) {
            if (isLocationEnabled()) {
                startLocationUpdates();
            } else {
                LocationManager locationManager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
                try {
                    // Failures while removing updates are swallowed, so disabling never throws out
                    // of the preference callback.
                    locationManager.removeUpdates(this);
                } catch (Exception e) {
                }
            }
        }
    }
    
    private void startLocationUpdates()
    {
        if (isLocationEnabled()) {
            LocationManager locationManager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
            try {
                // Updates arrive at most every 60 s or every 10 m of movement.
                // A device without GPS, or without leave to use it, still gets network updates.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                } catch (Exception e) {
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                // The GPS last-known fix is taken first and may be null. The network fix then
                // replaces it only if isBetterLocation prefers it; for example, a network fix
                // three minutes newer wins whatever its accuracy.
                this.lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (isBetterLocation(this.lastLocation, networkLocation)) {
                    this.lastLocation = networkLocation;
                }
            } catch (Exception e) {
            }
        }
    }
    
    private boolean isLocationEnabled()
    {
        // Defaults to false, so location stays off until the preference is set.
        return this.preferences.getBoolean("pref_location_enabled", false);
    }
    
    private boolean isBetterLocation(Location previous, Location current)
    {
        boolean result = false;
        if (current == null) {
            // keep the existing location when there is no new one
            result = false;
        } else if (previous == null) {
            result = true;
        } else {
            // Times come from Location.getTime in milliseconds, so the 120000 thresholds mean two
            // minutes either way.
            long timeDelta = current.getTime() - previous.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000;
            boolean isSignificantlyOlder = timeDelta < -120000;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // Accuracy is a radius in metres, so a larger value is worse. The difference is
                // truncated to int, so a gap under one metre counts as equal accuracy.
                int accuracyDelta = (int) (current.getAccuracy() - previous.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                String currentProvider = current.getProvider();
                String existingProvider = previous.getProvider();
                boolean isFromSameProvider = currentProvider == null ? existingProvider == null : currentProvider.equals(existingProvider);

                // Example: the previous fix is at t=0 s with 20 m accuracy and the current one at
                // t=60 s with 30 m. They are under two minutes apart and the new one is 10 m less
                // accurate. It therefore wins only through the same-provider rule below; from
                // another provider it is rejected.
                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result = true;
                }
            }
        }
        return result;
    }
}
