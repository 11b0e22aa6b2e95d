package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK's fix (see AMapLocationClient): a platform Location.
 */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
