/*
 * Binds the goods detail screen's views to its activity. inject looks up each view by id in the
 * given source and casts it into the matching field. It also sets click listeners on the buy,
 * my-order and contact views, and each one calls the activity's single onVwClicked handler. reset
 * nulls the stored view fields.
 */
package com.bratator.courier.ui;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class GoodDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GoodDetailActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent, so each of these ids
    // must exist in the inflated layout, and each cast must match the view's real type.
    view = finder.findRequiredView(source, R.id.mRecyclerView, "field 'mMRecyclerView'");
    target.mMRecyclerView = (RecyclerView) view;
    view = finder.findRequiredView(source, R.id.activity_good_detail, "field 'mActivityGoodDetail'");
    target.mActivityGoodDetail = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.TV_buy, "field 'mTVBuy' and method 'onVwClicked'");
    target.mTVBuy = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onVwClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.TV_MyOrder, "field 'mOrder' and method 'onVwClicked'");
    target.mOrder = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onVwClicked(p0);
        }
      });
    // This view is never kept in a field; only its listener is set, so reset has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.IV_contactkefu, "method 'onVwClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onVwClicked(p0);
        }
      });
  }

  /**
   * Only the four fields are cleared; the click listeners stay attached to their views.
   */
  public static void reset(GoodDetailActivity target) {
    target.mMRecyclerView = null;
    target.mActivityGoodDetail = null;
    target.mTVBuy = null;
    target.mOrder = null;
  }
}
