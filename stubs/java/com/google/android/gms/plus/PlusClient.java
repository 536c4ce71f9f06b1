// Stand-in for Google Play services plus: the Google sign-in client.
// There is no Google account here: a test sets one with setTestAccount. connect() signs in with it
// (onConnected) unless it was cleared as default account; otherwise it reports SIGN_IN_REQUIRED
// (onConnectionFailed), whose resolution picks the test account again. Callbacks run synchronously.
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * The actions are ignored here; the real builder sends them with the sign-in request.
		 */
		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	// The device's account, set by tests only.
	private static String testAccountName;
	private static Person testPerson;
	private static boolean accountForgotten;

	/** Test hook: the Google account sign-in uses from now on. */
	public static synchronized void setTestAccount(String accountName, String id, String givenName,
			String familyName, int gender) {
		testAccountName = accountName;
		testPerson = new Person(id, new Person.Name(givenName, familyName), gender);
		accountForgotten = false;
	}

	/** Test hook: no Google account any more. */
	public static synchronized void clearTestAccount() {
		testAccountName = null;
		testPerson = null;
		accountForgotten = false;
	}

	/** Used by GoogleAuthUtil: the test account name, even when cleared as default account; null if none. */
	public static synchronized String getTestAccountName() {
		return testAccountName;
	}

	/** Used by ConnectionResult's resolution: the user picks the test account. False if there is none. */
	public static synchronized boolean pickTestAccount() {
		if (testAccountName == null) {
			return false;
		}
		accountForgotten = false;
		return true;
	}

	private static synchronized boolean hasSignedInAccount() {
		return testAccountName != null && !accountForgotten;
	}

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private boolean connected;
	private String accountName;
	private Person person;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		if (connected) {
			return;
		}
		if (hasSignedInAccount()) {
			synchronized (PlusClient.class) {
				accountName = testAccountName;
				person = testPerson;
			}
			connected = true;
			if (callbacks != null) {
				callbacks.onConnected(null);
			}
		} else if (failedListener != null) {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
		}
	}

	public void disconnect() {
		connected = false;
		accountName = null;
		person = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		// Always false here, since connect() reports its outcome before returning; the real client
		// is connecting until its callback runs.
		return false;
	}

	public void clearDefaultAccount() {
		synchronized (PlusClient.class) {
			accountForgotten = true;
		}
	}

	public String getAccountName() {
		return accountName;
	}

	public Person getCurrentPerson() {
		return person;
	}
}
