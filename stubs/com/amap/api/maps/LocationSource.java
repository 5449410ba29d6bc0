// Stand-in for the AMap map SDK's location source: the map activates it when its my-location layer
// is turned on and deactivates it when turned off.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
