/*
 * Bridges the location manager to native code. Static C2J methods called from C++ manage one
 * shared instance, and location fixes and connection failures are forwarded through native J2C
 * methods. connectC2J creates the instance with its request parameters, startUpdateLocationC2J and
 * stopUpdateLocationC2J connect and disconnect it, and disconnectC2J stops it and marks it gone.
 * Each fix is posted to the Cocos2d-x GL thread before the native call.
 * getLocationProvidersAllowdC2J reports allowed providers, checking the runtime permission first
 * on Android 6.0 and later.
 */
package tordetix.continental.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocationManagerJNIInvoke extends LocationManager {

	public static float test()
	{
		Log.d(TAG, "############## test ");
		return 1234.5677f;
	}
	private static final String TAG = "### LocationManagerJNIInvoke";

	// ---- Calles From C++   ----

	private static LocationManagerJNIInvoke s_instance;
	/**
	 * Tells whether s_instance is live. disconnectC2J clears the flag but keeps the reference, and
	 * connectC2J then skips stopping it.
	 */
	private static boolean s_isHasInstance = false;


	/**
	 * The Java argument order and types must match the native implementation's signature.
	 */
	private static native void onLocationChangedJ2C(
			int timeHigh, int timeLow,
			double latitude, double longitude,
			boolean hasSpeed, float speed,
			boolean hasBearing, float bearing,
			boolean hasAccuracy, float accuracy,
			boolean hasAltitude, double altitude,
			String provider, String toString);

		private static native void onConnectionFailedJ2C(int errorCode, String toString);


	private boolean m_bIsConnected = false;
	private boolean m_bAutoStartUpdate = false;



	public LocationManagerJNIInvoke(Context context) {
        super(context);
		Log.d(TAG, "constructor");

	}


	//  ---- Calls From Google PlayService system  ----
	// ---- GoogleApiClient.ConnectionCallbacks ----

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");

		super.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "onDisconnected");

		super.onConnectionSuspended(i);
	}

	// ---- GoogleApiClient.OnConnectionFailedListener ----

	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult){
		final int errorCode = connectionResult.getErrorCode();
		final String desc = connectionResult.toString();

		Log.d(TAG, "onConnectionFailed code=" + errorCode + " description=" + desc);

		// Native code is notified before any dialog is shown.
		onConnectionFailedJ2C(errorCode, desc);


		// getErrorDialog returns null for error codes with no resolution dialog, so nothing is
		// shown for those. 0 is the request code passed for the dialog's result.
		Dialog d =
            GooglePlayServicesUtil.getErrorDialog(errorCode,
                                                  (Activity)(Cocos2dxActivity.getContext()),
                                                  0);


       if(d != null) {
           d.show();
       }
	}

	// ---- LocationListener ----

	@Override
	public void onLocationChanged(Location loc) {
		// The fix is wrapped and posted to the GL thread, so the native callback runs there and
		// not on the Play services callback thread.
		Log.d(TAG, "onLocationChanged " + loc.toString());

		((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new MyRunnable(loc));
	}

	/**
	 * Holds the Location until the GL thread runs it. Every value is read in run(), not at post
	 * time.
	 */
	class MyRunnable implements Runnable
	{
		Location loc;
		MyRunnable(Location a_loc){
			this.loc = a_loc;
		}

		@Override
		public void run()
		{

			// --- parameter
			long lTime = loc.getTime();
			// The 64-bit millisecond time is split into two ints. For example, 0x100000005 gives
			// high 1, and the cast to int below keeps the low 32 bits, 5.
			int iTimeHigh =  (int)(lTime >> 32);
			int iTimeLow =  (int)(lTime & 0xFFFFFFFF);
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			boolean hasSpeed = loc.hasSpeed();
			// Each optional field travels as a has-flag plus a value, with 0 when the flag is
			// false.
			float speed = (hasSpeed ? loc.getSpeed(): 0.0f);

			boolean hasBearing = loc.hasBearing();
			float bearing = (hasBearing ? loc.getBearing() : 0.0f);

			boolean hasAccuracy = loc.hasAccuracy();
			float accuracy = (hasAccuracy ? loc.getAccuracy() : 0.0f);

			boolean hasAltitude = loc.hasAltitude();
			// The float 0.0f is widened to a double 0.0 here.
			double altitude = (hasAltitude ? loc.getAltitude() : 0.0f);


			String provider = loc.getProvider();
			String toString = loc.toString();

		   onLocationChangedJ2C( iTimeHigh, iTimeLow, latitude, longitude,
		       		hasSpeed, speed,	hasBearing, bearing,
		       		hasAccuracy, accuracy,	hasAltitude, altitude,
		       		provider, toString);
		}
	}
	/**
	 * Each call stops the previous client and replaces s_instance with a new one.
	 * Connecting starts only with startUpdateLocationC2J. Always returns true.
	 */
	public static boolean connectC2J(long fastestInterval, long interval, float smallestDisplacementMeters, int priorityNo)
	{
		Log.d(TAG,"connectC2J "  + fastestInterval + ", "  + interval + ", " + smallestDisplacementMeters + ", " + priorityNo);

        // The old instance is stopped first so that its client does not keep delivering fixes
        // after s_instance is replaced.
        if (s_isHasInstance) {
            s_instance.stopUpdatingLocation("LocationManagerJNIInvoke - connectC2J");
        }
        // The new instance is built but not connected. Its parameters are set before
        // startUpdateLocationC2J, because onConnected reads them.
        s_instance = new LocationManagerJNIInvoke(Cocos2dxActivity.getContext());
        s_instance.m_fastestInterval = fastestInterval;
        s_instance.m_interval = interval;
        s_instance.m_smallestDisplacementMeters = smallestDisplacementMeters;
        s_instance.m_priority = priorityNo;

		s_isHasInstance = true;

		return true;
	}

	public static void disconnectC2J()
	{
		Log.d(TAG,"disconnectC2J ");

		// Logs when connectC2J was never called or disconnectC2J already ran. The same check
		// guards the start and stop methods.
		if(!s_isHasInstance){
			Log.e(TAG, "ERROR - s_isHasInstance is false");
			assert false;
		}

		s_instance.stopUpdatingLocation("LocationManagerJNIInvoke - disposeInstanceC2J");

		s_isHasInstance = false;
	}

	public static int startUpdateLocationC2J()
	{
		Log.d(TAG,"startUpdateLocationC2J");

		if(!s_isHasInstance){
			Log.e(TAG, "ERROR - s_isHasInstance is false");
			assert false;
		}

		// Returns kStatusSuccess from startUpdatingLocation. Connection problems arrive through
		// onConnectionFailed instead.
		return s_instance.startUpdatingLocation("LocationManagerJNIInvoke - startUpdateLocationC2J");
	}

	public static int stopUpdateLocationC2J()
	{
		Log.d(TAG,"stopUpdateLocationC2J ");

		if(!s_isHasInstance){
			Log.e(TAG, "ERROR - s_isHasInstance is false");
			assert false;
		}

		// Returns kStatusErrorUnconnected when the client was neither connected nor connecting.
		return s_instance.stopUpdatingLocation("LocationManagerJNIInvoke - stopUpdateLocationC2J");
	}

    public static String getLocationProvidersAllowdC2J()
    {
		Log.d(TAG,"getLocationProvidersAllowdC2J ");

		String ret = "";
		Log.d(TAG,"---- android.os.Build.VERSION.SDK_INT["+android.os.Build.VERSION.SDK_INT+"]");

		// Android 6.0 and later check the fine-location permission first. Without it, the result
		// stays "".
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			int permission = PermissionChecker.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
			Log.d(TAG,"------ PermissionChecker.checkSelfPermission() : " + permission);

			if(permission == PackageManager.PERMISSION_GRANTED){
				Log.d(TAG,"-------- PackageManager.PERMISSION_GRANTED");

		        String locationProviders =
		        	Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		        // The setting is only searched for "gps", and the result is then the fixed string
		        // "gps,network". For example, "network,gps" gives "gps,network", while "network"
		        // gives "".
		        int idx = locationProviders.indexOf("gps", 0);
		        if(idx>=0){
		        	ret = "gps,network";
				}
			}
			else{
				Log.d(TAG,"-------- none...");
			}

		} else {
	        // Before Android 6.0, the raw provider setting string is returned unchanged.
	        ret = Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    }

		return ret;
    }
}
