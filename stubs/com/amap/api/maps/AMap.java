// Stand-in for the AMap map SDK's map controller (no map is drawn): keeps the camera zoom within its
// limits and runs the my-location layer, which activates the location source at once when enabled.
package com.amap.api.maps;

import android.location.Location;

public class AMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;

    private final UiSettings uiSettings = new UiSettings();
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType;
    private Location myLocation;
    private float minZoom = MIN_ZOOM;
    private float zoom = 10f;

    private final LocationSource.OnLocationChangedListener layer = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    AMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(layer);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(layer);
            } else {
                locationSource.deactivate();
            }
        }
    }

    /**
     * The type is only stored and is never read here, whereas the AMap SDK uses it to set how the
     * my-location layer shows and follows the position.
     */
    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMinZoomLevel(float level) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        zoom = Math.max(zoom, minZoom);
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        zoom = Math.max(minZoom, Math.min(MAX_ZOOM, update.zoom));
    }
}
