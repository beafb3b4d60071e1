/*
 * Feeds a ListView in which letter headers and contact rows share one list. Each position is
 * classed by its phone field, and getView inflates or reuses the matching layout through
 * ViewHolder, then fills the name and phone text views. setList swaps the backing list without
 * calling notifyDataSetChanged.
 */
package com.bratator.courier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bratator.courier.R;
import com.bratator.courier.bean.ContactsBean;

import java.util.List;

/**
 * The device contacts, A-Z: a row with an empty phone is the header of its letter.
 */
public class ContactsListAdapter extends BaseAdapter {

    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_LETTER = 1;

    private Context context;
    private List<ContactsBean> list;

    public ContactsListAdapter(Context context, List<ContactsBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<ContactsBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows show until setList supplies one.
        return list == null ? 0 : list.size();
    }

    @Override
    public ContactsBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, so the ListView keeps a recycle pool for each and passes getView only a
        // convertView of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only an empty string marks a header; a null phone is classed as a contact row.
        return "".equals(getItem(position).getPhone()) ? TYPE_LETTER : TYPE_CONTACT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsBean bean = getItem(position);
        ViewHolder holder;
        // The type picks the layout id for ViewHolder.get; since recycling is per type, a reused
        // convertView already holds that layout.
        if (getItemViewType(position) == TYPE_LETTER) {
            holder = ViewHolder.get(context, convertView, parent, R.layout.contacts_letter_item, position);
            holder.setText(R.id.tv_contacts_letter, bean.getName());
        } else {
            holder = ViewHolder.get(context, convertView, parent, R.layout.contacts_item, position);
            holder.setText(R.id.tv_contacts_name, bean.getName());
            holder.setText(R.id.tv_contacts_phone, bean.getPhone());
        }
        return holder.getConvertView();
    }
}
