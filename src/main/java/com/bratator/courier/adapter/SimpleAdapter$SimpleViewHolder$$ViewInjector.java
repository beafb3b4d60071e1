/*
 * Binds one call-list row: inject looks up five views by id in source and stores each in the
 * matching SimpleViewHolder field, and reset sets those fields back to null.
 */
package com.bratator.courier.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class SimpleAdapter$SimpleViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SimpleAdapter.SimpleViewHolder target, Object source) {
    View view;
    // Each lookup asks the finder for a required view; the quoted text names the field in the
    // error raised when the id is absent.
    view = finder.findRequiredView(source, R.id.image_tel, "field 'mImageTel'");
    target.mImageTel = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text_callNumber, "field 'mTextCallNumber'");
    target.mTextCallNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_startTime, "field 'mTextStartTime'");
    target.mTextStartTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_callTime, "field 'mTextCallTime'");
    target.mTextCallTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.image_del, "field 'mImageDel'");
    target.mImageDel = (ImageView) view;
  }

  /**
   * After this, the holder's view fields are unusable until inject runs again.
   */
  public static void reset(SimpleAdapter.SimpleViewHolder target) {
    target.mImageTel = null;
    target.mTextCallNumber = null;
    target.mTextStartTime = null;
    target.mTextCallTime = null;
    target.mImageDel = null;
  }
}
