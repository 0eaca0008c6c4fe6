/*
 * Shows contacts in Android's one-line list item, where each row is the contact's toString, its
 * name.
 */
package com.quaderex.inicio.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quaderex.inicio.model.Contact;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> {

	public ContactsAdapter(Context context, List<Contact> contacts) {
		super(context, android.R.layout.simple_list_item_1, contacts);
	}
}
