/*
 * Robolectric tests that drive MainActivity through its three tabs against the local billing
 * server and the contacts rows that Start.host sets up before each test, stopping the server after
 * it. start(tab) builds the activity, switches tab and settles, so that background loads have
 * finished before the asserts. Calls are checked through the number and account id that the phone
 * recorded.
 */
package com.quaderex.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaderex.inicio.activity.MainActivity;
import com.quaderex.inicio.activity.fragment.CallbackFragment;
import com.quaderex.inicio.activity.fragment.ContactFragment;
import com.quaderex.inicio.activity.fragment.DialerFragment;

import host.BillingServer;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BillingServer server;
	private AbtoPhone phone;

	@Before
	public void setUp() throws Exception {
		// Also registers alice with the phone and fills the contacts provider, so every test
		// begins with one account, whose id is 0.
		server = Start.host();
		phone = ((AbtoApplication) RuntimeEnvironment.getApplication())
				.getAbtoPhone();
	}

	@After
	public void tearDown() {
		// Frees the server's port so each test's new server starts clean.
		server.stop();
	}

	private MainActivity start(String tab) throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Start.tabs(activity).setCurrentTabByTag(tab);
		// Without settling, the new tab's fragment and any background request it starts would not
		// have finished yet.
		Start.settle();
		return activity;
	}

	@Test
	public void opensThreeTabsDialerFirst() throws Exception {
		TabHost tabs = Start.tabs(start(DialerFragment.TAB_NAME));
		assertEquals(DialerFragment.TAB_NAME, tabs.getCurrentTabTag());
		// Indexes follow the order in which MainActivity added the tabs.
		tabs.setCurrentTab(1);
		assertEquals(ContactFragment.TAB_NAME, tabs.getCurrentTabTag());
		tabs.setCurrentTab(2);
		assertEquals(CallbackFragment.TAB_NAME, tabs.getCurrentTabTag());
	}

	@Test
	public void showsCreditOrDashForWrongPassword() throws Exception {
		TextView credit = (TextView) start(DialerFragment.TAB_NAME)
				.findViewById(R.id.dialer_credit);
		// Credit "12.50" in "USD" from Start.host, shown as currency then amount.
		assertEquals("USD 12.50", credit.getText().toString());
		// The account added last becomes current, and its wrong password makes the server answer
		// an error, which the dialer shows as "-".
		phone.getConfig().addAccount(server.getAddress(), "alice", "wrong");
		credit = (TextView) start(DialerFragment.TAB_NAME).findViewById(
				R.id.dialer_credit);
		assertEquals("-", credit.getText().toString());
	}

	@Test
	public void keysInsertAtCursorAndBackspaceDeletes() throws Exception {
		MainActivity activity = start(DialerFragment.TAB_NAME);
		EditText number = (EditText) activity.findViewById(R.id.dial_sip_number);
		// Each key is found by its view tag, which is the character it types.
		for (String key : new String[] { "1", "2", "3", "*" }) {
			activity.getWindow().getDecorView().findViewWithTag(key)
					.performClick();
		}
		assertEquals("123*", number.getText().toString());
		// Selecting 1 to 3 covers "23", so "#" replaces it: "123*" becomes "1#*".
		number.setSelection(1, 3);
		activity.getWindow().getDecorView().findViewWithTag("#").performClick();
		assertEquals("1#*", number.getText().toString());
		// A bare cursor after "#" makes backspace delete the one character before it: "1#*"
		// becomes "1*".
		number.setSelection(2);
		activity.findViewById(R.id.backspace).performClick();
		assertEquals("1*", number.getText().toString());
		// With a selection, backspace deletes the whole selection rather than one character.
		number.setSelection(0, 2);
		activity.findViewById(R.id.backspace).performClick();
		assertEquals("", number.getText().toString());
	}

	@Test
	public void callButtonCallsTypedNumberOnCurrentAccount() throws Exception {
		MainActivity activity = start(DialerFragment.TAB_NAME);
		activity.findViewById(R.id.dial_audio).performClick();
		// With the number field empty, no call is placed and calledNumber stays null.
		assertNull(phone.calledNumber);
		((EditText) activity.findViewById(R.id.dial_sip_number))
				.setText("5550199");
		activity.findViewById(R.id.dial_audio).performClick();
		assertEquals("5550199", phone.calledNumber);
		// The typed number goes out on account 0, the only one added.
		assertEquals(phone.getCurrentAccountId(), phone.calledAccountId);
	}

	@Test
	public void listsContactsByNameAndFilters() throws Exception {
		MainActivity activity = start(ContactFragment.TAB_NAME);
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		// The provider got Carol, alice, Bob in that order; the list is sorted ignoring case, and
		// Bob appears although he has only a name row.
		assertEquals("[alice, Bob, Carol]", items(list));
		((EditText) activity.findViewById(R.id.contact_filter)).setText("c");
		// ArrayAdapter publishes filter results through the main looper, so it must be idled
		// before the list changes.
		shadowOf(Looper.getMainLooper()).idle();
		// "c" matches only names starting with c, ignoring case.
		assertEquals("[Carol]", items(list));
	}

	/**
	 * Joins the adapter's items, each as its toString, into the form "[a, b]" for one assert.
	 */
	private static String items(ListView list) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
		}
		return "[" + items + "]";
	}

	@Test
	public void callsChosenContactNumber() throws Exception {
		ListView list = (ListView) start(ContactFragment.TAB_NAME)
				.findViewById(R.id.contacts_list);
		// Position 1 is Bob, who has no numbers, so no dialog opens.
		list.performItemClick(null, 1, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// alice has a SIP address and a work number; her choice dialog lists SIP first.
		list.performItemClick(null, 0, 0);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SIP", types.getListView().getItemAtPosition(0));
		shadowOf(types).clickOnItem(0);
		assertEquals("alice@127.0.0.1", phone.calledNumber);
		list.performItemClick(null, 0, 0);
		// Item 1 is her phone type; it holds one number, so that number is called with no second
		// dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("5550201", phone.calledNumber);

		// Carol's item 0 is her mobile type with two numbers, so a second dialog asks which one;
		// its item 1 is 5550102.
		list.performItemClick(null, 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, numbers.getListView().getCount());
		shadowOf(numbers).clickOnItem(1);
		assertEquals("5550102", phone.calledNumber);
	}

	@Test
	public void callbackButtonWaitsForServerAnswer() throws Exception {
		MainActivity activity = start(CallbackFragment.TAB_NAME);
		((EditText) activity.findViewById(R.id.your_number)).setText("5550100");
		((EditText) activity.findViewById(R.id.destination)).setText("5550200");
		Button button = (Button) activity
				.findViewById(R.id.main_callback_button);
		button.performClick();
		// The click starts a background request, and the button stays disabled until the answer
		// arrives.
		assertFalse(button.isEnabled());
		Start.settle();
		assertTrue(button.isEnabled());
		// The server echoes the login user and the two numbers in the order they were sent.
		assertEquals("Callback for alice: calling 5550100, then 5550200",
				((TextView) activity.findViewById(R.id.error_callback))
						.getText().toString());
	}
}
