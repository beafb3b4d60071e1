package com.bratator.courier.domain;

/**
 * One top-up record: money in thousandths of a yuan (as sent), its time and type.
 */
public class ChargeInfo {

    private String money;
    private String createTime;
    private String type;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
