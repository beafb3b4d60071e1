/*
 * Callback with a single no-argument method that reports a size change.
 */
package com.bratator.courier.inter;

public interface CallBack {
	void changeSize();
}
