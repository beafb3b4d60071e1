/*
 * Binds and unbinds the views of ModifySavePhoneActivity. inject looks up each view by id in
 * source through the finder, casts it and stores it in the activity's package-visible field. A
 * missing id makes findRequiredView throw, naming the field. reset nulls all seven fields so the
 * activity no longer holds its views.
 */
package com.bratator.courier.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bratator.courier.R;

public class ModifySavePhoneActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ModifySavePhoneActivity target, Object source) {
    View view;
    // The last argument is only used in the error message when the id is not found.
    view = finder.findRequiredView(source, R.id.et_msglist_phone, "field 'mEtMsglistPhone'");
    target.mEtMsglistPhone = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_modifyPhone_search, "field 'mBtnModifyPhoneSearch'");
    target.mBtnModifyPhoneSearch = (Button) view;
    view = finder.findRequiredView(source, R.id.tv_msglist_count, "field 'mTvMsglistCount'");
    target.mTvMsglistCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.lv_msglist_message, "field 'mLvMsglistMessage'");
    target.mLvMsglistMessage = (ListView) view;
    view = finder.findRequiredView(source, R.id.Tv_noResult, "field 'mTvNoResult'");
    target.mTvNoResult = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_noResult, "field 'mLlNoResult'");
    target.mLlNoResult = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btn_modifyPhone_save, "field 'mBtnModifyPhoneSave'");
    target.mBtnModifyPhoneSave = (Button) view;
  }

  public static void reset(ModifySavePhoneActivity target) {
    // Clears the same seven fields that inject sets.
    target.mEtMsglistPhone = null;
    target.mBtnModifyPhoneSearch = null;
    target.mTvMsglistCount = null;
    target.mLvMsglistMessage = null;
    target.mTvNoResult = null;
    target.mLlNoResult = null;
    target.mBtnModifyPhoneSave = null;
  }
}
