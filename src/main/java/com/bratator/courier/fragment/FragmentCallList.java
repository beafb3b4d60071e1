/*
 * Shows the stored call records in a divided vertical list, with an info panel when there are
 * none. onCreateView inflates the layout and binds the views, then setDataAll attaches the adapter
 * and calls refresh. refresh reloads every record from CallInfoService and hands the new list to
 * the adapter through its static mData field. refresh can run again later and leaves the screen
 * alone while the views are unbound. The back image finishes the host activity.
 */
package com.bratator.courier.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bratator.courier.R;
import com.bratator.courier.adapter.SimpleAdapter;
import com.bratator.courier.domain.CallInfo;
import com.bratator.courier.engine.CallInfoService;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录
 */
public class FragmentCallList extends Fragment {

    @InjectView(R.id.infoLayout)
    LinearLayout mInfoLinearLayout;
    @InjectView(R.id.image_back)
    ImageView mImageBack;
    @InjectView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    /**
     * 通话记录数据集
     */
    private List<CallInfo> list = new ArrayList<>();
    public SimpleAdapter mSimpleAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_list, null);
        ButterKnife.inject(this, view);
        setDataAll();
        return view;
    }

    private void setDataAll() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        // The adapter starts with the empty list; refresh supplies the real rows right after.
        mSimpleAdapter = new SimpleAdapter(getContext(),list,this);
        mRecyclerView.setAdapter(mSimpleAdapter);
        refresh();
    }


    public void refresh() {
        CallInfoService callInfoService = new CallInfoService(getContext());

        // list is replaced by a new object rather than filled, so the adapter only sees it through
        // SimpleAdapter.mData below.
        list = callInfoService.selectAll();

        // The bound views are null before onCreateView and after onDestroyView, so a refresh at
        // those times only loads data.
        if (mInfoLinearLayout != null) {
            if (list.size() == 0) {
                mInfoLinearLayout.setVisibility(View.VISIBLE);
            } else {
                mInfoLinearLayout.setVisibility(View.GONE);
            }
            // mData is static, so every SimpleAdapter instance shares this list.
            SimpleAdapter.mData = list;
            mSimpleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound fields, which the null check in refresh relies on.
        ButterKnife.reset(this);
    }

    @OnClick(R.id.image_back)
    public void onViewClicked() {
        getActivity().finish();
    }
}
