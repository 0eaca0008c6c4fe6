/*
 * Builds contacts from the device's contact Data rows. One query reads name, phone and SIP rows,
 * and the rows are merged by contact id into Contact objects that group their numbers by phone
 * type and keep one SIP address. Contacts sort by name ignoring case and print as their name.
 */
package com.quaderex.inicio.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Contact implements Comparable<Contact> {
	private final String name;
	private String sipNumber;
	/** Phone type -> number -> its label. */
	private final Map<Integer, Map<String, String>> phones = new LinkedHashMap<Integer, Map<String, String>>();

	public Contact(String name) {
		this.name = name;
	}

	/**
	 * Reads the device's contacts with their phone numbers and SIP addresses.
	 */
	public static List<Contact> getAllContacts(Context context) {
		// Keyed by contact id so that the many Data rows of one person merge into one Contact;
		// insertion order keeps contacts in the order their first row arrived.
		Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
		Cursor cursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME,
						Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Data.MIMETYPE + " IN (?, ?, ?)",
				new String[] { StructuredName.CONTENT_ITEM_TYPE,
						Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE },
				null);
		try {
			while (cursor.moveToNext()) {
				// Every Data row carries the contact's display name, so whichever row comes first
				// names the contact; a name-only row just creates it, which is how a contact with
				// no numbers still gets listed.
				Contact contact = contacts.get(cursor.getLong(0));
				if (contact == null) {
					contact = new Contact(cursor.getString(1));
					contacts.put(cursor.getLong(0), contact);
				}
				// Column indexes follow the projection: 2 mimetype, 3 number, 4 phone type, 5
				// label.
				String mimetype = cursor.getString(2);
				if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					Map<String, String> numbers = contact.phones.get(cursor
							.getInt(4));
					if (numbers == null) {
						numbers = new LinkedHashMap<String, String>();
						contact.phones.put(cursor.getInt(4), numbers);
					}
					// A repeated number within one type keeps one entry, with the later row's
					// label; e.g. rows mobile 5550101, mobile 5550102 and home 5550103 give
					// {mobile: {5550101, 5550102}, home: {5550103}}.
					numbers.put(cursor.getString(3), cursor.getString(5));
				} else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// Phone.NUMBER and the SIP address share the data1 column, so column 3 holds
					// the address here; with several SIP rows, the last one read wins.
					contact.sipNumber = cursor.getString(3);
				}
			}
		} finally {
			cursor.close();
		}
		// In first-seen order, not sorted; callers sort with compareTo.
		return new ArrayList<Contact>(contacts.values());
	}

	public Map<Integer, Map<String, String>> getPhones() {
		return phones;
	}

	public boolean hasSipNumber() {
		return sipNumber != null;
	}

	public String getSipNumber() {
		return sipNumber;
	}

	@Override
	public int compareTo(Contact another) {
		// Ignoring case puts "alice" before "Bob", although plain compareTo would put uppercase
		// 'B' first.
		return name.compareToIgnoreCase(another.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
