// Stand-in for the Caldroid calendar fragment: shows the month given by its arguments (MONTH is
// 1-based) as rows of day cells built in code, colours the days given to
// setBackgroundResourceForDate, and reports a tapped day to the listener. Each day cell's text and
// content description are its day number, its tag is "day_" + day number.
package com.roomorama.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CaldroidFragment extends Fragment {

    public static final String MONTH = "month";
    public static final String YEAR = "year";

    private CaldroidListener caldroidListener;
    /** Background resource per day, keyed by "yyyy-M-d". */
    private final Map<String, Integer> backgrounds = new HashMap<String, Integer>();
    /** Day cells of the shown month, by day number. */
    private final Map<Integer, TextView> cells = new HashMap<Integer, TextView>();
    private int month;
    private int year;

    public void setCaldroidListener(CaldroidListener listener) {
        caldroidListener = listener;
    }

    public void setBackgroundResourceForDate(int resId, Date date) {
        backgrounds.put(key(date), resId);
    }

    public void refreshView() {
        if (getView() == null) {
            return;
        }
        applyBackgrounds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Calendar cal = Calendar.getInstance();
        Bundle args = getArguments();
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);
        if (args != null) {
            month = args.getInt(MONTH, month);
            year = args.getInt(YEAR, year);
        }
        cal.clear();
        cal.set(year, month - 1, 1);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        // There are no arrows to change month here, unlike Caldroid; the shown month is fixed by
        // the arguments.
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.getTime()));
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Weeks start on Sunday.
        LinearLayout header = newRow(context, root);
        // The start day is fixed here, while Caldroid reads it from its START_DAY_OF_WEEK
        // argument.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            newCell(context, header).setText(weekdays[d]);
        }

        cells.clear();
        int offset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        // Cells before day 1 and after the last day stay blank and unclickable, and the loop pads
        // the last row to seven cells; Caldroid fills such cells with the neighbouring months'
        // dates.
        for (int i = 0; i < offset + days || i % 7 != 0; i++) {
            if (i % 7 == 0) {
                row = newRow(context, root);
            }
            TextView cell = newCell(context, row);
            int day = i - offset + 1;
            if (day >= 1 && day <= days) {
                setUpDayCell(cell, day);
            }
        }
        applyBackgrounds();
        return root;
    }

    private void setUpDayCell(TextView cell, final int day) {
        cell.setText(String.valueOf(day));
        cell.setContentDescription(String.valueOf(day));
        cell.setTag("day_" + day);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caldroidListener != null) {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(year, month - 1, day, 0, 0, 0);
                    caldroidListener.onSelectDate(c.getTime(), v);
                }
            }
        });
        cells.put(day, cell);
    }

    private void applyBackgrounds() {
        for (Map.Entry<Integer, TextView> e : cells.entrySet()) {
            Integer resId = backgrounds.get(year + "-" + month + "-" + e.getKey());
            e.getValue().setBackgroundResource(resId == null ? 0 : resId);
        }
    }

    private static String key(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static LinearLayout newRow(Context context, LinearLayout root) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static TextView newCell(Context context, LinearLayout row) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, pad, 0, pad);
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }
}
