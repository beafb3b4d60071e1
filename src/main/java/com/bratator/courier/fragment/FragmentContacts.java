/*
 * Lists the phone's contacts beside an A-to-Z-plus-# letter index and a search box, and starts a
 * voice call when a contact is tapped. onCreateView binds the views, then initData fills the
 * index, loads every contact and registers this fragment as listener for both lists and the search
 * box. contactsList is shared state: each letter pick or search replaces it and pushes it into the
 * adapter, and a contact tap reads the phone from it by position. A tap on a contact with a phone
 * fetches the call time using the user's token, then opens the call screen if permissions allow.
 */
package com.bratator.courier.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bratator.courier.R;
import com.bratator.courier.adapter.ContactsListAdapter;
import com.bratator.courier.bean.ContactsBean;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.ui.VoipCallActivity;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PhoneContactsUtil;
import com.bratator.courier.util.ProgressDialogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentContacts extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Set in onAttach and used for the service, the progress dialog, the toasts and the intents.
     */
    private Context mContext;
    @InjectView(R.id.image_back)
    ImageView mImageBack;
    @InjectView(R.id.title)
    RelativeLayout mTitle;
    @InjectView(R.id.edit_search)
    EditText mEditSearch;
    @InjectView(R.id.contacts_list)
    ListView mContactsList;
    @InjectView(R.id.list_guide)
    ListView mListGuide;

    private List<ContactsBean> contactsList;
    private ContactsListAdapter adapter;

    /**
     * 27 slots: 0 to 25 hold A to Z, and 26 holds "#", the entry that restores the full list.
     */
    private String mChars[] = new String[27];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params on the root element in XML are not
        // applied.
        View view = inflater.inflate(R.layout.contacts, null);
        // Binding must come before initData, which uses the injected lists and the search field.
        ButterKnife.inject(this, view);
        initData();
        return view;
    }

    private void initData() {
        // Code points 65 to 90 are 'A' to 'Z', and i - 65 maps them to slots 0 to 25. For example,
        // 67 gives "C" in slot 2.
        for (int i = 65; i <= 90; i++) {
            mChars[i - 65] = String.valueOf((char) i);
        }
        mChars[26] = "#";
        mListGuide.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.guide_list_item, mChars));

        contactsList = PhoneContactsUtil.queryAllByLetter();
        adapter = new ContactsListAdapter(getContext(), contactsList);
        mContactsList.setAdapter(adapter);
        // One listener serves both lists; onItemClick tells them apart by comparing the parent
        // view.
        mListGuide.setOnItemClickListener(this);
        mContactsList.setOnItemClickListener(this);
        mEditSearch.addTextChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @OnClick(R.id.image_back)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // A tap on the index filters the list; any other parent is the contacts list itself.
        if (parent.equals(mListGuide)) {
            // Slot 26 is "#", which reloads every contact instead of filtering by a letter.
            if (position == 26) {
                contactsList = PhoneContactsUtil.queryAllByLetter();
            } else {
                contactsList = PhoneContactsUtil.query(mChars[position]);
                // Puts a header row named with the letter and given an empty phone at the front.
                // The empty phone makes a tap on that row do nothing below.
                ContactsBean contactsBean = new ContactsBean();
                contactsBean.setName(mChars[position]);
                contactsBean.setPhone("");
                contactsList.add(0, contactsBean);
            }
            adapter.setList(contactsList);
            adapter.notifyDataSetChanged();
        } else {
            // position indexes contactsList as last filtered, the same list the adapter shows.
            // Rows with an empty phone, such as a letter header, start no request.
            if (!contactsList.get(position).getPhone().equals("")) {
                UserAccountUtil user = new UserAccountUtil(mContext);
                UserAccountUtil.UserInfo userInfo = user.GetUserInfo();
                Map<String, String> params = new HashMap<>();
                params.put("accesstoken", userInfo.getToken());
                // The dialog is shown before the request, and both callbacks dismiss it.
                ProgressDialogUtils.showProgressDialog(mContext, "请稍等...");
                CallInfoService service = new CallInfoService(mContext);
                service.getCallTime(params, new HttpUtil() {
                    @Override
                    public <T> void doHttpResult(T result, Map<String, String> params) {
                        ProgressDialogUtils.dismissProgressDialog();
                        // A screen left before the reply starts no call.
                        if (!isAdded()) {
                            return;
                        }
                        // The call time is read from the params map passed to the callback, not
                        // from result.
                        String callTime = params.get("callTime");
                        // Both the call and the microphone checks must pass; otherwise only a
                        // toast is shown.
                        if (PermissionUtils.call(mContext) && PermissionUtils.voice(mContext)) {
                            Intent intent = new Intent(mContext, VoipCallActivity.class);
                            intent.putExtra("callTime", callTime);
                            intent.putExtra("phoneNum", contactsList.get(position).getPhone());
                            startActivity(intent);
                        }else{
                            CommonUtil.showToast(mContext,"请设置电话和麦克风权限");
                        }
                    }

                    @Override
                    public <T> void doHttpFailResult(T result) {
                        ProgressDialogUtils.dismissProgressDialog();
                    }
                });
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the whole field, so each edit runs a new query on the full text typed so far.
        String name = mEditSearch.getText().toString();
        // Emptying the box shows a prompt toast and keeps the list that was last shown.
        if (name.equals("")) {
            Toast.makeText(getContext(), "请输入查询关键字", Toast.LENGTH_SHORT).show();
        } else {
            contactsList = PhoneContactsUtil.queryByName(name);
            adapter.setList(contactsList);
            adapter.notifyDataSetChanged();
        }
    }
}
