/*
 * Stand-in for Play Services' fused location provider. It hands on to Android's LocationManager:
 * GPS for high accuracy, the network provider otherwise, with the request's interval and distance.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<GoogleApiClient, android.location.LocationListener> mListeners =
            new HashMap<GoogleApiClient, android.location.LocationListener>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only high accuracy picks GPS; every other priority uses the network provider, and the
        // fastest interval is never passed on.
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        manager.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement,
                androidListener, Looper.getMainLooper());
        removeLocationUpdates(client);
        mListeners.put(client, androidListener);
    }

    public void removeLocationUpdates(GoogleApiClient client) {
        android.location.LocationListener androidListener = mListeners.remove(client);
        if (androidListener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(androidListener);
        }
    }
}
