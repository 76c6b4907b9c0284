/*
 * Checks both location bridges, LocationServicesManagerJNIInvoke and LocationManagerJNIInvoke,
 * against Robolectric's location manager. setUp enables the GPS and network providers. Each test
 * grants or denies fine location, launches the main activity, connects and starts updates, then
 * injects fixes with simulateLocation. It checks the coordinates recorded by Host.sentToNative.
 * Idling the main looper after start lets posted work run before any fix is injected.
 */
package jp.co.brasatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import tordetix.continental.location.LocationManagerJNIInvoke;
import tordetix.continental.location.LocationServicesManagerJNIInvoke;

@RunWith(AppRunner.class)
public class LocationTest {
    /**
     * The permission set that tests pass to grant, to deny and to the simulated permission result.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        // Kept as the shadow so that tests can enable providers and inject fixes.
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void servicesManagerSendsUpdatesToNativeUntilStopped() {
        shadowOf(app).grantPermissions(FINE);
        Host.launch(new Intent());
        assertTrue(LocationServicesManagerJNIInvoke.connectC2J(1, 1000, 1f, 100));
        assertTrue(LocationServicesManagerJNIInvoke.getLocationProvidersAllowdC2J().contains("gps"));
        assertEquals(0, LocationServicesManagerJNIInvoke.startUpdateLocationC2J());
        ShadowLooper.idleMainLooper();

        // Coordinates reach native code with six decimals, so 35.6812 appears as 35.681200.
        locations.simulateLocation(location(35.6812, 139.7671));
        assertTrue(Host.sentToNative("LocationServicesManagerJNIInvoke.onLocationChangedJ2C", "35.681200", "139.767100"));
        // Advances SystemClock by two seconds, so the next fix built by location() carries a later
        // elapsed-realtime stamp than the first.
        SystemClock.sleep(2000);
        locations.simulateLocation(location(35.6813, 139.7671));
        assertTrue(Host.sentToNative("35.681300", "139.767100"));
        // Once stop returns 0, the next fix at 34.0 must leave no line containing its latitude.
        assertEquals(0, LocationServicesManagerJNIInvoke.stopUpdateLocationC2J());
        locations.simulateLocation(location(34.0, 135.0));
        assertFalse(Host.sentToNative("34.000000"));
    }

    @Test
    public void locationManagerSendsUpdatesToNative() {
        shadowOf(app).grantPermissions(FINE);
        Host.launch(new Intent());
        assertTrue(LocationManagerJNIInvoke.connectC2J(500, 1000, 1f, 100));
        // Both providers enabled in setUp are expected, joined by a comma in this order.
        assertEquals("gps,network", LocationManagerJNIInvoke.getLocationProvidersAllowdC2J());
        assertEquals(0, LocationManagerJNIInvoke.startUpdateLocationC2J());
        ShadowLooper.idleMainLooper();

        locations.simulateLocation(location(43.0621, 141.3544));
        assertTrue(Host.sentToNative("LocationManagerJNIInvoke.onLocationChangedJ2C", "43.062100", "141.354400"));
        SystemClock.sleep(2000);
        locations.simulateLocation(location(43.0622, 141.3544));
        assertTrue(Host.sentToNative("43.062200", "141.354400"));
        assertEquals(0, LocationManagerJNIInvoke.stopUpdateLocationC2J());
    }

    @Test
    public void stopEndsUpdatesWhileStillConnectingAndAfterAReconnect() {
        shadowOf(app).grantPermissions(FINE);
        Host.launch(new Intent());
        // Stop is called before the main looper runs, while connecting is still pending, and it
        // must still keep fixes from reaching native code.
        LocationServicesManagerJNIInvoke.connectC2J(1, 1000, 1f, 100);
        LocationServicesManagerJNIInvoke.startUpdateLocationC2J();
        assertEquals(0, LocationServicesManagerJNIInvoke.stopUpdateLocationC2J());
        ShadowLooper.idleMainLooper();
        locations.simulateLocation(location(35.0, 135.0));
        assertFalse(Host.sentToNative("onLocationChangedJ2C"));

        // Start after stop, then a second connect and start: a stop after this reconnect must also
        // end updates, so no fix reaches native code in either half.
        LocationServicesManagerJNIInvoke.startUpdateLocationC2J();
        ShadowLooper.idleMainLooper();
        LocationServicesManagerJNIInvoke.connectC2J(1, 1000, 1f, 100);
        LocationServicesManagerJNIInvoke.startUpdateLocationC2J();
        ShadowLooper.idleMainLooper();
        LocationServicesManagerJNIInvoke.stopUpdateLocationC2J();
        locations.simulateLocation(location(36.0, 136.0));
        assertFalse(Host.sentToNative("onLocationChangedJ2C"));
    }

    @Test
    public void refusedPermissionKeepsUpdatesOffUntilTheUserGrantsIt() {
        // With the permission denied, providers come back as an empty string, start returns -5030
        // and the activity requests the permission with request code 1.
        shadowOf(app).denyPermissions(FINE);
        castleanddragon activity = Host.launch(new Intent());
        LocationServicesManagerJNIInvoke.connectC2J(1, 1000, 1f, 100);
        assertEquals("", LocationServicesManagerJNIInvoke.getLocationProvidersAllowdC2J());
        assertEquals(-5030, LocationServicesManagerJNIInvoke.startUpdateLocationC2J());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denied result must leave updates off. A granted result, with the grant also made in
        // the shadow, must turn them on without another start call.
        activity.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        locations.simulateLocation(location(26.2124, 127.6809));
        assertFalse(Host.sentToNative("onLocationChangedJ2C"));

        shadowOf(app).grantPermissions(FINE);
        activity.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        locations.simulateLocation(location(26.2124, 127.6809));
        assertTrue(Host.sentToNative("LocationServicesManagerJNIInvoke.onLocationChangedJ2C", "26.212400"));
    }

    @Test
    public void withoutPlayServicesTheConnectionFailureReachesNative() {
        shadowOf(app).grantPermissions(FINE);
        Host.launch(new Intent());
        // Deleting Play Services after launch makes connect fail, and the failure reaches native
        // as onConnectionFailedJ2C with an argument list beginning with 1.
        shadowOf(app.getPackageManager()).deletePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        LocationServicesManagerJNIInvoke.connectC2J(1, 1000, 1f, 100);
        LocationServicesManagerJNIInvoke.startUpdateLocationC2J();
        ShadowLooper.idleMainLooper();
        assertTrue(Host.sentToNative("LocationServicesManagerJNIInvoke.onConnectionFailedJ2C(1"));
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock time and the current SystemClock
     * elapsed time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
