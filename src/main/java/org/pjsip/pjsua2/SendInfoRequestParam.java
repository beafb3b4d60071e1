/*
 * Holds the address of a native INFO-request parameter block and reads or writes its transmit
 * options and user data through pjsua2JNI. The public constructor allocates an owned block, which
 * delete frees once; after delete the address is 0.
 */
package org.pjsip.pjsua2;

public class SendInfoRequestParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SendInfoRequestParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SendInfoRequestParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SendInfoRequestParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTxOption(SipTxOption value) {
    pjsua2JNI.SendInfoRequestParam_txOption_set(swigCPtr, this, SipTxOption.getCPtr(value), value);
  }

  public SipTxOption getTxOption() {
    long cPtr = pjsua2JNI.SendInfoRequestParam_txOption_get(swigCPtr, this);
    // The options wrapper does not own its native memory, so deleting it frees nothing.
    return (cPtr == 0) ? null : new SipTxOption(cPtr, false);
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.SendInfoRequestParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.SendInfoRequestParam_userData_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public SendInfoRequestParam() {
    // Passes true so this object frees the new native block on delete.
    this(pjsua2JNI.new_SendInfoRequestParam(), true);
  }

}
