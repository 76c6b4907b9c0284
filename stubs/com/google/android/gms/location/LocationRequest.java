/* Stand-in for Play Services' location request: the values handed on to Android's LocationManager. */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000L;
    long mFastestInterval = 600000L;
    float mSmallestDisplacement;
    int mPriority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * No check on negative values here, whereas Play Services rejects a negative interval with an
     * exception.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
