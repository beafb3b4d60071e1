/*
 * An EditText subclass whose three constructors only forward to EditText, so it can be built in
 * code or inflated from layout XML, with or without a style attribute.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The template-content editor (holds the @1@ pickup-number image span).
 */
public class MyEditText extends EditText {

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
