// Stand-in for Google Play services: the outcome of a sign-in connection attempt.
// Resolving SIGN_IN_REQUIRED is where a user picks an account: the test account (if any) becomes
// the signed-in account again and an activity is started for result, whose result the caller
// handles by reconnecting. With no test account there is nothing to pick.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.plus.PlusClient;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	/**
	 * True only for SIGN_IN_REQUIRED here; the library answers by whether a resolution
	 * PendingIntent came with the result.
	 */
	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution() || !PlusClient.pickTestAccount()) {
			throw new IntentSender.SendIntentException("No account to sign in with");
		}
		activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
