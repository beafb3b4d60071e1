/*
 * Holds one stored phone entry: a Long id that may be null, six string fields including a template
 * id, and a hasFoucus flag. The full constructor fills the id and the six strings but not the
 * flag, so every constructor leaves hasFoucus false until setHasFoucus is called.
 */
package com.bratator.courier.domain;

public class PhoneInfo {
    private Long id;
    private String phone;
    private String area;
    private String noone;
    private String nodivide;
    private String notwo;
    private String tmplid;
    private boolean hasFoucus;

    public boolean getHasFoucus() {
        return hasFoucus;
    }

    public void setHasFoucus(boolean hasFoucus) {
        this.hasFoucus = hasFoucus;
    }

    public PhoneInfo() {
    }

    /**
     * Sets only the id; the six strings stay null.
     */
    public PhoneInfo(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order; hasFoucus is not among them.
     */
    public PhoneInfo(Long id, String phone, String area, String noone,
                     String nodivide, String notwo, String tmplid) {
        this.id = id;
        this.phone = phone;
        this.area = area;
        this.noone = noone;
        this.nodivide = nodivide;
        this.notwo = notwo;
        this.tmplid = tmplid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getNoone() {
        return noone;
    }

    public void setNoone(String noone) {
        this.noone = noone;
    }

    public String getNodivide() {
        return nodivide;
    }

    public void setNodivide(String nodivide) {
        this.nodivide = nodivide;
    }

    public String getNotwo() {
        return notwo;
    }

    public void setNotwo(String notwo) {
        this.notwo = notwo;
    }

    public String getTmplid() {
        return tmplid;
    }

    public void setTmplid(String tmplid) {
        this.tmplid = tmplid;
    }
}
