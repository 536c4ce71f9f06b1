/*
 * Shows the terms screen: a title whose first word is colored yellow, a scrollable terms text, and
 * a close button that finishes the activity.
 */
package com.solvalia.solvalia;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Terms Activity
 *
 */
public class MPTermsActivity extends MPUserManager {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_conditions);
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

	private void initUI() {


		TextView title = (TextView) findViewById(R.id.title);
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		String txt = getResources().getString(R.string.MPTermsActivity_terms);
		sBuilder.append(txt);
		ForegroundColorSpan fcs = new ForegroundColorSpan(
                getResources().getColor(R.color.txtYellow));
		try {
			// The color covers the title up to its first space; for "Terms and conditions" that is
			// indices 0 to 5, "Terms". With no space, indexOf gives -1, setSpan throws, the
			// exception is caught and the title stays uncolored.
			sBuilder.setSpan(fcs, 0, txt.indexOf(" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} catch (Exception e) {
		}
		title.setText(sBuilder);

		TextView terms = (TextView) findViewById(R.id.terms);
		// ScrollingMovementMethod lets the TextView scroll its own long text.
		terms.setMovementMethod(new ScrollingMovementMethod());

		final Button bt_close = (Button) findViewById(R.id.bt_close);
		// The close label is taken from the layout and upper-cased in code.
		bt_close.setText(bt_close.getText().toString().toUpperCase());
		bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
