/*
 * Binds the four PhoneVerifyActivity view fields from R.id lookups, and routes clicks on both the
 * commit button and the send text to the single onViewClicked handler. reset sets the same fields
 * back to null. Each lookup goes through findRequiredView, and its description string names the
 * field and any method bound to it.
 */
package com.bratator.courier.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class PhoneVerifyActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.bratator.courier.ui.PhoneVerifyActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.phoneEdit, "field 'mPhoneEdit'");
    target.mPhoneEdit = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.verifyCodeEdit, "field 'mVerifyCodeEdit'");
    target.mVerifyCodeEdit = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.commit, "field 'mCommit' and method 'onViewClicked'");
    target.mCommit = (android.widget.Button) view;
    // Both listeners pass the clicked view through, so onViewClicked tells the two controls apart
    // by the view's id.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.send, "field 'mSend' and method 'onViewClicked'");
    target.mSend = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
  }

  public static void reset(com.bratator.courier.ui.PhoneVerifyActivity target) {
    target.mPhoneEdit = null;
    target.mVerifyCodeEdit = null;
    target.mCommit = null;
    target.mSend = null;
  }
}
