/*
 * Sets up the app's environment under Robolectric and prints what each tab shows. host() starts
 * the billing server, registers its address as alice's SIP account with the phone, and fills the
 * contacts provider; it must run before the activity is created so the dialer's credit request and
 * the contacts query find their data. settle() runs main-looper work and waits for the serial
 * AsyncTask queue, and tabs() finds the tab host in the content view.
 */
package com.quaderex.inicio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaderex.inicio.activity.MainActivity;

import host.BillingServer;
import host.ContactsProvider;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.abtollc.sdk.AbtoApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the billing-server and contacts
 * stand-ins, the SIP account pointed at the server, then MainActivity, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Sets up the stand-ins and the account "alice" / "secret". */
	public static BillingServer host() throws Exception {
		BillingServer server = new BillingServer();
		// The server accepts only the password's MD5 in uppercase hex, while the phone is given
		// the plain password.
		server.addAccount("alice", "secret", "12.50", "USD");
		((AbtoApplication) RuntimeEnvironment.getApplication())
				.getAbtoPhone().getConfig()
				.addAccount(server.getAddress(), "alice", "secret");
		// Registered under the contacts authority so that queries on Data.CONTENT_URI reach it.
		Robolectric.setupContentProvider(ContactsProvider.class,
				ContactsContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication()
				.getContentResolver();
		// Contact 1 is Carol with two mobile numbers and one home number; 2 is alice with a SIP
		// address and a work number; 3 is Bob with only a name row.
		ContactsProvider.add(resolver, 1, "Carol", Phone.CONTENT_ITEM_TYPE,
				"5550101", Phone.TYPE_MOBILE);
		ContactsProvider.add(resolver, 1, "Carol", Phone.CONTENT_ITEM_TYPE,
				"5550102", Phone.TYPE_MOBILE);
		ContactsProvider.add(resolver, 1, "Carol", Phone.CONTENT_ITEM_TYPE,
				"5550103", Phone.TYPE_HOME);
		ContactsProvider.add(resolver, 2, "alice",
				SipAddress.CONTENT_ITEM_TYPE, "alice@127.0.0.1", 0);
		ContactsProvider.add(resolver, 2, "alice", Phone.CONTENT_ITEM_TYPE,
				"5550201", Phone.TYPE_WORK);
		ContactsProvider.add(resolver, 3, "Bob",
				StructuredName.CONTENT_ITEM_TYPE, "Bob", 0);
		return server;
	}

	/**
	 * Runs the pending main-thread work, waits for the background tasks it
	 * started, then shows their results.
	 */
	public static void settle() throws Exception {
		// Runs pending main-thread work first, since that is what queues background tasks.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty task queued behind them on the serial executor: once it has run, every task
		// queued before it has finished. Tasks sent to another executor are not waited for.
		FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		// Throws TimeoutException if the queue has not drained within 10 seconds.
		done.get(10, TimeUnit.SECONDS);
		// AsyncTask posts onPostExecute to the main looper, so a second idle delivers the results
		// to the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static TabHost tabs(Activity activity) {
		// setContentView made the tab host the content view, so it is child 0 of
		// android.R.id.content.
		return (TabHost) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Asserts nothing: it prints each tab's contents to show the screens.
	 */
	@Test
	public void start() throws Exception {
		BillingServer server = host();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TabHost tabs = tabs(activity);
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			settle();
			System.out.println("Tab " + tabs.getCurrentTabTag() + ":");
			print(activity.findViewById(R.id.tab_container));
		}
		server.stop();
	}

	private static void print(View view) {
		// Checked before ViewGroup because a ListView is also a group; its adapter's items are
		// printed rather than its laid-out child rows.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  Contact " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + " "
					+ (text.getHint() == null ? "" : "(" + text.getHint() + ") ")
					+ text.getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
