/*
 * Binds and unbinds the four text fields of ShopOrderAdapter.ViewHolder for Butter Knife. inject
 * looks each view up by id in the given source and casts it to TextView, and reset sets the same
 * fields to null.
 */
package com.bratator.courier.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class ShopOrderAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShopOrderAdapter.ViewHolder target, Object source) {
    View view;
    // findRequiredView fails when the id is missing, and the quoted field name is used in that
    // failure message.
    view = finder.findRequiredView(source, R.id.TV_orderNumber, "field 'mTVOrderNumber'");
    target.mTVOrderNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_orderTime, "field 'mTVOrderTime'");
    target.mTVOrderTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_orderPayNum, "field 'mTVOrderPayNum'");
    target.mTVOrderPayNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_orderStatus, "field 'mTVOrderStatus'");
    target.mTVOrderStatus = (TextView) view;
  }

  public static void reset(ShopOrderAdapter.ViewHolder target) {
    target.mTVOrderNumber = null;
    target.mTVOrderTime = null;
    target.mTVOrderPayNum = null;
    target.mTVOrderStatus = null;
  }
}
