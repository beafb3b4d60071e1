/*
 * Wraps a native INFO-response parameter block by its address, and forwards each getter and setter
 * with that address to pjsua2JNI, which reads or writes the native field. Objects built with the
 * public constructor own their block and free it on delete or finalization, while wrappers
 * returned by getters do not own theirs.
 */
package org.pjsip.pjsua2;

public class OnInfoResponseParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OnInfoResponseParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnInfoResponseParam obj) {
    // A null wrapper maps to address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing ownership before the native free, then zeroing the address, makes later delete
        // calls do nothing instead of freeing twice.
        swigCMemOwn = false;
        pjsua2JNI.delete_OnInfoResponseParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.OnInfoResponseParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.OnInfoResponseParam_userData_get(swigCPtr, this);
    // The returned wrapper does not own the pointer, and a native null comes back as Java null.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public void setToUri(String value) {
    pjsua2JNI.OnInfoResponseParam_toUri_set(swigCPtr, this, value);
  }

  public String getToUri() {
    return pjsua2JNI.OnInfoResponseParam_toUri_get(swigCPtr, this);
  }

  public void setCode(pjsip_status_code value) {
    pjsua2JNI.OnInfoResponseParam_code_set(swigCPtr, this, value.swigValue());
  }

  public pjsip_status_code getCode() {
    return pjsip_status_code.swigToEnum(pjsua2JNI.OnInfoResponseParam_code_get(swigCPtr, this));
  }

  public void setReason(String value) {
    pjsua2JNI.OnInfoResponseParam_reason_set(swigCPtr, this, value);
  }

  public String getReason() {
    return pjsua2JNI.OnInfoResponseParam_reason_get(swigCPtr, this);
  }

  public void setRdata(SipRxData value) {
    pjsua2JNI.OnInfoResponseParam_rdata_set(swigCPtr, this, SipRxData.getCPtr(value), value);
  }

  public SipRxData getRdata() {
    long cPtr = pjsua2JNI.OnInfoResponseParam_rdata_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SipRxData(cPtr, false);
  }

  public OnInfoResponseParam() {
    this(pjsua2JNI.new_OnInfoResponseParam(), true);
  }

}
