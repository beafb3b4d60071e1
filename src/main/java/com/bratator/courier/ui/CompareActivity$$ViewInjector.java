/*
 * Wires CompareActivity's views to their fields. inject stores the two phone text views and the
 * image view in the target's fields. It also gives five buttons click listeners that all call the
 * target's onViewClicked with the clicked view. reset nulls the three view fields.
 */
package com.bratator.courier.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class CompareActivity$$ViewInjector {
  /**
   * findRequiredView throws if an id is missing from source; the description string names the
   * field or method in that error. target is final so the listeners below can reference it.
   */
  public static void inject(ButterKnife.Finder finder, final com.bratator.courier.ui.CompareActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_new_phone, "field 'mTvNewPhone'");
    target.mTvNewPhone = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_last_phone, "field 'mTvLastPhone'");
    target.mTvLastPhone = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_compare, "field 'mIvCompare'");
    target.mIvCompare = (ImageView) view;

    // All five buttons share one handler; onViewClicked tells them apart by view id.
    view = finder.findRequiredView(source, R.id.btn_new_select_left, "method 'onViewClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_new_select_right, "method 'onViewClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_last_select_left, "method 'onViewClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_last_select_right, "method 'onViewClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_cancel, "method 'onViewClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
  }

  /**
   * Only the three field references are nulled; the click listeners set in inject stay on their
   * views.
   */
  public static void reset(com.bratator.courier.ui.CompareActivity target) {
    target.mTvNewPhone = null;
    target.mTvLastPhone = null;
    target.mIvCompare = null;
  }
}
