/*
 * Binds twelve views of a goods detail row into the holder's public fields by resource id, and
 * reset nulls all twelve again. It attaches no listeners. The holder's constructor registers those
 * itself after inject has run.
 */
package com.bratator.courier.holder;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class GoodHolder$$ViewInjector {
  /**
   * Every lookup is required, so a layout missing any of these ids fails during binding instead of
   * leaving a field null.
   */
  public static void inject(final ButterKnife.Finder finder, final com.bratator.courier.holder.GoodHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.TV_goodName, "field 'mTVGoodName'");
    target.mTVGoodName = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodPrice, "field 'mTVGoodPrice'");
    target.mTVGoodPrice = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodNum, "field 'mTVGoodNum'");
    target.mTVGoodNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.BT_addNum, "field 'mBTAddNum'");
    target.mBTAddNum = (Button) view;
    view = finder.findRequiredView(source, R.id.BT_descNum, "field 'mBTDescNum'");
    target.mBTDescNum = (Button) view;
    view = finder.findRequiredView(source, R.id.ET_goodBuyNum, "field 'mETGoodBuyNum'");
    target.mETGoodBuyNum = (EditText) view;
    view = finder.findRequiredView(source, R.id.TV_goodUse, "field 'mTVGoodUse'");
    target.mTVGoodUse = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodWell, "field 'mTVGoodWell'");
    target.mTVGoodWell = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_sizeOne, "field 'mTvSizeOne'");
    target.mTvSizeOne = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_sizeTwo, "field 'mTvSizeTwo'");
    target.mTvSizeTwo = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_travelMoney, "field 'mTvTravelMoney'");
    target.mTvTravelMoney = (TextView) view;
    // The view with id tv_bianhaoContact is stored in mTvContact, so here the field name does not
    // follow the id.
    view = finder.findRequiredView(source, R.id.tv_bianhaoContact, "field 'mTvContact'");
    target.mTvContact = (TextView) view;
  }
  /**
   * Clears the same twelve fields that inject assigned.
   */
  public static void reset(com.bratator.courier.holder.GoodHolder target) {
    target.mTVGoodName = null;
    target.mTVGoodPrice = null;
    target.mTVGoodNum = null;
    target.mBTAddNum = null;
    target.mBTDescNum = null;
    target.mETGoodBuyNum = null;
    target.mTVGoodUse = null;
    target.mTVGoodWell = null;
    target.mTvSizeOne = null;
    target.mTvSizeTwo = null;
    target.mTvTravelMoney = null;
    target.mTvContact = null;
  }
}
