/*
 * Stands in for an enum of three notification kinds: each constant keeps a name and an int code,
 * and swigToEnum turns a code back into its constant.
 */
package org.pjsip.pjsua2;

@SuppressWarnings("unchecked")
public final class BakerNotifyType {
  /**
   * The constants get codes 0, 1 and 2 in this order, because swigNext still holds its default 0
   * while they are built.
   */
  public final static BakerNotifyType UNKNOWN = new BakerNotifyType("UNKNOWN");
  public final static BakerNotifyType FILES_CHANGED = new BakerNotifyType("FILES_CHANGED");
  public final static BakerNotifyType NEW_MESSAGE = new BakerNotifyType("NEW_MESSAGE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  @SuppressWarnings("unchecked")
  public static BakerNotifyType swigToEnum(int swigValue) {
    // A code equal to its array index, such as 2 for NEW_MESSAGE, is found directly; otherwise the
    // array is scanned, and an unmatched code such as -1 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + BakerNotifyType.class + " with value " + swigValue);
  }

  private BakerNotifyType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private BakerNotifyType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private BakerNotifyType(String swigName, BakerNotifyType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static BakerNotifyType[] swigValues = { UNKNOWN, FILES_CHANGED, NEW_MESSAGE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
