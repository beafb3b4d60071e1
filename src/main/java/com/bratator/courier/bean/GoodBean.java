/*
 * Holds the fields of one shop item behind getters and setters, with no logic of its own.
 */
package com.bratator.courier.bean;

/**
 * One goods item of the shop: price in yuan, stock, absolute picture URL.
 */
public class GoodBean {

    private int id;
    private String goodName;
    private String goodIntro;
    /**
     * Stock as a whole number; it reads 0 until set.
     */
    private int goodNum;
    private String goodPicUrl;
    /**
     * Price as a float, so yuan amounts with cents are held approximately; 0.1, for instance, has
     * no exact binary floating point value.
     */
    private float goodPrice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public String getGoodIntro() {
        return goodIntro;
    }

    public void setGoodIntro(String goodIntro) {
        this.goodIntro = goodIntro;
    }

    public int getGoodNum() {
        return goodNum;
    }

    public void setGoodNum(int goodNum) {
        this.goodNum = goodNum;
    }

    public String getGoodPicUrl() {
        return goodPicUrl;
    }

    public void setGoodPicUrl(String goodPicUrl) {
        this.goodPicUrl = goodPicUrl;
    }

    public float getGoodPrice() {
        return goodPrice;
    }

    public void setGoodPrice(float goodPrice) {
        this.goodPrice = goodPrice;
    }

}
