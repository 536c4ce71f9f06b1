/*
 * Shows the web page named by the launching intent's "url" extra in a JavaScript-enabled WebView
 * and lets that page drive the app through marked urls, which the inner client catches. A "scan"
 * command starts the card scanner for a result. When the scanner returns, onActivityResult builds
 * a javascript: url that calls the page's fillForm with the card number, expiry and cvv, and loads
 * it into the same WebView. An "addCard" command with argument "1" sets a flag on the shared user
 * object and closes the activity.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPUser;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class MPWebviewActivity extends MPUserManager {

	private String anUrl = null;
	private WebView wv;
	
	/**
	 * Ties the scanner's result back to onActivityResult; results with any other request code are
	 * ignored there.
	 */
	private static final int MY_SCAN_REQUEST_CODE = 500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MY_SCAN_REQUEST_CODE) {
			// With no result extra, such as when the user leaves the scanner, nothing is sent to
			// the page.
			if( data!=null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				StringBuilder resultDisplayStr = new StringBuilder();
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
				resultDisplayStr.append("javascript:fillForm('" + scanResult.cardNumber + "'");
				if (scanResult.isExpiryValid()) {
					// Month and year are zero-padded to two digits, and the year loses 2000: month
					// 3 of 2027 becomes '03','27'. An invalid expiry passes two empty strings, so
					// fillForm always gets four arguments.
					resultDisplayStr.append(",'" + String.format("%02d", scanResult.expiryMonth)+"'"
								+ ",'" + String.format("%02d", scanResult.expiryYear-2000)+"'");
				} else {
					resultDisplayStr.append(",'',''");
				}
				if (!TextUtils.isEmpty(scanResult.cvv)) {
					resultDisplayStr.append(",'" + scanResult.cvv+"');");
				} else {
					resultDisplayStr.append(",'');");
				}
				wv.loadUrl(resultDisplayStr.toString());
			}
		}
	}

	private void initUI() {
		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setLoadsImagesAutomatically(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// This client turns the marked urls into commands; without it they would be loaded as
		// ordinary pages.
		wv.setWebViewClient(new MyBrowser());

		Intent myIntent = getIntent();
		if (myIntent!=null) {
			// With a missing or empty "url" extra the WebView stays blank.
			anUrl = myIntent.getStringExtra("url");
			if (!TextUtils.isEmpty(anUrl)) {
				wv.loadUrl(anUrl);
			}
		}
	}

	private void scanCard() {
		Intent scanIntent = new Intent(MyApplication.getAppContext(), CardIOActivity.class);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
		startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
	}

	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = false;
			// Pages talk to the app through "mobyparkapp::<command>[::<arg>]" urls
			if (url.indexOf("mobyparkapp::")>=0) {
				// "mobyparkapp::addCard::1" splits into [prefix, "addCard", "1"]; whatever comes
				// before the marker stays in params[0] and is never read.
				String[] params = url.split("::");
				if (params.length>=2) {
					// A card is scanned only into the service's own pages.
					if (params[1].equalsIgnoreCase("scan") && (view.getUrl() + "/").startsWith(MPApiClient.getInstance().getUriBase() + "/")) {
						scanCard();
					} else if (params[1].equalsIgnoreCase("addCard") && params.length>2 && params[2].equalsIgnoreCase("1")) {
						MPUser.getInstance().setHtuCbList(true);
						MPWebviewActivity.this.finish();
					}
				}
				// Every marked url is consumed, unknown commands included, so the WebView never
				// tries to load one; all other urls return false and load normally.
				res = true;
			}
			return res;
		}
	}
}
