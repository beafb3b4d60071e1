/*
 * Stand-in for the Baidu location SDK (com.baidu.location, not served by any registry): one
 * location result as LocationClient delivers it.
 */
package com.baidu.location;

public class BDLocation {
    /** A fix from the network. */
    public static final int TypeNetWorkLocation = 161;
    /** The location server could not be reached or answered nothing. */
    public static final int TypeServerError = 167;

    private int locType = TypeServerError;
    private double latitude;
    private double longitude;
    private String province;
    private String city;
    private String addrStr;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAddrStr() {
        return addrStr;
    }

    void setAddress(String province, String city, String addrStr) {
        this.province = province;
        this.city = city;
        this.addrStr = addrStr;
    }
}
