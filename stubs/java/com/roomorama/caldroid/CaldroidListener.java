// Stand-in for the Caldroid calendar listener: told which day the user tapped.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

    public abstract void onSelectDate(Date date, View view);
}
