/*
 * Reads phone rows from the device contacts provider and turns them into ContactsBean lists of
 * name and 11-digit number. The four queries differ only in filter: one phonebook letter, a name
 * substring, none, or each letter A to Z in turn with a header entry per letter. Each sorts by the
 * primary sort key, normalizes every number the same way, and drops any that do not end in an
 * 11-digit number starting with 1. Errors are printed and end the scan, returning whatever was
 * gathered.
 */
package com.bratator.courier.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bratator.courier.bean.ContactsBean;
import com.bratator.courier.ui.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneContactsUtil {

	/**
	 * Column holding the index letter the contacts provider files each contact under; used both in
	 * projections and in filters.
	 */
	private static final String PHONE_BOOK_LABEL = "phonebook_label";

	public static List<ContactsBean> query(String firstLetter) {
		List<ContactsBean> contactsList = new ArrayList<ContactsBean>();
		try {
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, PHONE_BOOK_LABEL };
			// Only rows whose label equals firstLetter and whose contact has a phone number are
			// returned.
			String selection = PHONE_BOOK_LABEL + " = ? and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = '1'";
			String[] selectionArgs = new String[] { String.valueOf(firstLetter) };
			Cursor cursor = MyApp.getContext().getContentResolver()
					.query(uri, projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			// If the resolver returns null, this call throws, the catch prints it, and the empty
			// list is returned.
			while (cursor.moveToNext()) {
				String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Column 0 is DISPLAY_NAME because it comes first in the projection.
				String name = cursor.getString(0);
				// Example: "+86 130 0000 0000" becomes "+8613000000000", whose last 11 characters
				// "13000000000" match and are kept; "010 1234 567" shrinks to 10 characters and is
				// skipped.
				contactPhone = contactPhone.replace(" ", "");
				if (contactPhone.length() >= 11) {
					contactPhone = contactPhone.substring(contactPhone.length() - 11, contactPhone.length());
					if (Pattern.matches("^1[0-9]{10}$", contactPhone)) {
						ContactsBean contactsBean = new ContactsBean();
						contactsBean.setName(name);
						contactsBean.setPhone(contactPhone);
						contactsList.add(contactsBean);
					}
				}
			}
			// Runs only when the loop completes without throwing.
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactsList;
	}

	public static List<ContactsBean> queryByName(String sName) {
		List<ContactsBean> contactsList = new ArrayList<ContactsBean>();
		try {
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER };
			String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
					+ " = '1'";
			// Wrapping in % matches sName anywhere in the display name; any % or _ inside sName
			// also act as LIKE wildcards.
			String[] selectionArgs = new String[] { "%" + sName + "%" };
			Cursor cursor = MyApp.getContext().getContentResolver()
					.query(uri, projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			while (cursor.moveToNext()) {
				String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String name = cursor.getString(0);
				contactPhone = contactPhone.replace(" ", "");
				if (contactPhone.length() >= 11) {
					contactPhone = contactPhone.substring(contactPhone.length() - 11, contactPhone.length());
					if (Pattern.matches("^1[0-9]{10}$", contactPhone)) {
						ContactsBean contactsBean = new ContactsBean();
						contactsBean.setName(name);
						contactsBean.setPhone(contactPhone);
						contactsList.add(contactsBean);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactsList;
	}

	public static List<ContactsBean> queryAll() {
		List<ContactsBean> contactsList = new ArrayList<ContactsBean>();
		try {
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER };
			// No selection, so every phone row is read, and a contact with several numbers yields
			// several entries.
			Cursor cursor = MyApp.getContext().getContentResolver()
					.query(uri, projection, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			while (cursor.moveToNext()) {
				String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String name = cursor.getString(0);
				contactPhone = contactPhone.replace(" ", "");
				if (contactPhone.length() >= 11) {
					contactPhone = contactPhone.substring(contactPhone.length() - 11, contactPhone.length());
					if (Pattern.matches("^1[0-9]{10}$", contactPhone)) {
						ContactsBean contactsBean = new ContactsBean();
						contactsBean.setName(name);
						contactsBean.setPhone(contactPhone);
						contactsList.add(contactsBean);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactsList;
	}

	public static List<ContactsBean> queryAllByLetter() {
		List<ContactsBean> contactsList = new ArrayList<ContactsBean>();
		try {
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, PHONE_BOOK_LABEL };
			// Codes 65 to 90 are the letters A to Z; contacts filed under any other label are
			// never returned.
			for (int i = 65; i <= 90; i++) {
				// The letter is written into the selection directly rather than passed as an
				// argument.
				String selection = PHONE_BOOK_LABEL + " = '" + (char) i + "' and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = '1'";
				Cursor cursor = MyApp.getContext().getContentResolver()
						.query(uri, projection, selection, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
				// The header bean carries the letter as its name and an empty phone. It is added
				// whenever the letter has rows, even if none of their numbers pass the filter
				// below.
				if (cursor.getCount() != 0) {
					ContactsBean bean = new ContactsBean();
					bean.setName(String.valueOf((char) i));
					bean.setPhone("");
					contactsList.add(bean);
				}
				while (cursor.moveToNext()) {
					String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String name = cursor.getString(0);
					contactPhone = contactPhone.replace(" ", "");
					if (contactPhone.length() >= 11) {
						contactPhone = contactPhone.substring(contactPhone.length() - 11, contactPhone.length());
						if (Pattern.matches("^1[0-9]{10}$", contactPhone)) {
							ContactsBean contactsBean = new ContactsBean();
							contactsBean.setName(name);
							contactsBean.setPhone(contactPhone);
							contactsList.add(contactsBean);
						}
					}
				}
				// Each letter's cursor is closed before the next letter is queried.
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactsList;
	}
}
