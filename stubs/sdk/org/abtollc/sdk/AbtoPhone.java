/*
 * Stand-in for the SIP SDK's phone: no SIP stack, it keeps the accounts'
 * configuration and records the last call it was asked to place.
 */
package org.abtollc.sdk;

public class AbtoPhone {
	private final AbtoPhoneCfg config = new AbtoPhoneCfg();
	public String calledNumber;
	public long calledAccountId = -1;

	public AbtoPhoneCfg getConfig() {
		return config;
	}

	/** The account added last. */
	public long getCurrentAccountId() {
		return config.accounts.size() - 1;
	}

	/**
	 * Records the call only; the SDK's startCall places one.
	 */
	public void startCall(String number, long accountId) {
		calledNumber = number;
		calledAccountId = accountId;
	}
}
