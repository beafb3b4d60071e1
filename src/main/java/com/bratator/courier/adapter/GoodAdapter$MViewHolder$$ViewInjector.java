/*
 * Binds the seven view fields of GoodAdapter.MViewHolder from a source view and clears them again.
 * inject looks up each ID through the ButterKnife finder and casts it to the field's type; reset
 * sets all seven back to null.
 */
package com.bratator.courier.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class GoodAdapter$MViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, GoodAdapter.MViewHolder target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the ID is missing from the
    // source, so every layout used with this holder must contain all seven IDs.
    view = finder.findRequiredView(source, R.id.IV_goodIcon, "field 'mIVGoodIcon'");
    target.mIVGoodIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.TV_goodName, "field 'mTVGoodName'");
    target.mTVGoodName = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodPrice, "field 'mTVGoodPrice'");
    target.mTVGoodPrice = (TextView) view;
    view = finder.findRequiredView(source, R.id.TV_goodIntro, "field 'mTVGoodIntro'");
    target.mTVGoodIntro = (TextView) view;
    view = finder.findRequiredView(source, R.id.IV_goto, "field 'mIVGoto'");
    target.mIVGoto = (ImageView) view;
    view = finder.findRequiredView(source, R.id.TV_goodNum, "field 'mTVGoodNum'");
    target.mTVGoodNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_goodItem, "field 'mLlGoodItem'");
    target.mLlGoodItem = (LinearLayout) view;
  }

  public static void reset(GoodAdapter.MViewHolder target) {
    target.mIVGoodIcon = null;
    target.mTVGoodName = null;
    target.mTVGoodPrice = null;
    target.mTVGoodIntro = null;
    target.mIVGoto = null;
    target.mTVGoodNum = null;
    target.mLlGoodItem = null;
  }
}
