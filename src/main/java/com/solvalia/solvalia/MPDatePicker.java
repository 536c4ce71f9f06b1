/*
 * Lets the user pick the day and a quarter-hour time for either the start or the end of the shared
 * search filter, chosen by the "source" extra. onCreate loads the current date from MPFilterSearch
 * and builds the screen. The Caldroid calendar and the TimePicker take turns on screen: choosing a
 * day flips `step` to the time view, and the back button flips it back. Apply merges the chosen
 * day with the picked hour and quarter, writes the result back to the filter, flags it for update
 * and closes the screen.
 */
package com.solvalia.solvalia;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvalia.solvalia.api.MPFilterSearch;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPDatePicker extends MPUserManager {
	
	private Button back;
	private FrameLayout frame;
	/**
	 * Embedded month view; initCalendar creates it, and the listener recolours days on it.
	 */
	CaldroidFragment caldroidFragment;
	/**
	 * Set to the stored filter date in onCreate; it supplies the month and year shown first and
	 * the starting hour and quarter on the TimePicker.
	 */
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf;
	String source;
	/**
	 * Day currently chosen; only its date part survives Apply, since hour, minute, second and
	 * millisecond are overwritten there.
	 */
	Date selDate;
	TimePicker tp;
	/**
	 * 1 means the calendar is shown, 2 means the time picker is shown; showTimeOrCal toggles it.
	 */
	private int step;
	/** Hours/minutes will only be displayed every 15 min. */
	private static final int TIME_PICKER_INTERVAL = 15;
	/** Values for use when setting up TimePicker minute spinner. */
	private static final String[] DISPLAYED_MINS = {"0", "15", "30", "45"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_picker);
		step = 1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			source = extras.getString("source");
		}
		// Any source other than "from" (case-insensitive) edits the end date.
		selDate = (source.equalsIgnoreCase("from") ? MPFilterSearch.getInstance().getFrom() : MPFilterSearch.getInstance().getTo());
		cal.setTime(selDate);
		sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    try{
	    // Looks up the platform's internal id for the minute spinner by reflection; if that class,
	    // field or view is missing, the exception is printed and the spinner keeps the setup from
	    // initPickers.
	    Class<?> classForid = Class.forName("com.android.internal.R$id");
	    Field field = classForid.getField("minute");
	    NumberPicker mMinuteSpinner = (NumberPicker) tp.findViewById(field.getInt(null));
	    mMinuteSpinner.setMinValue(0);
	    // With a 15 minute interval this gives 60 / 15 - 1 = 3, so the spinner holds indices 0 to
	    // 3 and its value is a quarter index, not minutes.
	    mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
	    List<String> displayedValues = new ArrayList<String>();
	    // Produces the labels "00", "15", "30", "45"; this runs after onCreate, so when the lookup
	    // succeeds these zero-padded labels replace the ones set in initPickers.
	    for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
	        displayedValues.add(String.format("%02d", i));
	    }
	    mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}

	private void initUI() {
		frame = (FrameLayout) findViewById(R.id.calendar1);
		back = (Button) findViewById(R.id.bt_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeOrCal();
			}
		});
		
		tp = (TimePicker) findViewById(R.id.dp_timepicker);
		tp.setIs24HourView(true);
		TextView subtitle= (TextView) findViewById(R.id.dp_title);
		String txt="";
		// Picks the arrival or departure title from the same "from" test used for the date.
		if(source.equalsIgnoreCase("from")){
			txt = getResources().getString(R.string.MPDatePickerActivity_arrival);
		}else{
			txt = getResources().getString(R.string.MPDatePickerActivity_departure);
		}
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(txt);
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
		try {
			// Sets the first word in the heavy font, e.g. "Check in" gets a span over 0 to 5. With
			// no space, indexOf gives -1, setSpan throws, and the title stays in the plain font.
			sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
		}
		subtitle.setText(sBuilder);

		initCalendar();
		initPickers();

		Button close = (Button) findViewById(R.id.bt_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btApply = (Button) findViewById(R.id.bt_setdate);
		btApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The minute spinner holds a quarter index, so it is mapped back to minutes: index
				// 3 gives 45. With hour 18, the saved time is 18:45:00.000 on the chosen day.
				int min = tp.getCurrentMinute();
				switch(min){
				case 1: min = 15;break;
				case 2: min = 30; break;
				case 3: min = 45;break;
				default: min = 0;break;
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(selDate);
				calendar.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
				calendar.set(Calendar.MINUTE, min);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				if (source.equalsIgnoreCase("from")) {
					MPFilterSearch.getInstance().setFrom(calendar.getTime());
				} else {
					MPFilterSearch.getInstance().setTo(calendar.getTime());
				}
				// Set after the new date is stored, so whoever reads the filter next knows it
				// changed.
				MPFilterSearch.getInstance().setHaveToUpdate(true);
				finish();
			}
		});
		txt = btApply.getText().toString();
		SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
		sBuilder1.append(txt);
		try {
			// Math.max turns a missing space into 0 so the span end is never negative.
			sBuilder1.setSpan(typefaceSpan, 0,  Math.max(0,txt.indexOf(" ")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
		}
		btApply.setText(sBuilder1);
	}

	private void initCalendar() {
		// Setup caldroid as embedded fragment
		caldroidFragment = new CaldroidFragment();
		Bundle args = new Bundle();
		// Calendar months start at 0 while Caldroid's MONTH argument starts at 1, so January (0)
		// is passed as 1.
		args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
		args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
		caldroidFragment.setArguments(args);
		// Attach to the activity
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, caldroidFragment);
		t.commit();
		// Highlight the selected date and setup listener
		caldroidFragment.setBackgroundResourceForDate(R.color.bgGreen, selDate);
		caldroidFragment.refreshView();
		caldroidFragment.setCaldroidListener(listener);

	}

	private void initPickers() {
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		// Rounds the stored minute down to a quarter index, e.g. 40 / 15 = 2, which shows "30".
		tp.setCurrentMinute(cal.get(Calendar.MINUTE) / TIME_PICKER_INTERVAL);
		final NumberPicker startMinSpiner = getMinuteSpinner(tp);
		// The reflective lookup can return null, and then the spinner keeps its full 0 to 59
		// range.
		if (startMinSpiner != null) {
			startMinSpiner.setMinValue(0);
			startMinSpiner.setMaxValue(DISPLAYED_MINS.length - 1);
			startMinSpiner.setDisplayedValues(DISPLAYED_MINS);
		}
	}

	final CaldroidListener listener = new CaldroidListener() {
		@Override
		public void onSelectDate(Date date, View view) {
			// The old day is cleared before selDate is replaced, so only one day stays green; the
			// view then moves on to the time step.
			caldroidFragment.setBackgroundResourceForDate(R.color.white, selDate);
			selDate = date;
			caldroidFragment.setBackgroundResourceForDate(R.color.bgGreen, selDate);
			caldroidFragment.refreshView();
			showTimeOrCal();
		}
	};

	private void showTimeOrCal() {
		// Each call flips between the two steps: from 1 the back button and time picker show and
		// the calendar hides, and from 2 it is the other way round.
		step = (step == 1 ? 2 : 1);
		back.setVisibility(step == 1 ? View.GONE : View.VISIBLE);
		tp.setVisibility(step == 1 ? View.GONE : View.VISIBLE);
		frame.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
	}

	private NumberPicker getMinuteSpinner(TimePicker t) {
		NumberPicker picker;
		try {
			// getDeclaredField looks only at the runtime class itself; any failure logs and yields
			// null, which initPickers checks.
			Field f = t.getClass().getDeclaredField("mMinuteSpinner");
			f.setAccessible(true);
			picker = (NumberPicker) f.get(t);
		} catch (Exception e) {
			Log.e("timepicker", "field name has been changed, check grepcode");
			picker = null;
		}
		return picker;
	}

}
