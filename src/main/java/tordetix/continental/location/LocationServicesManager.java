/*
 * Holds a Google Play services GoogleApiClient for the fused location provider and acts as its
 * connection, failure and location listener. The constructor builds the client but does not
 * connect it. startUpdatingLocation calls connect. When the connection comes up, onConnected
 * builds a LocationRequest from m_interval, m_smallestDisplacementMeters and m_priority and
 * subscribes this object, so those fields must be set before connecting. m_reconnect is set on
 * each connection and cleared by start and stop, and a suspension reconnects only while it is set.
 * The failure and location callbacks here only log and are meant to be overridden.
 */
package tordetix.continental.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LocationServicesManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , LocationListener {
	
	/**
	 * Only kStatusSuccess and kStatusErrorUnconnected are returned by the methods in this class.
	 */
	final static int kStatusSuccess = 0; ///< 0.正常終了
	final static int kStatusErrorIsConnected= -5000; ///< 1.既に接続中
	final static int kStatusErrorIsConnecting= -5010; ///< 2.既に接続中(connecting)
	final static int kStatusErrorStopUpdate= -5020; ///< 3.位置情報停止
	final static int kStatusErrorUnconnected= -5030; ///< 4.未接続
	final static int kStatusErrorUnconnecting= -5040; ///< 5.disconnecting
	
	private GoogleApiClient m_locClient =null;
	
	/**
	 * True from onConnected until the next start or stop call; onConnectionSuspended reconnects
	 * only while it is true.
	 */
	private boolean m_reconnect=false;
	
	private static final String TAG="### LocationServicesManager";
	
	/**
	 * Defaults are a 1000 ms interval, a 1 m minimum displacement and high accuracy. Subclasses
	 * may overwrite them before connecting.
	 */
	long m_interval= 1000;
	float m_smallestDisplacementMeters=1;
	int   m_priority =LocationRequest.PRIORITY_HIGH_ACCURACY;
	
	public LocationServicesManager(Context context){
		Log.d(TAG, "constructor");
		
		// LocationServiceとの接続
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int errorCode = googleAPI.isGooglePlayServicesAvailable(context);
		// A missing or outdated Play services only logs a warning. The client is still built, and
		// the failure shows up later through onConnectionFailed.
		if (errorCode != ConnectionResult.SUCCESS) {
			// Google Play Services is not available.
			Log.w(TAG, "!!! GooglePlayServices not available");
		}
		Log.d(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = "+GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

		m_locClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG,"onConnected");
		
		// Set here so that a later suspension of this live connection triggers a reconnect.
		m_reconnect=true;
		
		LocationRequest locRequest = LocationRequest.create();
		// The fastest interval is fixed here. The interval, smallest displacement and priority come
		// from the fields.
		locRequest.setFastestInterval(500);
		locRequest.setInterval(m_interval);
		locRequest.setSmallestDisplacement(m_smallestDisplacementMeters);
		locRequest.setPriority(m_priority);
		 
		try {
			// Any exception, such as a SecurityException when location permission is missing, is
			// logged with its stack trace. The client stays connected without updates.
			LocationServices.FusedLocationApi.requestLocationUpdates(m_locClient, locRequest, this);
		}catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			Log.d(TAG,"requestLocationUpdates Exception");
			Log.d(TAG,sw.toString());
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG,"onConnectionFailed - Please use it to override this method");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG,"onConnectionSuspended");
		if(m_reconnect){
			// startUpdatingLocation clears m_reconnect before connecting, so the flag is set again
			// only if the new connection reaches onConnected.
			startUpdatingLocation("LocationServicesManager - onConnectionSuspended");
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		Log.w(TAG,"onLocationChanged - Please use it to override this method");
	}

	public int startUpdatingLocation(String caller){
		
		if( m_locClient == null)
			return kStatusErrorUnconnected;
		
		Log.d(TAG,"startUpdatingLocation - "+caller);
		Log.d(TAG,"isConnected() = "+m_locClient.isConnected() );
		Log.d(TAG,"isConnecting() = "+m_locClient.isConnecting() );
		
		// 手動で接続解除したら即再接続させない
		m_reconnect= false;
		// The success code means only that a connection was requested. The outcome arrives later
		// through onConnected or onConnectionFailed.
		m_locClient.connect();
		
		return kStatusSuccess;
	}
	
	public int stopUpdatingLocation(String caller){
		
		if( m_locClient == null)
			return kStatusErrorUnconnected;
		
		Log.d(TAG,"stopUpdatingLocation - "+caller);
		Log.d(TAG,"isConnected() = "+m_locClient.isConnected() );
		Log.d(TAG,"isConnecting() = "+m_locClient.isConnecting() );
		
		// 手動で接続解除したら即再接続させない
		m_reconnect= false; 
		// When the client is neither connected nor connecting, disconnect is not called and the
		// error code is returned.
		if( !m_locClient.isConnected() && !m_locClient.isConnecting() ){
			Log.e(TAG,"stopUpdatingLocation ERROR - kStatusErrorUnconnected");
			return kStatusErrorUnconnected;
		}
		
		// m_reconnect was cleared first, so this stop is not followed by an automatic reconnect. A
		// connection still in progress is cancelled.
		m_locClient.disconnect();
		return kStatusSuccess;
	}

}
