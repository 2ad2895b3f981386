/*
 * Reads a one-time location snapshot in the constructor and keeps it, with no listener for later
 * updates, so a fresher position needs a new instance. The getters report that snapshot and return
 * 0 for both coordinates when no position was found.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

// The device's last known position: GPS first, else the network provider
public class LocationTracker {
    private boolean canGetLocation = false;
    private Location location;

    public LocationTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Reflects only whether a provider is switched on, and it is set before the permission
        // check, so it can be true while location stays null.
        canGetLocation = gpsEnabled || networkEnabled;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission, getLastKnownLocation throws a SecurityException,
            // so the tracker stops here and keeps no location.
            return;
        }
        if (gpsEnabled) {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // Falls back to the network provider when GPS is off or has no cached fix.
        if (location == null && networkEnabled) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Gives 0 when no position was read, for example when permission is missing or both
        // providers are off.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
