// Stand-in for Google Play services auth: gives an OAuth token for an account name.
// There is no Google account here: only the account a test set on PlusClient gets a token
// ("google-token-" + account name), even after the app cleared it as default account.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.plus.PlusClient;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * scope is ignored here, while Play services issues the token for that scope.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		String known = PlusClient.getTestAccountName();
		if (known == null || !known.equals(accountName)) {
			throw new GoogleAuthException("Unknown account: " + accountName);
		}
		return "google-token-" + accountName;
	}
}
