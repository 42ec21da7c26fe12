/*
 * Stand-in for the map SDK's map view (its renderer needs native libraries that can't be had here): a plain, empty
 * android View whose map (getMap) keeps markers, map type and camera. The lifecycle calls are kept as its state:
 * "created", "resumed", "paused", "destroyed".
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MapView extends View {
    private final AMap map = new AMap();
    private String lifecycleState = "new";

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() { return map; }

    public void onCreate(Bundle savedInstanceState) { lifecycleState = "created"; }

    public void onResume() { lifecycleState = "resumed"; }

    public void onPause() { lifecycleState = "paused"; }

    public void onSaveInstanceState(Bundle outState) {
        // The stand-in's map has nothing to save.
    }

    public void onDestroy() {
        lifecycleState = "destroyed";
        map.clear();
    }
}
