/*
 * Stand-in for the SIP SDK's application class (the real SDK is not served):
 * it holds the one AbtoPhone of the app.
 */
package org.abtollc.sdk;

import android.app.Application;

public class AbtoApplication extends Application {
	private final AbtoPhone abtoPhone = new AbtoPhone();

	public AbtoPhone getAbtoPhone() {
		return abtoPhone;
	}
}
