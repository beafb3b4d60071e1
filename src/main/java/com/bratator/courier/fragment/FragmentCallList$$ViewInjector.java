/*
 * Binds FragmentCallList's views from its inflated layout and clears them again. inject looks up
 * the info layout, the back image and the list by id, stores each in the fragment's field, and
 * routes back-image clicks to onViewClicked. reset nulls the same three fields.
 */
package com.bratator.courier.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class FragmentCallList$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.bratator.courier.fragment.FragmentCallList target, Object source) {
    View view;
    // findRequiredView fails when an id is missing, and the description string names the field in
    // that failure, so the layout must contain all three ids.
    view = finder.findRequiredView(source, R.id.infoLayout, "field 'mInfoLinearLayout'");
    target.mInfoLinearLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.image_back, "field 'mImageBack' and method 'onViewClicked'");
    target.mImageBack = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) view;
  }

  public static void reset(com.bratator.courier.fragment.FragmentCallList target) {
    target.mInfoLinearLayout = null;
    target.mImageBack = null;
    target.mRecyclerView = null;
  }
}
