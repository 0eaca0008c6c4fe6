/*
 * Lets the user ask the server to call them back and connect them to a destination number. The
 * button runs callback(), which reads the current account's user name and MD5-hashed account data
 * from the phone SDK config. It joins these with the two entered numbers into one pipe-separated
 * string and hands that to CallbackTask. The task sends the string as an HTTP GET query parameter
 * to the account's domain on a background thread. The server's reply, or the exception text, then
 * appears in the error field and the button is re-enabled.
 */
package com.quaderex.inicio.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaderex.inicio.R;
import com.quaderex.inicio.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CallbackFragment extends Fragment {
	public static final String TAB_NAME = "Callback";
	/**
	 * Query parameter name that carries the whole pipe-separated request string.
	 */
	private static final String L_PARAM_NAME = "l";
	private EditText destinationField;
	private EditText yourNumberField;
	private Button callbackButton;
	private MainActivity activity;
	private TextView errorField;

	public CallbackFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.callback_fragment, container,
				false);
		yourNumberField = (EditText) view.findViewById(R.id.your_number);
		destinationField = (EditText) view.findViewById(R.id.destination);
		callbackButton = (Button) view.findViewById(R.id.main_callback_button);
		errorField = (TextView) view.findViewById(R.id.error_callback);
		// Enabled on every view creation because callback() disables it until the task finishes.
		callbackButton.setEnabled(true);
		callbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback(callbackButton);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the reply left by the last request whenever the fragment comes back to the
		// foreground.
		errorField.setText("");
	}

	/**
	 * Sends a callback request for the entered own and destination numbers.
	 * 
	 * @param view
	 */
	public void callback(View view) {

		AbtoPhone abtoPhone = ((AbtoApplication) getActivity()
				.getApplication()).getAbtoPhone();
		AbtoPhoneCfg cfg = abtoPhone.getConfig();

		// The SDK's current account id is a long, but getAccountUserName takes an int, hence the
		// cast.
		String login = cfg.getAccountUserName((int) abtoPhone
				.getCurrentAccountId());
		String pass = md5(cfg.getAccount(abtoPhone.getCurrentAccountId()).data);
		String yournumber = "|" + yourNumberField.getText().toString();
		String destination = destinationField.getText().toString();
		CallbackTask task = new CallbackTask();
		// Fields are joined in the order login, hash, own number, destination; user u1, hash H,
		// own number 555 and destination 777 give u1|H|555|777. Empty fields still keep their
		// separators.
		task.execute(login + "|" + pass + yournumber + "|" + destination);
		// Blocks a second request until onPostExecute re-enables the button.
		callbackButton.setEnabled(false);
	}

	public String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF maps a signed byte to 0-255, so byte -1 gives ff, not
				// ffffffff. Byte 0x0A gives a and is padded to 0a, so the 16 digest bytes always
				// give 32 characters before upper-casing.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString().toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when no MD5 provider exists; the request then carries an empty hash.
		return "";
	}

	private class CallbackTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Stays empty when no parameter was passed or the status is not 200, so the field is
			// simply cleared. An exception replaces it with the exception text.
			String readText = "";
			HttpUriRequest req = null;
			HttpClient httpClient = new DefaultHttpClient();
			if (params.length > 0) {
				try {

					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair(L_PARAM_NAME, params[0]));

					AbtoPhone abtoPhone = ((AbtoApplication) getActivity()
							.getApplication()).getAbtoPhone();
					AbtoPhoneCfg cfg = abtoPhone.getConfig();

					URI uri = new URI("http://"
							+ cfg.getAccountDomain((int) abtoPhone
									.getCurrentAccountId())
							+ "/mbilling/index.php/call0800Web/callback/?"
							+ URLEncodedUtils.format(param, "utf-8"));

					req = new HttpGet(uri);

					HttpResponse response = httpClient.execute(req);
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					if (response.getStatusLine().getStatusCode() == 200) {

						String line = "";

						while ((line = rd.readLine()) != null) {
							readText += line;
						}

					}
					rd.close();
				} catch (Exception e) {
					readText = e.toString();
				}
			}
			// Runs on every path, including after an exception, to release the client's
			// connections.
			httpClient.getConnectionManager().shutdown();
			return readText;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it may update the views.
			errorField.setText(result);
			callbackButton.setEnabled(true);
			super.onPostExecute(result);
		}
	}
}
