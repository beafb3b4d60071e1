/*
 * Binds FragmentCallPane's views and click handlers to its inflated dial-pad layout. inject finds
 * each id with findRequiredView and stores seven views in the fragment's fields. It gives every
 * clickable view, from the digit keys, delete, reset and back to the voice, call and camera
 * images, a listener that passes the clicked view to onViewClicked, which tells them apart by id.
 * reset nulls only the seven stored fields.
 */
package com.bratator.courier.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class FragmentCallPane$$ViewInjector {
  /**
   * source is the root view from onCreateView; the target's fields are written directly, so they
   * must stay visible to this package.
   */
  public static void inject(ButterKnife.Finder finder, final com.bratator.courier.fragment.FragmentCallPane target, Object source) {
    View view;
    // The number text gets no listener; the fragment writes the dialed digits into it.
    view = finder.findRequiredView(source, R.id.text_callNumber, "field 'mTextCallNumber'");
    target.mTextCallNumber = (TextView) view;
    // Both voice images forward clicks: onViewClicked starts recognition for image_voice and stops
    // it for iv_voice_listening, while the fragment toggles which one is visible.
    view = finder.findRequiredView(source, R.id.image_voice, "field 'mImageVoice' and method 'onViewClicked'");
    target.mImageVoice = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          // Passing p0 keeps the view id, the only thing onViewClicked switches on.
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.iv_voice_listening, "field 'mIvVoiceListening' and method 'onViewClicked'");
    target.mIvVoiceListening = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // The call image leads to startCall, which checks the shown number before any request.
    view = finder.findRequiredView(source, R.id.image_call, "field 'mImageCall' and method 'onViewClicked'");
    target.mImageCall = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // The camera image opens the scan screen when camera permission is granted.
    view = finder.findRequiredView(source, R.id.image_camera, "field 'mImageCamera' and method 'onViewClicked'");
    target.mImageCamera = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // The two layouts are stored without a listener.
    view = finder.findRequiredView(source, R.id.layout_pane, "field 'mLayoutPane'");
    target.mLayoutPane = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.activity_call_pane, "field 'mActivityCallPane'");
    target.mActivityCallPane = (RelativeLayout) view;
    // From here on the views are not stored, only given listeners; the description names the
    // method instead of a field.
    view = finder.findRequiredView(source, R.id.num1, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num2, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num3, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // Keys are bound out of numeric order; each listener is independent, so the order has no
    // effect.
    view = finder.findRequiredView(source, R.id.num_del, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num4, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num5, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num6, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num7, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // numReset clears the whole number, while num_del removes one digit.
    view = finder.findRequiredView(source, R.id.numReset, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // image_back is bound for its click only; the pane keeps no field for it and finishes the
    // activity through the same switch.
    view = finder.findRequiredView(source, R.id.image_back, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num8, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.num9, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // A layout missing any of these ids fails at the first missing lookup, before the later
    // listeners are set.
    view = finder.findRequiredView(source, R.id.num0, "method 'onViewClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
  }

  /**
   * The key views were never stored, so only the seven fields need clearing.
   */
  public static void reset(com.bratator.courier.fragment.FragmentCallPane target) {
    target.mTextCallNumber = null;
    target.mImageVoice = null;
    target.mIvVoiceListening = null;
    target.mImageCall = null;
    target.mImageCamera = null;
    target.mLayoutPane = null;
    target.mActivityCallPane = null;
  }
}
