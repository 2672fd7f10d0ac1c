/*
 * Looks up the last known position on demand: findLocation must run before the getters, which
 * otherwise return 0, and it stops at the first enabled provider that has a fix.
 */
package galvezo.sos.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's current position: the last known fix of the enabled providers, GPS first.
 * Latitude and longitude stay 0 without ACCESS_FINE_LOCATION or a fix, which
 * ConstantUtils.getLocationDetail treats as no location.
 */
public class MyLocation {

    private final Activity activity;
    private double latitude = 0, longitude = 0;

    public MyLocation(Activity activity) {
        this.activity = activity;
    }

    public void findLocation() {
        // Without the fine location permission nothing is read, and both coordinates keep their
        // earlier values, 0 on a fresh object.
        if (!ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity))
            return;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried before the network provider; a disabled provider or one with no cached fix
        // is skipped, and if neither gives a fix the coordinates stay unchanged.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
