package com.bratator.courier.bean;

/**
 * One device contact, or an A-Z header row when phone is empty (name holds the letter).
 */
public class ContactsBean {

    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
