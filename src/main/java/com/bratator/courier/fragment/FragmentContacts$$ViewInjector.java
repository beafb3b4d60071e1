/*
 * Binds a contacts fragment's views by resource id into its fields and routes clicks on the back
 * image to its onViewClicked handler. reset clears the same fields. inject must run once the
 * layout is inflated, and reset runs when that view is destroyed.
 */
package com.bratator.courier.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class FragmentContacts$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these five ids fails here instead of
   * leaving a field null. The quoted string only names the field in that failure.
   */
  public static void inject(final ButterKnife.Finder finder, final com.bratator.courier.fragment.FragmentContacts target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_back, "field 'mImageBack' and method 'onViewClicked'");
    target.mImageBack = (ImageView) view;
    // The clicked view is passed on so that onViewClicked can switch on its id.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.edit_search, "field 'mEditSearch'");
    target.mEditSearch = (EditText) view;
    view = finder.findRequiredView(source, R.id.contacts_list, "field 'mContactsList'");
    target.mContactsList = (ListView) view;
    view = finder.findRequiredView(source, R.id.list_guide, "field 'mListGuide'");
    target.mListGuide = (ListView) view;
  }
  /**
   * Nulls exactly the five fields that inject set, which drops references to a destroyed view
   * tree.
   */
  public static void reset(com.bratator.courier.fragment.FragmentContacts target) {
    target.mImageBack = null;
    target.mTitle = null;
    target.mEditSearch = null;
    target.mContactsList = null;
    target.mListGuide = null;
  }
}
