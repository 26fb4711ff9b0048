// Stand-in for the AMap navigation SDK (com.amap.api.navi.AMapNaviListener), cut to the route results.
package com.amap.api.navi;

public interface AMapNaviListener {
    void onCalculateRouteSuccess(int[] routeIds);

    void onCalculateRouteFailure(int errorInfo);
}
