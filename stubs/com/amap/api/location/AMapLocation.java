// Stand-in for the AMap location SDK's result: a platform Location plus the place names the
// platform Geocoder gave it, or an error code (0 means success) and text.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /**
     * Here 1 means a missing location permission, but the AMap SDK reports that case as 12, so
     * code that compares against the SDK's numbers will not match this stub.
     */
    public static final int ERROR_NO_PERMISSION = 1;
    public static final int ERROR_NO_LOCATION = 2;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String province = "";
    private String city = "";
    private String district = "";
    private String poiName = "";
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    static AMapLocation error(int code, String info) {
        AMapLocation location = new AMapLocation(new Location(""));
        location.errorCode = code;
        location.errorInfo = info;
        return location;
    }

    void setAddress(Address place) {
        province = text(place.getAdminArea());
        city = text(place.getLocality() != null ? place.getLocality() : place.getSubAdminArea());
        district = text(place.getSubLocality());
        poiName = text(place.getFeatureName());
        address = place.getMaxAddressLineIndex() >= 0 ? text(place.getAddressLine(0)) : "";
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getAddress() {
        return address;
    }
}
