// Stand-in for the AMap map SDK's map view (a map renderer, not rebuilt): an empty view that owns
// one AMap, which the app uses only for its my-location layer.
package com.amap.api.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    private final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() {
        return map;
    }
}
