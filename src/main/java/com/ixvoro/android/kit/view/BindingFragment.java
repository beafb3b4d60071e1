/*
 * Inflates the fragment's layout through data binding and keeps the binding in mBinding. When no
 * layout is set or the binding comes out null, inflation falls back to BestFragment's plain
 * inflation. The inflate helpers create extra bindings that are not attached to any parent.
 */
package com.ixvoro.android.kit.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public class BindingFragment<T extends ViewDataBinding> extends BestFragment {

    protected T mBinding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            if (getLayoutId() > 0) {
                // Unchecked cast; an exception during inflation is logged and leaves mBinding
                // unchanged.
                mBinding = (T) DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
            }
        } catch (Exception e) {
            log(e);
        }
        // With no binding, the superclass inflates the same layout id without data binding.
        return mBinding != null ? mBinding.getRoot() : super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @return 对应的数据绑定对象
     */
    @SuppressWarnings("unchecked")
    protected <V extends ViewDataBinding> V inflate(@LayoutRes int layoutResId) {
        // Uses the fragment's context, so the fragment has to be attached.
        return inflate(getContext(), layoutResId);
    }

    @SuppressWarnings("unchecked")
    protected <V extends ViewDataBinding> V inflate(@NonNull Context context, @LayoutRes int layoutResId) {
        // With no parent, the root's layout attributes are not turned into LayoutParams until the
        // view is added somewhere.
        return (V) DataBindingUtil.inflate(LayoutInflater.from(context), layoutResId, null, false);
    }
}
