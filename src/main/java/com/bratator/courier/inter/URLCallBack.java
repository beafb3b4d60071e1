/*
 * Callback that reports whether an operation succeeded through one boolean flag.
 */
package com.bratator.courier.inter;

public interface URLCallBack
{
    void doCallBack(boolean isSuccess);
}
