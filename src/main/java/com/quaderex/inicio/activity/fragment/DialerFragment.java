/*
 * Drives a keypad dialer and shows the current account's credit. The layout's buttons call
 * onKeyPress, backSpace and dialAudio. These edit the number field around its selection or pass
 * the typed URI to the activity's startAudioCall. Every onResume builds a login|MD5-hash string
 * from the SDK account config and starts GetCreditTask. That task fetches a text reply from the
 * account's domain, extracts the [credit] and [currency] entries, and shows something like USD
 * 12.5. It shows "..." while waiting and "-" when no credit entry is found.
 */
package com.quaderex.inicio.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class DialerFragment extends Fragment {
	public static final String DIAL_AUDIO_TAG = "dialAudio";
	public static final String DIAL_VIDEO_TAG = "dialVideo";
	public static final String TAB_NAME = "Dialer";
	/**
	 * Query parameter carrying the login|hash credential string to the credit endpoint.
	 */
	private static final String L_PARAM_NAME = "l";
	private EditText callNumberField;
	private MainActivity activity;
	private TextView dialerCredit;

	public DialerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_dial, container, false);
		callNumberField = (EditText) view.findViewById(R.id.dial_sip_number);
		activity = (MainActivity) getActivity();
		dialerCredit = (TextView) view.findViewById(R.id.dialer_credit);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AbtoPhone abtoPhone = ((AbtoApplication) getActivity()
				.getApplication()).getAbtoPhone();
		AbtoPhoneCfg cfg = abtoPhone.getConfig();

		String login = cfg.getAccountUserName((int) abtoPhone
				.getCurrentAccountId());
		String pass = md5(cfg.getAccount(abtoPhone.getCurrentAccountId()).data);

		GetCreditTask task = new GetCreditTask();
		// Refetches the balance on every resume, so the credit shown follows account changes.
		task.execute(login + "|" + pass);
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
				// Masking with 0xFF keeps bytes in 0-255 and the padding makes each byte two
				// digits, so the result is always 32 upper-case hex characters. An empty string is
				// returned only if MD5 is unavailable.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString().toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void onKeyPress(View v) {
		int cursorSelectionEnd = callNumberField.getSelectionEnd();
		int cursorSelectionStart = callNumberField.getSelectionStart();

		Editable text = callNumberField.getEditableText();
		// The pressed key's tag holds the text to insert, for example a digit.
		String tag = (String) v.getTag();
		if (cursorSelectionEnd > cursorSelectionStart) {
			// A selection is replaced by the tag. With text 123, selection 1 to 3 and tag 5, the
			// text becomes 15 and the cursor lands at 2. The cursor always moves one place,
			// matching a one-character tag.
			text.replace(cursorSelectionStart, cursorSelectionEnd, tag);
			cursorSelectionStart++;
		} else if (cursorSelectionStart > cursorSelectionEnd) {
			// A backward selection, with start after end, is normalised by replacing from end to
			// start and placing the cursor one past end.
			text.replace(cursorSelectionEnd, cursorSelectionStart, tag);
			cursorSelectionStart = cursorSelectionEnd + 1;
		} else {
			text.insert(cursorSelectionStart, tag);
			cursorSelectionStart++;
		}

		callNumberField.setText(text.toString());
		// The selection is set after setText because setText moves the cursor.
		callNumberField.setSelection(cursorSelectionStart);
	}

	public void dialAudio(View v) {
		String callUri = callNumberField.getText().toString();
		if (callUri.length() == 0)
			return;
		// The button is disabled only while startAudioCall runs and is re-enabled as soon as it
		// returns. Empty input is ignored above.
		v.setEnabled(false); // disable call button, wait for result
		activity.startAudioCall(callUri);

		v.setEnabled(true);
	}

	public void backSpace(View v) {
		String numberStr;
		numberStr = callNumberField.getText().toString();

		int start = callNumberField.getSelectionStart();
		int end = callNumberField.getSelectionEnd();
		// With no selection, the character before the cursor is removed and the cursor steps back
		// one. At position 0 nothing is deleted.
		if (start == end && start != 0) {
			numberStr = callNumberField.getText().delete(start - 1, start)
					.toString();
			callNumberField.setText(numberStr);
			callNumberField.setSelection(start - 1);
		} else {
			// A selection is deleted as a whole and the cursor left at its start.
			numberStr = callNumberField.getText().delete(start, end).toString();
			callNumberField.setText(numberStr);
			callNumberField.setSelection(start);
		}
	}

	private class GetCreditTask extends AsyncTask<String, Void, String> {
		/**
		 * The reply is expected to contain entries like [credit] => 12.5 and [currency] => USD,
		 * each ending at the next bracket.
		 */
		private static final String CREDIT_TAG = "[credit]";
		private static final String CURRENCY_TAG = "[currency]";
		private static final String PARAM_DIVIDER = "=>";

		@Override
		protected String doInBackground(String... params) {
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
							+ "/mbilling/index.php/mBillingSoftphone/read/?"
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
				}
			}
			httpClient.getConnectionManager().shutdown();
			return parseCredit(readText);
		}

		private String parseCredit(String input) {
			String res = null;

			// For the reply ( [credit] => 12.5 [currency] => USD ), the tags are "[credit] => 12.5
			// " and "[currency] => USD ". The values are 12.5 and USD, and the result is "USD
			// 12.5".
			String tag = getTag(input, CREDIT_TAG);
			if (tag != null) {
				res = getTagValue(tag);
				String tagCurr = getTag(input, CURRENCY_TAG);
				if (tagCurr != null) {
					String tagCurrVal = getTagValue(tagCurr);
					if (tagCurrVal != null) {
						// Currency goes first; without a currency value only the bare credit
						// number is returned.
						res = String.format("%1$s %2$s", tagCurrVal, res);
					}
				}
			}
			return res;
		}

		private String getTag(String src, String tagName) {
			String res = null;
			int startIndex = src.indexOf(tagName);
			if (startIndex != -1) {
				Set<Integer> l = new HashSet<Integer>();
				// Searching from startIndex + 1 skips the tag's own opening bracket, so the next
				// [, (, ) or < marks its end.
				l.add(src.indexOf("[", startIndex + 1));
				l.add(src.indexOf("(", startIndex + 1));
				l.add(src.indexOf(")", startIndex + 1));
				l.add(src.indexOf("<", startIndex + 1));
				// Removes the -1 for delimiters that were not found, so the minimum is only taken
				// over real positions.
				l.remove(-1);

				int endIndex = -1;
				if (l.size() > 0) {
					endIndex = Collections.min(l);
				}

				if (endIndex != -1) {
					res = src.substring(startIndex, endIndex);
				} else {
					// With no delimiter after the tag, everything up to the end of the reply is
					// taken.
					res = src.substring(startIndex);
				}

			}
			return res;
		}

		private String getTagValue(String tag) {
			String res = null;
			// Spaces are removed first, so "[credit] => 12.5" becomes "[credit]=>12.5". This also
			// strips spaces inside the value.
			String tagWithOutSpaces = tag.replaceAll(" ", "");
			int startIndex = tagWithOutSpaces.indexOf(PARAM_DIVIDER);
			if (startIndex != -1) {
				// Null is returned when => is missing or nothing follows it.
				if (tagWithOutSpaces.length() > (startIndex + PARAM_DIVIDER
						.length())) {
					res = tagWithOutSpaces.substring(startIndex
							+ PARAM_DIVIDER.length());
				}
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			if (dialerCredit != null)
				dialerCredit.setText("...");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialerCredit != null) {
				if (result != null) {
					dialerCredit.setText(result);
				} else {

					// Shown when the reply had no credit entry or the request failed.
					dialerCredit.setText("-");
				}
			}
			super.onPostExecute(result);
		}
	}
}
