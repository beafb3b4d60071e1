package com.bratator.courier.domain;

import java.util.List;

/**
 * A group of message signatures of one type.
 */
public class SignInfo {

    private String type;
    private List<SignBean> list;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<SignBean> getList() {
        return list;
    }

    public void setList(List<SignBean> list) {
        this.list = list;
    }

    /** One signature of a group (created as {@code new SignInfo().new SignBean()}). */
    public class SignBean {
        private int id;
        private String signName;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getSignName() {
            return signName;
        }

        public void setSignName(String signName) {
            this.signName = signName;
        }
    }

}
