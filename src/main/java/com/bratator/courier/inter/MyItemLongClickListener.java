/*
 * Listener called with the long-pressed view and its item position.
 */
package com.bratator.courier.inter;

import android.view.View;

public interface MyItemLongClickListener {
	 public void onItemLongClick(View view,int postion);	
}
