// Stand-in for the AMap map SDK's camera change: here only a zoom level.
package com.amap.api.maps;

public class CameraUpdate {
    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}
