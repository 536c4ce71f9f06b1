/*
 * Shows a review form for the last booking in the user's to-review list, lets the user pick a star
 * rank by touch and type a comment, and posts both through the API client. initUI wires every
 * listener and ends by calling updateUI, which loads the last entry of list into booking and
 * resets the form to five stars. Submitting goes through postComment, which is guarded by
 * reqInProcess so only one request runs at a time. On success the reviewed entry is dropped and
 * the review time is stored in shared preferences. The user is then offered the next booking
 * (updateUI runs again) or the screen closes.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPReviewActivity extends SherlockFragmentActivity {
    /**
     * Passed as the request tag to addReview, so requests from this screen are tagged with the
     * class's simple name.
     */
    public final String TAG = getClass().getSimpleName();
    private MPUser me = MPUser.getInstance();
    /**
     * Set to true just before addReview is sent and cleared in both the success and error
     * listener; while true, postComment sends nothing.
     */
    private boolean reqInProcess = false;
    /**
     * Star rank from 0 to 5, sent as the "rank" parameter; the touch handler sets it and updateUI
     * resets it to 5.
     */
    private int valueStars = 5;

    /**
     * Entry currently under review, chosen by updateUI; postComment reads the booking id from it.
     */
    JsonObject booking;
    /**
     * Filled from the user's to-review list when the activity is constructed; updateUI needs at
     * least one entry because it reads index size() - 1.
     */
    ArrayList<JsonObject> list = me.getToReview();
    ImageView rlp_form_stars;
    private EditText etComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initUI, since every findViewById call there looks up views
        // in this layout.
        setContentView(R.layout.activity_review);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initUI() {
        // EditText
        etComment = (EditText) findViewById(R.id.form_comment);

        // Title
        TextView title = (TextView) findViewById(R.id.title);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();

        String txt = getResources().getString(R.string.MPReviewActivity_review);
        sBuilder.append(txt.toUpperCase());

        // Highlight the first word; a title without a space is left unstyled
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtYellow));
        try {
            // Colors from index 0 up to the first space; for a text like "My review" indexOf gives
            // 2, so "MY" is colored.
            sBuilder.setSpan(fcs, 0, txt.indexOf(" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
        }
        title.setText(sBuilder);

        // Buttons
        final Button bt_close = (Button) findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Stars
        rlp_form_stars = (ImageView) findViewById(R.id.rlp_form_stars);

        LinearLayout ct_stars = (LinearLayout) findViewById(R.id.ct_stars);
        // Returning true consumes the gesture so this listener keeps receiving it, but only
        // ACTION_DOWN changes the rank, so a drag does not update the stars.
        ct_stars.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The event's x is compared with the star image's x inside its parent, so the
                    // ranking assumes both are measured in the same frame.
                    getStarsSwitchPosition(rlp_form_stars,event);
                }
                return true;
            }
        });

        Button bt_add_comment = (Button) findViewById(R.id.bt_add_comment);
        txt = getResources().getString(R.string.MPReviewActivity_form_add_comment);

        SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
        sBuilder1.append(txt);

        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(),
                "fonts/Raleway-Heavy.ttf"));
        try {
            // Applies the heavy typeface to the first word only; with no space the end index is
            // -1, setSpan throws, and the button keeps plain text.
            sBuilder1.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        final Button bt_hide_kb = (Button) findViewById(R.id.bt_hide_kb);
        bt_hide_kb.setText(bt_hide_kb.getText().toString().toUpperCase());

        bt_hide_kb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button hides itself after dismissing the keyboard; the touch listener on the
                // comment field shows it again.
                bt_hide_kb.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
            }
        });

        etComment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (bt_hide_kb.getVisibility() == View.INVISIBLE) {
                    bt_hide_kb.setVisibility(View.VISIBLE);
                }
                // Returning false lets the EditText still handle the touch itself, so it gains
                // focus and opens the keyboard as usual.
                return false;
            }
        });

        bt_add_comment.setText(sBuilder1);
        bt_add_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText etComment = (EditText) findViewById(R.id.form_comment);
                String comment = etComment.getText().toString();
                if (!TextUtils.isEmpty(comment)) {
                    // Only a non-empty comment reaches postComment; an empty one shows an alert
                    // and sends nothing.
                    postComment();

                } else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MPReviewActivity.this);
                    ab.setTitle(getResources().getString(R.string.alert_form_review_title))
                            .setMessage(getResources().getString(R.string.alert_form_review_description))
                            .setNegativeButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();
                }
            }
        });

        // Data
        updateUI();
    }

    private void updateUI() {
        // Always reviews the last entry; after a successful post that entry is removed, so the
        // next call picks the one before it.
        booking = list.get(list.size() - 1);

        TextView address = (TextView) findViewById(R.id.address);
        address.setText(MPTools.getAddressFromDictionary(booking));

        EditText etComment = (EditText) findViewById(R.id.form_comment);
        // Clears any text left from a previous review before the next booking is shown.
        etComment.setText("");

        // Reset together with the stars5 image so the stored rank and the displayed stars agree.
        valueStars = 5;
        rlp_form_stars.setImageDrawable(getResources().getDrawable(R.drawable.stars5));
    }

    private void getStarsSwitchPosition(ImageView iv, MotionEvent event) {

        // The image width is split into fifths measured from its left edge: with x = 0 and width
        // 200 the thresholds are 160, 120, 80 and 40, so a touch at 100 passes only the 80 test
        // and gives 3 stars.
        if (event.getX() > (iv.getX() + iv.getWidth() * (4.f / 5))) {
            valueStars = 5;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars5));
        } else if (event.getX() > (iv.getX() + iv.getWidth() * (3.f / 5))) {
            valueStars = 4;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars4));
        } else if (event.getX() > (iv.getX() + iv.getWidth() * (2.f / 5))) {
            valueStars = 3;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars3));
        } else if (event.getX() > (iv.getX() + iv.getWidth() * (1.f / 5))) {
            valueStars = 2;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars2));
        } else if (event.getX() > iv.getX()) {
            valueStars = 1;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars1));
        } else {
            // A touch at or left of the image's left edge gives a rank of 0.
            valueStars = 0;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.stars0));
        }
    }

    private void postComment() {
        EditText etComment = (EditText) findViewById(R.id.form_comment);
        String comment = etComment.getText().toString();

        if (TextUtils.isEmpty(comment)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(MPReviewActivity.this);
            ab.setTitle(getResources().getString(R.string.alert_form_invalid_review))
                    .setMessage(getResources().getString(R.string.alert_form_invalid_review_description))
                    .setNegativeButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = ab.create();
            alertDialog.show();

        } else {


            String bookingId = MPTools.getBookingIdFromDictionnary(booking);
            // With no booking id, no request is sent and the user gets no message; nor while a
            // review is being posted.
            if (!TextUtils.isEmpty(bookingId) && !reqInProcess) {
                reqInProcess = true;
                HashMap<String, String> params = new HashMap<String, String>();
                // The rank is sent as its decimal string, e.g. "4".
                params.put("rank", valueStars + "");
                params.put("description", comment);

                // The result arrives asynchronously in one of the two listeners built below, and
                // each of them clears reqInProcess.
                MPApiClient.getInstance().addReview(TAG, bookingId, params,
                        postReviewSuccessListener(),
                        postReviewErrorListener());
            }

        }
    }


    private Response.Listener<JsonObject> postReviewSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // Cleared first so a retry is possible whatever the response says.
                reqInProcess = false;
                if (response.get("success").getAsBoolean()) {
                    // Removes the element at the same index updateUI read booking from, then
                    // re-reads the list so its size reflects the removal.
                    me.getToReview().remove(list.size() - 1);
                    list = me.getToReview();

                    SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    // Stores the time of this successful review in milliseconds since the epoch
                    // under "lastReview".
                    prefEditor.putLong("lastReview", (new Date()).getTime());
                    // commit writes synchronously and blocks until the preference is saved.
                    prefEditor.commit();

                    AlertDialog.Builder ab = new AlertDialog.Builder(MPReviewActivity.this);
                    // With bookings still waiting, the dialog asks whether to review the next one;
                    // otherwise it only confirms and closes the screen.
                    if (list.size() > 0) {
                        ab.setTitle(getResources().getString(R.string.alert_form_add_review_title))
                                .setMessage(getResources().getString(R.string.alert_form_add_review_description) + "\n" + getResources().getString(R.string.alert_form_add_review_sub_description))
                                .setPositiveButton(getResources().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // Loads the new last entry and clears the form; the
                                                // close button is then made visible.
                                                updateUI();
                                                Button bt_close = (Button) findViewById(R.id.bt_close);
                                                bt_close.setVisibility(View.VISIBLE);
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Declining further reviews closes the screen, and the
                                        // remaining entries stay in the user's list.
                                        finish();
                                    }
                                });
                    } else {
                        ab.setTitle(getResources().getString(R.string.alert_form_add_review_title))
                                .setMessage(getResources().getString(R.string.alert_form_add_review_description))
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });
                    }

                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();

                } else {

                    // The failure text is a fixed string, followed by the server's "error" value
                    // when the response includes one.
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(getResources().getString(R.string.ws_success_false));

                    if (response.has("error")) {
                        messageBuilder.append(" " + response.get("error").getAsString());
                    }

                    Toast.makeText(getBaseContext(), messageBuilder.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private Response.ErrorListener postReviewErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared so the user can submit again after a network or server error.
                reqInProcess = false;
                // An IllegalStateException while building or showing the toast is caught and
                // logged instead of crashing the screen.
                try {
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }
}
