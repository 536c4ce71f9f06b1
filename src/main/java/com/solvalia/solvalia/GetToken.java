/*
 * Fetches a Google OAuth token off the UI thread for the account name given as the first execute
 * argument, using MPUserManager's scopes. A Play services availability error shows an error dialog
 * on the UI thread. A user-recoverable auth error launches the consent screen. In those cases, and
 * on I/O or other auth errors, the token stays null. onPostExecute hands the result, null
 * included, to createUser.
 */
package com.solvalia.solvalia;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

class GetToken extends AsyncTask<String, Void, String>
{

  public MPUserManager obj;
  public GetToken(MPUserManager ctx) {
    this.obj = ctx;
  }

  @Override
  protected String doInBackground(String... params) {
    String token = null;

    try {
      // obj serves as the Context, and params[0] is the account name, so execute must get at least
      // one argument.
      token = GoogleAuthUtil.getToken(
          obj,
          params[0],
          MPUserManager.SCOPES);
    } catch (final GooglePlayServicesAvailabilityException playEx) {
      // A dialog is built and shown on the UI thread.
      obj.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          GooglePlayServicesUtil.getErrorDialog(
              playEx.getConnectionStatusCode(),
              obj,
              MPUserManager.AUTH_REQUEST_CODE).show();
        }
      });

    } catch (UserRecoverableAuthException userAuthEx) {
      // The consent screen's result returns to MPUserManager under AUTH_REQUEST_CODE, the same
      // code the error dialog uses.
      obj.startActivityForResult(
          userAuthEx.getIntent(),
          MPUserManager.AUTH_REQUEST_CODE);

    } catch (IOException transientEx) {
    } catch (GoogleAuthException authEx) {
    }

    return token;
  }

  @Override
  protected void onPostExecute(String token) {
    // This runs on the UI thread and receives null whenever any catch branch was taken.
    this.obj.createUser(token);
  }
};
