/*
 * Fetches a single GPS fix on demand and passes it to a callback. getLocation stores the caller's
 * Result and registers one reused listener for a single GPS update. The listener forwards the fix,
 * or null when the GPS provider is disabled, to the most recent Result. release unregisters and
 * drops the listener, so the next request builds a new one.
 */
package com.renvofen.jlcam.ui.camera.settings;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GpsLocationRequest {

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Overwritten on each getLocation call and read by the shared listener when an event arrives.
     */
    private Result mResult;

    public GpsLocationRequest(LocationManager locationManager) {
        this.mLocationManager = locationManager;
    }

    public void release() {
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    public void getLocation(Result result) {
        if (mLocationManager == null) {
            // With no manager the callback runs at once, before getLocation returns.
            result.onResult(null);
            return;
        }
        // Any pending request is cancelled first, so only one single update is outstanding at a
        // time. The listener is built once and reports to the Result of the latest call.
        mResult = result;
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        } else {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    System.out.println("=======onLocationChanged ");
                    mResult.onResult(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    System.out.println("=======onStatusChanged " + status);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    System.out.println("=======onProviderEnabled ");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    System.out.println("=======onProviderDisabled ");
                    // A disabled provider ends the wait with null, so callers must handle a
                    // missing location.
                    mResult.onResult(null);
                }
            };
        }

        // A null Looper delivers callbacks on the calling thread's looper, so this must be called
        // from a thread that has one.
        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
    }

    public interface Result {
        void onResult(Location location);
    }

}
