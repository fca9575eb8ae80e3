// Stand-in for Android's location permission check on LocationManager.requestLocationUpdates, which Robolectric's LocationManager does not make.
package stubs.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * As on a device: without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION the request throws
 * SecurityException; with one it is registered as Robolectric does.
 */
@Implements(LocationManager.class)
public class ShadowPermissionLocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
        if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("\"" + provider + "\" location provider requires ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission.");
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
    }
}
