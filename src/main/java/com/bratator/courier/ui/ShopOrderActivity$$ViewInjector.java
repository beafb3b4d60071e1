/*
 * ButterKnife binding helper for ShopOrderActivity. inject looks up the four annotated views in
 * source and stores them in target, cast to their field types, and reset sets those fields back to
 * null.
 */
package com.bratator.courier.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;
import com.bratator.courier.util.RefreshLayout;

public class ShopOrderActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShopOrderActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field in that
    // error; a view of the wrong class fails at the cast.
    view = finder.findRequiredView(source, R.id.TV_errInfo, "field 'mTvErrInfo'");
    target.mTvErrInfo = (TextView) view;
    view = finder.findRequiredView(source, R.id.infoLayout, "field 'mInfoLayout'");
    target.mInfoLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.LV_orderList, "field 'mLVOrderList'");
    target.mLVOrderList = (ListView) view;
    view = finder.findRequiredView(source, R.id.RL_orderLayout, "field 'mRLOrderLayout'");
    target.mRLOrderLayout = (RefreshLayout) view;
  }

   public static void reset(ShopOrderActivity target) {
    target.mTvErrInfo = null;
    target.mInfoLayout = null;
    target.mLVOrderList = null;
    target.mRLOrderLayout = null;
  }
}
