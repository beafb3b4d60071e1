/*
 * Listener called with the clicked view and its item position.
 */
package com.bratator.courier.inter;

import android.view.View;

public interface MyItemClickListener {
	  public void onItemClick(View view,int postion);	  
}
