/*
 * Holds one order's number, time, pay sum and status code behind getters and setters, with no
 * logic of its own.
 */
package com.bratator.courier.bean;

/**
 * One goods order: pay sum in yuan; status 1 to be shipped, 2 to be received, 3 signed for.
 */
public class OrderBean {

    private String orderNumber;
    private String orderTime;
    /**
     * The pay sum is kept as text, not a number, so any arithmetic must parse it first.
     */
    private String orderPayNum;
    /**
     * Status is a plain int; values outside 1 to 3 are stored as they come.
     */
    private int orderStatus;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderPayNum() {
        return orderPayNum;
    }

    public void setOrderPayNum(String orderPayNum) {
        this.orderPayNum = orderPayNum;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

}
