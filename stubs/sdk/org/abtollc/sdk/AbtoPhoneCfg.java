/*
 * Stand-in for the SIP SDK's configuration: the SIP accounts, each a domain,
 * a user name and a password (the account's public data).
 */
package org.abtollc.sdk;

import java.util.ArrayList;
import java.util.List;

public class AbtoPhoneCfg {
	public static class Account {
		public String domain;
		public String userName;
		public String data;
	}

	final List<Account> accounts = new ArrayList<Account>();

	public long addAccount(String domain, String userName, String password) {
		Account account = new Account();
		account.domain = domain;
		account.userName = userName;
		account.data = password;
		accounts.add(account);
		return accounts.size() - 1;
	}

	public Account getAccount(long id) {
		return accounts.get((int) id);
	}

	public String getAccountUserName(int id) {
		return getAccount(id).userName;
	}

	public String getAccountDomain(int id) {
		return getAccount(id).domain;
	}
}
