// Stand-in for the AMap location SDK's request options.
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Only the mode the app asks for: any provider the device has (satellite, network, passive). */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }

    /** true: one fix per startLocation; false: a fix every 2 s until stopLocation. */
    public AMapLocationClientOption setOnceLocation(boolean once) {
        onceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
