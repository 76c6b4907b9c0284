/*
 * Wraps a GoogleApiClient configured with the fused location API and registers itself for
 * connection callbacks and location updates. startUpdatingLocation starts the connection.
 * onConnected then builds a LocationRequest from the four package-visible parameter fields and
 * requests updates to this object, and stopUpdatingLocation disconnects. Those parameters are read
 * only in onConnected, so they must be set before connecting. m_reconnect decides whether a
 * suspended connection is re-established.
 */
package tordetix.continental.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wraps one GoogleApiClient. onConnectionFailed and onLocationChanged only log here, and
 * subclasses override them.
 */
public class LocationManager implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	private static final String TAG = "### LocationManager";

	/**
	 * Status codes returned by the start and stop methods. In this class, only kStatusSuccess and
	 * kStatusErrorUnconnected are actually returned.
	 */
	static final int kStatusSuccess                          = 0;
	static final int kStatusErrorIsConnected                 = -5000;
	static final int kStatusErrorIsConnecting                = -5010;
	static final int kStatusErrorStopUpdate                  = -5020;
	static final int kStatusErrorUnconnected                 = -5030;
	static final int kStatusErrorUnconnecting                = -5040;

	private GoogleApiClient m_locClient = null;

	/**
	 * True only between onConnected and the next start or stop call. That window is when a
	 * suspension triggers a reconnect.
	 */
	private boolean m_reconnect = false;

	// ---- parameter - LocationRequest
	long m_interval = 1000L;
	/**
	 * Millisecond intervals, a metre threshold and a LocationRequest priority. Changes take effect
	 * at the next onConnected.
	 */
	long m_fastestInterval = 5000L;
	float m_smallestDisplacementMeters = 1.0f;
	int m_priority = LocationRequest.PRIORITY_HIGH_ACCURACY;


	public LocationManager(Context context){

		Log.d(TAG,"constructor");

		// ---- try getting play service api.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(
				context)!=ConnectionResult.SUCCESS)
		{
			// ---- error! :-(
			Log.w(TAG,"!!! GooglePlayServices not available");
		}
		Log.d(TAG,"GOOGLE_PLAY_SERVICES_VERSION_CODE = 6587000");


		// The client is built even when Play services are missing, which only logs a warning.
		// Nothing connects until startUpdatingLocation.
		m_locClient = new GoogleApiClient.Builder(context)
			    .addApi(LocationServices.API)
			    .addConnectionCallbacks(this)
			    .addOnConnectionFailedListener(this)
			    .build();
	}


	public int startUpdatingLocation(String from){
		Log.d(TAG, "startUpdatingLocation - " + from);

		Log.d(TAG, "isConnected() = " + m_locClient.isConnected());
		Log.d(TAG, "isConnecting() = " + m_locClient.isConnecting());

		// Cleared so that a suspension before the next onConnected does not start another
		// reconnect.
		m_reconnect = false;
		// Always returns kStatusSuccess. Connection failures arrive later through
		// onConnectionFailed.
		m_locClient.connect();


		return kStatusSuccess;
	}

	public int stopUpdatingLocation(String from){
		int ret = kStatusSuccess;
		Log.d(TAG, "stopUpdatingLocation - " + from);

		Log.d(TAG, "isConnected() = " + m_locClient.isConnected());
		Log.d(TAG, "isConnecting() = " + m_locClient.isConnecting());

		// Cleared before disconnecting so that onConnectionSuspended cannot reconnect a client the
		// caller stopped.
		m_reconnect = false;
		// A client that is still connecting has its connection attempt cancelled.
		if(!m_locClient.isConnected() && !m_locClient.isConnecting()){
			Log.e(TAG, "stopUpdatingLocation ERROR - kStatusErrorUnconnected");
			ret = kStatusErrorUnconnected;
		}
		else {
			m_locClient.disconnect();
		}

		return ret;
	}

	//  ---- Calls From Google PlayService system  ----
	// ---- GoogleApiClient.ConnectionCallbacks ----

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");
		// Set before updates are requested, so a later suspension reconnects even if the request
		// below threw.
		m_reconnect = true;

	      // begin location updates.
        LocationRequest req = LocationRequest.create();
        req.setFastestInterval(m_fastestInterval);
        req.setInterval(m_interval);
        req.setSmallestDisplacement(m_smallestDisplacementMeters);
        req.setPriority(m_priority);

		try {
			// Any exception, such as a SecurityException when location permission is missing, is
			// logged at debug level with its stack trace. The client stays connected without
			// updates.
			LocationServices.FusedLocationApi.requestLocationUpdates(m_locClient, req, this);
		} catch (Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();

			Log.d(TAG, "requestLocationUpdates Exception");
			Log.d(TAG, sw.toString());
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "onConnectionSuspended");

		// A reconnect goes through startUpdatingLocation, which clears m_reconnect until
		// onConnected sets it again.
		if(m_reconnect) {
			startUpdatingLocation("LocationManager - onConnectionSuspended");
		}
	}

	// ---- GoogleApiClient.OnConnectionFailedListener ----

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.w(TAG, "onConnectionFailed - Please use it to override this method");
	}

	// ---- LocationListener ----

	@Override
	public void onLocationChanged(Location loc) {
		Log.w(TAG, "onLocationChanged - Please use it to override this method");
	}

}
