/*
 * Callback for the login flow: errors, code sending, login and remaining SMS count.
 */
package com.daltedex.telecom.sdk.callback;

public interface TPLoginCallback {
  void  getErrorInfo(int code,String message);

  void  sendCode(String phoneNum);

  void  login(String phoneNum,String checkCode);

  void  remainSms(int num);

}
