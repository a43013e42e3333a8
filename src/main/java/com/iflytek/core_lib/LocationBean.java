/*
 * Mutable location holder whose fields stay null until set; latitude and longitude have setters,
 * while name has only a getter, so this class itself gives no way to assign it.
 */
package com.iflytek.core_lib;

/**
 * 位置信息：页面与原生之间传递的坐标和地点名称，坐标为字符串。
 */
public class LocationBean {
    private String latitude;
    private String longitude;
    private String name;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }
}
