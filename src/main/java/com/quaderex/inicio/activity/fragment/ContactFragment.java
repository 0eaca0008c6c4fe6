/*
 * Shows the device's contacts in a filterable list and starts audio calls from them. onCreateView
 * gives MainActivity an empty contact list, builds the adapter from it and starts GetContactsTask.
 * That task shows a progress bar, loads and sorts contacts off the UI thread, then fills the
 * adapter. Each edit of the search field filters the adapter. Tapping a contact opens a dialog of
 * its phone types, with a SIP entry first when it has a SIP number, and then a second dialog if
 * that type holds several numbers. The chosen number goes to the activity's startAudioCall.
 */
package com.quaderex.inicio.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quaderex.inicio.R;
import com.quaderex.inicio.activity.MainActivity;
import com.quaderex.inicio.adapter.ContactsAdapter;
import com.quaderex.inicio.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.abtollc.sdk.AbtoPhone;

public class ContactFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	public static final String TAB_NAME = "Contacts";
	public static final int CALL_AUDIO = 1;
	public static final int CALL_VIDEO = 2;
	public static final int START_CHAT = 3;

	private ListView contactList;
	private ContactsAdapter contactAdapter;
	private MainActivity activity;
	private AbtoPhone abtoPhone;
	private ProgressBar loadingControl;
	private EditText search;

	public ContactFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_fragment, container,
				false);

		activity = ((MainActivity) getActivity());
		abtoPhone = activity.getPhone();

		final List<Contact> contacts = new ArrayList<Contact>();

		// The activity receives the same list object the adapter is built from; it is still empty
		// here.
		activity.setContacts(contacts);

		loadingControl = (ProgressBar) view
				.findViewById(R.id.contact_loading_control);

		contactList = (ListView) view.findViewById(R.id.contacts_list);

		contactAdapter = new ContactsAdapter(activity, contacts);
		contactList.setAdapter(contactAdapter);
		search = (EditText) view.findViewById(R.id.contact_filter);

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		GetContactsTask getContactsTask = new GetContactsTask();
		getContactsTask.execute();

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The whole current text is passed to the adapter's Filter after every edit.
				contactAdapter.getFilter().filter(s);
			}
		});

		// This fragment's own onItemClick replaces the listener set earlier.
		contactList.setOnItemClickListener(this);

		return view;
	}

	public void notifyDataSetChanged() {
		// Guards calls that arrive before onCreateView has created the adapter.
		if (contactAdapter != null)
			contactAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position,
			long id) {

		final Contact contact = contactAdapter.getItem(position);
		Object[] typesId = contact.getPhones().keySet().toArray();
		// A contact with no phone entries gets no dialog, even when it has a SIP number.
		if (typesId.length == 0)
			return;
		CharSequence[] m;
		if (contact.hasSipNumber()) {
			// A SIP number adds a first menu entry and shifts every later index by one. For types
			// mobile and home plus SIP, the entries are SIP, mobile, home, and choice 2 maps to
			// typesId[1].
			m = new CharSequence[typesId.length + 1];
		} else {
			m = new CharSequence[typesId.length];
		}
		for (int i = 0; i < m.length; i++) {
			// Type ids become the platform's localized labels, with an empty string as the label
			// for custom types.
			m[i] = contact.hasSipNumber() && i == 0 ? "SIP"
					: ContactsContract.CommonDataKinds.Phone.getTypeLabel(
					activity.getResources(),
					(Integer) (typesId[contact.hasSipNumber() ? i - 1 : i]),
					"");
		}

		showListDialog("Choose call type", m,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The SIP entry calls the SIP number at once and skips the number picker.
						if (contact.hasSipNumber() && which == 0) {
							activity.startAudioCall(contact.getSipNumber());
							dialog.dismiss();
							return;
						}

						// The chosen type's inner map is keyed by phone number, so its key set is
						// the list of numbers to offer.
						Set<String> numbers = contact
								.getPhones()
								.get(typesId[contact.hasSipNumber() ? which - 1
										: which]).keySet();
						final CharSequence[] m = numbers
								.toArray(new CharSequence[numbers.size()]);

						// A second dialog appears only when one type holds several numbers; a
						// single number is dialled straight away.
						if (m.length > 1) {
							showListDialog("choose number", m,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											activity.startAudioCall(m[which]
													.toString());
											dialog.dismiss();
										}
									});
						} else {
							activity.startAudioCall(m[0].toString());
						}

						// The type dialog closes in both branches, while the nested number dialog
						// stays open until a choice or Cancel.
						dialog.dismiss();
					}
				});

	}

	private void showListDialog(String title, CharSequence[] m,
			DialogInterface.OnClickListener listener) {
		// Shared by both pickers: a single-choice list whose Cancel button only dismisses it.
		AlertDialog list = new AlertDialog.Builder(activity).setTitle(title)
				.setItems(m, listener)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int choice) {
						d.dismiss();
					}
				}).create();
		list.show();
	}

	private class GetContactsTask extends AsyncTask<Void, Void, List<Contact>> {
		@Override
		protected void onPreExecute() {
			// Hides the list and empties the adapter before loading, so a rerun shows no stale or
			// doubled entries.
			loadingControl.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.GONE);
			contactAdapter.clear();
			super.onPreExecute();
		}

		@Override
		protected List<Contact> doInBackground(Void... params) {
			// Contacts are read and sorted by Contact's natural ordering on the background thread.
			List<Contact> contacts = Contact.getAllContacts(activity);
			Collections.sort(contacts);
			return contacts;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			loadingControl.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);
			// Back on the UI thread, the sorted contacts are added and the list is shown again.
			contactAdapter.addAll(result);
			contactAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
