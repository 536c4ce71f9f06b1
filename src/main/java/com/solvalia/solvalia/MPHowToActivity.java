/*
 * Shows a single HowtoFragment with a button that closes the screen, and reports a "How-to" screen
 * view to analytics each time it resumes. Fonts come from Calligraphy, set up in onCreate and
 * applied through the context wrapped in attachBaseContext. switchContent is the one way content
 * enters the frame; it empties the fragment back stack first.
 */
package com.solvalia.solvalia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvalia.application.MyApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPHowToActivity extends FragmentActivity {

	HowtoFragment howtoFragment;
	private Fragment contentFragment;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to);
		// Makes Raleway-Regular the default font for views that set no fontPath attribute.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Raleway-Regular.ttf")
				.setFontAttrId(R.attr.fontPath).build());
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		trackScreen();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Any exception while getting the tracker or sending the hit is swallowed, so analytics can
	 * never stop the screen from resuming.
	 */
	private void trackScreen() {
		// Get tracker.
		try {
			Tracker t = ((MyApplication) getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName("How-to");
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
			// Extra log line only in test mode, to confirm the hit in logcat.
			if (MyApplication.inTestMode())
				Log.e("TRACKGA", "screen : How-to");
		} catch (Exception e) {

		}
	}

	private void initUI() {

		howtoFragment = HowtoFragment.newInstance();
		switchContent(howtoFragment, "home_fragment");

		Button find = (Button) findViewById(R.id.bt_find);
		String txt = getResources().getString(R.string.MPHowToActivity_find).toUpperCase();
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(txt);
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
		try {
			// The first word is set in the heavy font; with no space in the text, indexOf gives
			// -1, setSpan throws, and the label stays plain.
			sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
		}
		find.setText(sBuilder);

		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Replaces whatever is in howto_frame and records the fragment in contentFragment; a null
	 * fragment still clears the back stack but leaves the frame as it is.
	 */
	public void switchContent(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// popBackStackImmediate returns false once the stack is empty, so the loop pops every
		// entry synchronously before the replace.
		while (fragmentManager.popBackStackImmediate()) {
			// Clear the back stack
		}
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// The replace is not added to the back stack, so Back leaves the activity instead of
			// returning to earlier content.
			transaction.replace(R.id.howto_frame, fragment, tag);
			transaction.commit();
			contentFragment = fragment;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	public void setNexTitle(){
		
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the configured fonts to inflated views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

	}

}
