package com.bratator.courier.domain;

/**
 * One tracking step of a parcel: what happened and when; expTextName holds the step's row number.
 */
public class DeliveryInfo {

    private String detail;
    private String expTextName;
    private String time;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getExpTextName() {
        return expTextName;
    }

    public void setExpTextName(String expTextName) {
        this.expTextName = expTextName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
