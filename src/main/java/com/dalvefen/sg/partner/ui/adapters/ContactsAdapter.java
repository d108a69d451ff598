package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.shared.models.MyContact;

import java.util.ArrayList;

/**
 * The member's contacts, newest first: row i shows the list's element size - 1 - i, which is what
 * ContactsListView's click (list position size - position, after the pull header) reads back.
 */
public class ContactsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<MyContact> contacts = new ArrayList<MyContact>();

	public ContactsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Shows a copy of the list, so later changes to it wait for the next refresh.
	 */
	public void refreshAdapter(ArrayList<MyContact> list) {
		contacts.clear();
		contacts.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		contacts.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public MyContact getItem(int position) {
		return contacts.get(contacts.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.row_contact, parent, false);
		MyContact contact = getItem(position);
		((TextView) row.findViewById(R.id.lblContactName)).setText(contact.getDisplayName());
		((TextView) row.findViewById(R.id.lblContactDetails)).setText(contact.getDefaultPhone());
		return row;
	}
}
