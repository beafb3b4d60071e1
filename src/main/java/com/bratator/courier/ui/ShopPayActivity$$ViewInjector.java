/*
 * Binds the views of a ShopPayActivity to its fields and its click handler. inject looks up each
 * view by id through the Butter Knife Finder, casts it to the field's widget type and stores it on
 * the target. For four ids it also attaches a listener that forwards the click to
 * target.onViewClicked. reset sets the same fields back to null. inject must run after the layout
 * holding these ids is in place, because each lookup uses findRequiredView, which fails when an id
 * is absent.
 */
package com.bratator.courier.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class ShopPayActivity$$ViewInjector {
  /**
   * The string passed with each lookup names the field or method that needed the view; it only
   * serves the failure message when the id cannot be found in source.
   */
  public static void inject(final ButterKnife.Finder finder, final com.bratator.courier.ui.ShopPayActivity target, Object source) {
    View view;
    // This view both fills a field and receives a listener, so it is kept in the reused view
    // variable and the listener is attached to that same object right after the cast.
    view = finder.findRequiredView(source, R.id.ll_editLocation, "field 'mLlEditLocation' and method 'onViewClicked'");
    target.mLlEditLocation = (RelativeLayout) view;
    // The anonymous listener captures the final target, so every click on this row calls back into
    // the activity instance that was injected.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // No listener is needed here, so the lookup result is cast and stored in one step; the effect
    // matches the two-step form used for the other fields.
    target.mTvSendmsgTitle = (TextView) finder.findRequiredView(source, R.id.tv_sendmsg_title, "field 'mTvSendmsgTitle'");
    view = finder.findRequiredView(source, R.id.TV_pay_person, "field 'mTVPayPerson'");
    target.mTVPayPerson = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_pay_phone, "field 'mTVPayPhone'");
    target.mTVPayPhone = (TextView) view;
    view = finder.findRequiredView(source, R.id.IV_location, "field 'mIVLocation'");
    target.mIVLocation = (ImageView) view;
    view = finder.findRequiredView(source, R.id.IV_goto, "field 'mIVGoto'");
    target.mIVGoto = (ImageView) view;
    view = finder.findRequiredView(source, R.id.TV_location, "field 'mTVLocation'");
    target.mTVLocation = (TextView) view;
    view = finder.findRequiredView(source, R.id.IV_goodIcon, "field 'mIVGoodIcon'");
    target.mIVGoodIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.TV_goodName, "field 'mTVGoodName'");
    target.mTVGoodName = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodBianhao, "field 'mTVGoodBianhao'");
    target.mTVGoodBianhao = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_travelMoney, "field 'mTvTravelMoney'");
    target.mTvTravelMoney = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodPayNum, "field 'mTVGoodPayNum'");
    target.mTVGoodPayNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodNum, "field 'mTVGoodNum'");
    target.mTVGoodNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.ET_pay_text, "field 'mETPayText'");
    target.mETPayText = (EditText) view;
    view = finder.findRequiredView(source, R.id.iv_chargeinfo_alipay, "field 'mIvChargeinfoAlipay'");
    target.mIvChargeinfoAlipay = (ImageView) view;
    // Both payment-method rows send their clicks to the same onViewClicked, which tells them apart
    // by view id.
    view = finder.findRequiredView(source, R.id.rl_chargeinfo_alipay, "field 'mRlChargeinfoAlipay' and method 'onViewClicked'");
    target.mRlChargeinfoAlipay = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.iv_chargeinfo_wxpay, "field 'mIvChargeinfoWxpay'");
    target.mIvChargeinfoWxpay = (ImageView) view;
    // As with the Alipay row, the field is filled first and the same view then gets its listener.
    view = finder.findRequiredView(source, R.id.rl_chargeinfo_wxpay, "field 'mRlChargeinfoWxpay' and method 'onViewClicked'");
    target.mRlChargeinfoWxpay = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.ll_pay, "field 'mLlPay'");
    target.mLlPay = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.TV_totalNum, "field 'mTVTotalNum'");
    target.mTVTotalNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.activity_shop_pay, "field 'mActivityShopPay'");
    target.mActivityShopPay = (LinearLayout) view;
    // The pay button is bound only to the handler and no field stores it, which is why reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btn_shopapy_pay, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
  }

  /**
   * Clears the 21 fields that inject filled, so the target drops its references to those views;
   * the click listeners set by inject stay attached to the views themselves.
   */
  public static void reset(com.bratator.courier.ui.ShopPayActivity target) {
    target.mLlEditLocation = null;
    target.mTvSendmsgTitle = null;
    target.mTVPayPerson = null;
    target.mTVPayPhone = null;
    target.mIVLocation = null;
    target.mIVGoto = null;
    target.mTVLocation = null;
    target.mIVGoodIcon = null;
    target.mTVGoodName = null;
    target.mTVGoodBianhao = null;
    target.mTvTravelMoney = null;
    target.mTVGoodPayNum = null;
    target.mTVGoodNum = null;
    target.mETPayText = null;
    target.mIvChargeinfoAlipay = null;
    target.mRlChargeinfoAlipay = null;
    target.mIvChargeinfoWxpay = null;
    target.mRlChargeinfoWxpay = null;
    target.mLlPay = null;
    target.mTVTotalNum = null;
    target.mActivityShopPay = null;
  }
}
