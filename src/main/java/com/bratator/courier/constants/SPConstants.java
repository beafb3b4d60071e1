/*
 * Defines the string keys that name small stored values, such as first-run flags, contact details
 * and template fields; as interface fields they are implicitly public, static and final.
 */
package com.bratator.courier.constants;

public interface SPConstants {
    /**
     * The stored key is spelled frist_scan; data saved under it can be found only with that exact
     * string, so the spelling must stay as it is.
     */
    String ISFIRSTSCAN = "frist_scan";
    String ISFIRSTENTER = "msg_first_enter";
    String spinnerArea = "spinner_area";
    String spinnerDivider = "spinner_divider";
    String etNoOne = "et_no_one";
    String etNoTwo = "et_no_two";
    String disablePush = "disablePush";
    String needRefresh = "needRefresh";
    String chargeFee = "chargeFee";
    String CONTACTADDRESS = "contact_address";
    String CONTACTOR = "contactor";
    String CONTACTPHONE = "contact_phone";

    String TMPL_TITLE = "tmpl_title";
    String TMPL_CONTENT = "tmpl_content";
    String TMPL_TYPE = "tmpl_type";
    String TMPL_STATUS = "tmpl_status";
    String PHONE_STATUS = "phone_status";
    String tmplKey = "tmpl_id";
    String orderNO = "orderNO";
}
