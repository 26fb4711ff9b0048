/*
 * Stand-in for the AMap navigation SDK (com.amap.api.navi.AMapNavi): no map, no guidance.
 * calculateDriveRoute takes the straight line from the first start point to the last end point
 * (getLastRouteLength, metres) and reports to the listeners on the main Looper: success with
 * route id 1 when both lists are non-empty, else failure.
 */
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private float lastRouteLength;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public float getLastRouteLength() {
        return lastRouteLength;
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        final boolean ok = from != null && !from.isEmpty() && to != null && !to.isEmpty();
        if (ok) {
            NaviLatLng a = from.get(0);
            NaviLatLng b = to.get(to.size() - 1);
            float[] result = new float[1];
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            lastRouteLength = result[0];
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : new ArrayList<AMapNaviListener>(listeners)) {
                    if (ok) listener.onCalculateRouteSuccess(new int[]{1});
                    else listener.onCalculateRouteFailure(2);
                }
            }
        });
        return ok;
    }
}
