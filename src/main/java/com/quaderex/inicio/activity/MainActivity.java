/*
 * Hosts the app's three screens (dialer, contacts, callback) as tabs of a FragmentTabHost built in
 * code, and lends its fragments the SIP phone that the application owns. The methods taking a View
 * pass dialer clicks on to the dialer fragment, which they find by its tab tag, and calls go out
 * on the phone's current account.
 */
package com.quaderex.inicio.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.quaderex.inicio.R;
import com.quaderex.inicio.activity.fragment.CallbackFragment;
import com.quaderex.inicio.activity.fragment.ContactFragment;
import com.quaderex.inicio.activity.fragment.DialerFragment;
import com.quaderex.inicio.model.Contact;

import java.util.List;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;

public class MainActivity extends FragmentActivity {
	private List<Contact> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentTabHost tabHost = new FragmentTabHost(this);
		tabHost.setup(this, getSupportFragmentManager(), R.id.tab_container);
		// Order matters: the first tab added is shown at start, so tab indexes 0, 1 and 2 are
		// dialer, contacts and callback; FragmentTabHost also uses each tab's tag as its
		// fragment's tag, which getDialer relies on.
		tabHost.addTab(tabHost.newTabSpec(DialerFragment.TAB_NAME)
				.setIndicator(DialerFragment.TAB_NAME), DialerFragment.class,
				null);
		tabHost.addTab(tabHost.newTabSpec(ContactFragment.TAB_NAME)
				.setIndicator(ContactFragment.TAB_NAME), ContactFragment.class,
				null);
		tabHost.addTab(tabHost.newTabSpec(CallbackFragment.TAB_NAME)
				.setIndicator(CallbackFragment.TAB_NAME),
				CallbackFragment.class, null);
		setContentView(tabHost);
	}

	/**
	 * The application holds one phone, so all screens share it; the cast fails unless the
	 * application is an AbtoApplication.
	 */
	public AbtoPhone getPhone() {
		return ((AbtoApplication) getApplication()).getAbtoPhone();
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public void startAudioCall(String number) {
		AbtoPhone abtoPhone = getPhone();
		abtoPhone.startCall(number, abtoPhone.getCurrentAccountId());
	}

	/**
	 * Gives null while the dialer tab's fragment has not been added, and the forwarding methods
	 * below would then throw.
	 */
	private DialerFragment getDialer() {
		return (DialerFragment) getSupportFragmentManager().findFragmentByTag(
				DialerFragment.TAB_NAME);
	}

	public void onKeyPress(View v) {
		getDialer().onKeyPress(v);
	}

	public void backSpace(View v) {
		getDialer().backSpace(v);
	}

	public void dialAudio(View v) {
		getDialer().dialAudio(v);
	}
}
