/*
 * Declares no members, so its instances hold no state.
 */
package com.bratator.courier.bean;

public class SendMsgBean {
}
