/*
 * Starts ApiServer on the port given by the "port" system property, or 0 when it is unset. It
 * publishes the server's base as solvalia.uri_base, then builds the launcher, prints the visible
 * texts of its first screen and, once they have loaded, the address suggestions. The server is
 * stopped in finally whatever fails. print walks the view tree depth first and skips hidden
 * branches.
 */
package com.solvalia.solvalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solvalia.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in web service on 127.0.0.1 and the launcher run in
 * Robolectric pointed at it, printing the texts that the first screen shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(Integer.getInteger("port", 0));
        // The property is set before the activity is built on the next step, so it is already in
        // place while the launcher sets up.
        System.setProperty("solvalia.uri_base", server.base());
        try {
            MPPreSearchActivity home = Robolectric.buildActivity(MPPreSearchActivity.class).setup().get();
            System.out.println("Web service: " + server.base());
            System.out.println("Screen: " + home.getTitle());
            print(home.findViewById(android.R.id.content));
            // the address field's places, once the app has downloaded them from the service
            ListAdapter places = ((AutoCompleteTextView) home.findViewById(R.id.address)).getAdapter();
            // Polls for up to 10 seconds. Each pass runs the main looper's pending tasks, then
            // sleeps 50 ms. The loop stops as soon as the adapter holds items; an empty list at
            // the deadline just prints an empty line.
            for (long end = System.currentTimeMillis() + 10000; places.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < places.getCount(); i++) {
                // getView with null convertView and parent inflates a fresh row per item and reads
                // its row_title. The i > 0 test puts ", " only between titles, giving "A, B".
                titles.append(i > 0 ? ", " : "").append(((TextView) places.getView(i, null, null).findViewById(R.id.row_title)).getText());
            }
            System.out.println("Address suggestions: " + titles);
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so an unfilled address field shows as
            // "[hint]"; a missing hint prints "[null]".
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
