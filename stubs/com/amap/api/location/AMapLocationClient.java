// Stand-in for the AMap location SDK's client (a location device/service): takes the newest last
// known location from android.location.LocationManager and names it with android.location.Geocoder
// (province, city, district, place, address line). The lookup runs on a worker thread; the listener
// is called on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static final long INTERVAL_MS = 2000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable locateAgain = new Runnable() {
        @Override
        public void run() {
            locate();
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Looks the location up unless a lookup is already under way. */
    public void startLocation() {
        if (started) {
            return;
        }
        started = true;
        locate();
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(locateAgain);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void locate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation result = lookUp();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        if (option.isOnceLocation()) {
                            started = false;
                        } else {
                            main.postDelayed(locateAgain, INTERVAL_MS);
                        }
                        if (listener != null) {
                            listener.onLocationChanged(result);
                        }
                    }
                });
            }
        }, "amap-location").start();
    }

    /**
     * Unlike the AMap SDK, which takes a fresh fix of its own, this reads only fixes the platform
     * has already cached. A device with none gives ERROR_NO_LOCATION, and the result can be old.
     * Repeated runs return the same fix until the platform updates its cache.
     */
    private AMapLocation lookUp() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return AMapLocation.error(AMapLocation.ERROR_NO_PERMISSION, "no location permission");
        }
        if (newest == null) {
            return AMapLocation.error(AMapLocation.ERROR_NO_LOCATION, "no location known");
        }
        AMapLocation result = new AMapLocation(newest);
        if (Geocoder.isPresent()) {
            try {
                List<Address> places = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
                if (places != null && !places.isEmpty()) {
                    result.setAddress(places.get(0));
                }
            } catch (IOException | IllegalArgumentException e) {
                // the place stays unnamed; the coordinates still stand
            }
        }
        return result;
    }
}
