/*
 * JNI bridge between native code and the location manager. Static C2J methods are called from
 * native code, and the native J2C methods deliver results back. A single instance lives in
 * s_instance, and connectC2J must run before the start, stop and disconnect calls use it. On API
 * 23 and later, starting checks fine-location permission and, if it is missing, requests it with
 * code 1. onRequestPermissionsResult then starts updates when the permission is granted. Each
 * location fix is unpacked on the GL thread and sent to onLocationChangedJ2C, and connection
 * failures go to onConnectionFailedJ2C and may show a Play services resolution dialog.
 */
package tordetix.continental.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocationServicesManagerJNIInvoke extends LocationServicesManager  {
	private static final String TAG="### LocationServicesMan";
	
    private boolean m_bIsConnected=false;
    private boolean m_bAutoStartUpdate=false;
    
	/**
	 * Replaced on every connectC2J. disconnectC2J clears s_isHasInstance but keeps this reference.
	 */
	private static LocationServicesManagerJNIInvoke s_instance;
	private static boolean s_isHasInstance=false;
	
	
	public LocationServicesManagerJNIInvoke(Context context){
		super(context);
		Log.d(TAG, "constructor");
	}	
	
	/**
	 * Each call stops the previous instance, then builds a fresh one and replaces s_instance. The
	 * autostart argument is only logged.
	 */
	public static boolean connectC2J(long autostart, long interval ,float smallestDisplacementMeters, int priority){
		Log.d(TAG, "connectC2J "+autostart+", "+interval+", "+smallestDisplacementMeters+", "+priority );
		
		if(s_isHasInstance){
			s_instance.stopUpdatingLocation("LocationServicesManagerJNIInvoke - connectC2J");
		}
		// The new client is not connected here; updates begin only when startUpdateLocationC2J is
		// called.
		s_instance = new LocationServicesManagerJNIInvoke(Cocos2dxActivity.getContext() );
		// These are set before any connect, because onConnected reads them when it builds the
		// request.
		s_instance.m_interval=interval;
		s_instance.m_smallestDisplacementMeters=smallestDisplacementMeters;
		s_instance.m_priority=priority;
		s_isHasInstance=true;
		return true;
	}
	
	public static void disconnectC2J(){
		Log.d(TAG, "disconnectC2J ");
		// The check only logs, and the stop call below runs in either case.
		if(!s_isHasInstance){
			Log.e(TAG,"ERROR - s_isHasInstance is false");
		}
		
		// stopUpdatingLocation clears m_reconnect, so a suspension will not reconnect this
		// instance.
		s_instance.stopUpdatingLocation("LocationServicesManagerJNIInvoke - disposeInstanceC2J");
		s_isHasInstance=false;
	}
	
    @Override
    public void onConnected(Bundle connectionHint) {
    	Log.d(TAG, "onConnected");
    	
    	super.onConnected(connectionHint);
    }

    public static String getLocationProvidersAllowdC2J()
    {
		Log.d(TAG, "getLocationProvidersAllowdC2J ");
		Log.d(TAG, "---- android.os.Build.VERSION.SDK_INT["+android.os.Build.VERSION.SDK_INT+"]");
		// Stays empty when the permission is missing on API 23 and later, or when no
		// LocationManager is returned.
		String textAllowed="";
    	
		// Android 6-system:
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		
	    	int permission =ContextCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
	        
    		if(permission ==  PackageManager.PERMISSION_GRANTED ){
    			Log.d(TAG, "-------- PackageManager.PERMISSION_GRANTED");
    			LocationManager lm;
    			lm = (LocationManager)Cocos2dxActivity.getContext().getSystemService(Context.LOCATION_SERVICE);
    			if(lm!= null){
    				// getProviders(true) returns only enabled providers, joined by commas, for
    				// example gps,network.
    				textAllowed = TextUtils.join(",", lm.getProviders(true) );
    			}
    		}else {
    			Log.d(TAG, "-------- none...");
    			
    		}
    		return textAllowed;
    	} else {
            // Below API 23 no runtime permission check is made, and the system setting's string is
            // returned as stored.
            return Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        }
    	
    }

    public static boolean shouldShowRequestPermissionRationaleC2J()
    {
		Log.d(TAG, "shouldShowRequestPermissionRationaleC2J");
    	boolean shouldShow = false;
    	
		// Android 6-system:
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	    	int permission =ContextCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
	        // Only an ungranted permission can give true; a granted permission or an API level
	        // below 23 returns false.
	        if( permission != PackageManager.PERMISSION_GRANTED ){
	        	
	        	/* Should we show an explanation? */
	            if ( ActivityCompat.shouldShowRequestPermissionRationale((Activity)Cocos2dxActivity.getContext() ,Manifest.permission.ACCESS_FINE_LOCATION))
	            {
	                /* Provide an additional explanation to the user. This would happen only if the user denied the permission previously */
	            	shouldShow=true;
	            }
	            else
	            {
	                /* Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again". */
	            	shouldShow=false;
	            }
	            Log.d(TAG, "shouldShowRequestPermissionRationale: "+shouldShow);
	        }
    	}
    	return shouldShow;
    }
	
    public static int startUpdateLocationC2J(){
		Log.d(TAG, "startUpdateLocationC2J");
		
		if(!s_isHasInstance){
			Log.e(TAG,"ERROR - s_isHasInstance is false");
		}
		
    	// Android 6-system:
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	    	int permission =ContextCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
	        if( permission != PackageManager.PERMISSION_GRANTED ){
	        	
		        @SuppressLint("InlinedApi") String[] PERMISSIONS_LOCATION = {
		                Manifest.permission.ACCESS_FINE_LOCATION ,
		                };
	        	// Request code 1 matches case 1 in onRequestPermissionsResult. This call returns
	        	// the unconnected code at once, and updates start later from that callback if the
	        	// user grants access.
	        	ActivityCompat.requestPermissions((Activity)Cocos2dxActivity.getContext(), PERMISSIONS_LOCATION, 1);
	        	return kStatusErrorUnconnected;
	        }
    	}
		// Reached when the permission is already granted or the API level is below 23, so it
		// connects directly and returns the manager's status.
		return s_instance.startUpdatingLocation("LocationServicesManagerJNIInvoke - startUpdateLocationC2J");
    }

	public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		switch (requestCode) {
	    case 1: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager. PERMISSION_GRANTED) {

	        	// Permission was granted: start the location updates.
	        	if(s_isHasInstance){
	    			// Skipped when no instance exists or it was disconnected, so a grant after
	    			// disconnectC2J starts nothing.
	    			s_instance.startUpdatingLocation("LocationServicesManagerJNIInvoke - startUpdateLocationC2J");
	    		}
	            
	        }
	        return;
	    }
	    }
	}	
		
    public static int stopUpdateLocationC2J(){
		Log.d(TAG, "stopUpdateLocationC2J ");
		
		if(!s_isHasInstance){
			Log.e(TAG,"ERROR - s_isHasInstance is false");
		}
    	// Passes on the manager's status code: success, or the unconnected code when the client
    	// was idle.
    	return s_instance.stopUpdatingLocation("LocationServicesManagerJNIInvoke - stopUpdateLocationC2J");
    }
    
    public static float test(){
		Log.d(TAG, "############## test ");
    	return 1234.5677f;
    }
    
    ///////////////////////////////////////////////////////////
    // native 側に渡すメソッド
    private static native void onConnectionFailedJ2C(int status,String description);
    private static native void onLocationChangedJ2C(int timeHigh,int timeLow,double latitude,double longitude,boolean hasSpeed,float speed,boolean hasBearing,float bearing,boolean hasAccuracy,float accuracy,boolean hasAltitude,double altitude,String provider,String description);


    // controller側に渡すメソッド
    @Override
    public void onConnectionFailed(ConnectionResult result){
    	final int status = result.getErrorCode();
    	final String description=result.toString();
    	Log.d(TAG, "onConnectionFailed code="+status+" description="+description);
    	
    	// Native code is told about the failure before any dialog is shown, with the Play services
    	// error code and the result's text.
    	onConnectionFailedJ2C(status,description);
    	
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// Only errors that Play services marks as user-resolvable show its dialog, created here
		// with request code 0.
		if (googleAPI.isUserResolvableError(status))
		{
			Activity act = (Activity) Cocos2dxActivity.getContext();
			Dialog dialog = googleAPI.getErrorDialog(act, status,0);
		    dialog.show();
		}
    }
    
    @Override
    public void onConnectionSuspended(int cause){
    	Log.d(TAG, "onDisconnected");
    	
    	// The base class reconnects only if the connection had reached onConnected since the last
    	// start or stop.
    	super.onConnectionSuspended(cause);
    }

    @Override
    public void onLocationChanged(Location loc) {

    	Log.d(TAG, "onLocationChanged "+loc.toString());
    	// The Location is captured in this Runnable and posted with runOnGLThread, so the native
    	// callback runs on the GL thread rather than on the thread that delivered the update.
    	class MyRunnable implements Runnable {
    	    Location loc ;
    	    
    	    MyRunnable(Location loc)
    	    {
    	    	this.loc=loc;
    	    }
    	    public void run() {
    	    	
    	    	// getTime is milliseconds since the epoch. It is sent as two ints: the high half
    	    	// from the shift and the low half from the int cast, which keeps the bottom 32
    	    	// bits. For 0x180000000 the halves are 1 and -2147483648, so native code must
    	    	// treat the low half as unsigned when it rebuilds the value.
    	    	final long time=loc.getTime();
    	    	final double latitude=loc.getLatitude();
    	    	final double longitude=loc.getLongitude();
    	    	final boolean hasSpeed=loc.hasSpeed();
    	    	// Missing optional values are sent as 0 with their has-flag false, so native code
    	    	// must check the flag before trusting the number.
    	    	final float speed= hasSpeed ? loc.getSpeed() : 0;
    	    	final boolean hasBearing=loc.hasBearing();
    	    	final float bearing=hasBearing ? loc.getBearing() :0;
    	    	final boolean hasAccuracy=loc.hasAccuracy();
    	    	final float accuracy=hasAccuracy ? loc.getAccuracy() :0;
    	    	final boolean hasAltitude=loc.hasAltitude();
    	    	final double altitude=hasAltitude ? loc.getAltitude() :0;
    	    	final String provider=loc.getProvider();
    	    	final String description=loc.toString();

    	    	// The 64-bit time is passed to native code as high and low 32-bit halves
    	    	onLocationChangedJ2C
    	    	(
    	    		(int)(time >>32), (int)(time& ~0L) ,
    	    		latitude, longitude,
    				hasSpeed, speed,
    				hasBearing, bearing,
    				hasAccuracy, accuracy,
    				hasAltitude, altitude,
    				provider,description
    			);
    	    	
    	    }
    	}
    	
    	((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread( new MyRunnable(loc));
    }
}
