/*
 * Binds VoipCallActivity's call_phone and call_state text views and its three image views into its
 * fields, and routes clicks on the three images to onViewClicked; reset clears those fields again.
 */
package com.bratator.courier.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

// Generated code from Butter Knife. Do not modify!
public class VoipCallActivity$$ViewInjector {
  /**
   * Each findRequiredView call fails, using the given description, if the id is missing from
   * source, so all five views must exist in the layout that ButterKnife.inject binds.
   */
  public static void inject(ButterKnife.Finder finder, final VoipCallActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.call_phone, "field 'mCallPhone'");
    target.mCallPhone = (TextView) view;
    view = finder.findRequiredView(source, R.id.call_state, "field 'mCallState'");
    target.mCallState = (TextView) view;
    view = finder.findRequiredView(source, R.id.image_silence, "field 'mImageSilence' and method 'onViewClicked'");
    target.mImageSilence = (ImageView) view;
    // All three click listeners pass on the tapped view, so onViewClicked tells them apart by id.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.image_open_voice, "field 'mImageOpenVoice' and method 'onViewClicked'");
    target.mImageOpenVoice = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.image_hang_up, "field 'mImageHangUp' and method 'onViewClicked'");
    target.mImageHangUp = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
  }

  /**
   * Drops the view references. The click listeners set in inject are not removed.
   */
  public static void reset(VoipCallActivity target) {
    target.mCallPhone = null;
    target.mCallState = null;
    target.mImageSilence = null;
    target.mImageOpenVoice = null;
    target.mImageHangUp = null;
  }
}
