package com.bratator.courier.domain;

/**
 * One coupon: money and quota (the least top-up it applies to) in thousandths of a yuan; status 1 valid, 2 used, 3 invalid.
 */
public class CouponInfo {

    private String expiredDate;
    private String id;
    private int money;
    private int status;
    private int quota;

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

}
