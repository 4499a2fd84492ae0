/*
 * Receives each AMap fix after LocationApplication has stored its coordinates.
 */
package com.baidu.baidulocationdemo;

import com.amap.api.location.AMapLocation;

public interface MyCallBack {
    public void onLocationChanged(AMapLocation location);
}
