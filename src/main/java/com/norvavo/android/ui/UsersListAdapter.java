/*
 * Adapts the identify answer's users to a ListView with plain TextView rows. shutdown empties the
 * list by dropping the array and telling the list to redraw.
 */
package com.norvavo.android.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavo.android.common.User;

/**
 * The quick-login list: one row a user, showing the e-mail.
 */
public class UsersListAdapter extends BaseAdapter {

	private User[] users;

	public UsersListAdapter(User[] users) {
		this.users = users;
	}

	/**
	 * Releases the users, so the list shows none while the chosen login runs.
	 */
	public void shutdown() {
		users = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array, from no quick login or after shutdown, counts as zero rows.
		return users == null ? 0 : users.length;
	}

	@Override
	public User getItem(int position) {
		return users[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its text is reset.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(parent.getContext());
			// These padding values are pixels, not density-independent units.
			row.setPadding(16, 24, 16, 24);
			row.setTextColor(Color.BLACK);
		}
		row.setText(users[position].getEmail());
		return row;
	}
}
