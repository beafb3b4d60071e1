/*
 * A FragmentActivity that runs only the base onCreate without setting a layout; goBack closes it,
 * and the two private helpers have empty bodies.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

public class ConversationActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void getIntentDate(Intent intent) {
	}

	private void reconnect(String token) {
	}

	/**
	 * 设置actionbar事件
	 * 
	 * @param v
	 */
	public void goBack(View v) {
		// Finishes this screen; the View parameter lets it serve as a click handler.
		ConversationActivity.this.finish();
	}

}
