/*
 * Drives the booking screen for one parking spot. initUI loads the spot from the intent or the
 * shared search, fills in the dates, price and styled labels, and wires the buttons. onResume
 * refreshes the phone text and, when me.htuCbList() is true, reloads the saved cards into the
 * payment spinner. Picking a card sets paymentId, which the booking request needs along with the
 * phone numbers held on MyApplication. A successful booking opens the completion screen for a
 * result, and its return closes this screen with RESULT_OK. Promo-code checks can lower the shown
 * price and lock the code field before booking.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.solvalia.solvalia.pager.Img;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Uses members inherited from MPUserManager (TAG, createLoader, getReqInProcess, trackEvent,
 * finishActivity) around every network request and on logout.
 */
public class MPBookingActivity extends MPUserManager {

    /**
     * Request code passed to startActivityForResult when the completion screen opens, and matched
     * in onActivityResult.
     */
    static final int BOOKING_COMPLETE = 111;
    /**
     * Shown in place of the payment spinner while there are no cards to list; tapping it opens the
     * add-card web page.
     */
    private TextView fake_bt;
    private Spinner payment;
    /**
     * Set from the code field when a check is sent, and reset to null when the check fails or is
     * refused.
     */
    private String promocode = null;
    private EditText phone;
    private EditText code;
    /**
     * The "_id" of the card chosen in the spinner; it stays null until a selection maps to a card,
     * and isValidForm refuses to book while it is empty.
     */
    private String paymentId = null;
    private MPFilterSearch filters = MPFilterSearch.getInstance();
    private MPUser me = MPUser.getInstance();
    /**
     * Loaded once in initUI and then used for the spot id, the price and the extra handed to the
     * completion screen.
     */
    private JsonObject parking;
    /**
     * Created the first time a non-empty card list is available; later card loads refill this same
     * instance instead of replacing it.
     */
    private ArrayAdapter<String> adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        // Copies the user's country code and phone onto the application, where onResume reads the
        // full phone and isValidForm checks app.cc and app.phone.
        MyApplication app = (MyApplication) getApplication();
        app.setCCandPhone(me.getCountryCode(), me.getPhone());

        initUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the completion screen, including a back press, ends this screen
        // with RESULT_OK.
        switch(requestCode) {
            case BOOKING_COMPLETE :
                // retour d'une réservation, on détruit l'activité
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish only asks for the screen to close, so the steps below still run on this pass.
        if (!me.isLoggedIn()) {
            finish();
        }

        // Refreshing on every resume picks up a number entered on the phone screen, which the
        // phone field's focus listener opens.
        if (phone != null) {
            MyApplication app = (MyApplication) getApplication();
            phone.setText(app.getFullPhone());
        }

        // Otherwise the current spinner is shown and moved back to its first item without a new
        // request.
        if (me.htuCbList()) {
            getCreditCards();
        } else {
            fake_bt.setVisibility(View.GONE);
            payment.setVisibility(View.VISIBLE);
            payment.setSelection(0);
        }
    }

    @Override
    public void onLogout() {
        // A logout while this screen is open closes it through the inherited finishActivity.
        finishActivity();
    }

    private JsonObject getCurrentParking() {
        // The spot handed on by the screen that opened this one, else the search's current spot.
        String handedOn = getIntent().getStringExtra("parking");
        // The extra is a JSON string and must parse to an object for this cast to work.
        return handedOn != null ? (JsonObject) new JsonParser().parse(handedOn) : filters.getCurrentParking();
    }

    /**
     * INIT UI
     */
    private void initUI() {
        // Must run first, because every step below reads the spot from parking.
        parking = getCurrentParking();

        setFilterFromTo();

        TextView total = (TextView)findViewById(R.id.stotal);

        RelativeLayout ct_book_instantly = (RelativeLayout) findViewById(R.id.ct_book_instantly);
        // The instant-booking block shows only for spots flagged as such.
        if (MPTools.isInstantBookingFromDictionary(parking)) {
            ct_book_instantly.setVisibility(View.VISIBLE);
        } else {
            ct_book_instantly.setVisibility(View.GONE);
        }

        String txt;

        TextView parking_title = (TextView) findViewById(R.id.parking_title);
        // Company spots show the company name; other spots show the owner's full name.
        if (MPTools.isCompanyFromDictionary(parking)){
            txt = MPTools.getCompanyNameFromDictionary(parking);
        } else {
            txt = MPTools.getUserFullNameFromDictionary(parking);
        }
        parking_title.setText(txt);

        TextView parking_address = (TextView) findViewById(R.id.parking_address);
        parking_address.setText(MPTools.getAddressFromDictionary(parking));

        TextView parking_price = (TextView) findViewById(R.id.parking_price);
        parking_price.setText(MPTools.getTotalPriceFromDictionary(parking));

        // Background image
        List<Img> listImg = MPTools.getBackgroundImgFromDictionnary(parking);
        // Only the first image is loaded; with no images the view keeps its layout default.
        if (listImg != null && listImg.size() > 0) {
            Img first = listImg.get(0);

            ImageView bg_img = (ImageView) findViewById(R.id.detail_bg);
            // fit() waits for the view's measured size, placeholder shows while loading, and error
            // shows if the load fails.
            Picasso.with(MyApplication.getAppContext())
                    .load(first.getImage())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ph_fake)
                    .error(R.drawable.ph_spot)
                    .into(bg_img);
        }

        String tTotal = filters.getStringDuration();
        txt = getResources().getString(R.string.MPSearchActivity_total_staying) + " " + tTotal;

        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(txt);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Regular.ttf"));
        try {
            // The Regular font covers the label up to the duration. For example, label "Total" and
            // duration "2h" give "Total 2h", indexOf is 6, and the span covers 0 to 6. Any error
            // from setSpan is swallowed, so the text still shows, without that span.
            sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(tTotal), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {}
        total.setText(sBuilder);

        // Add new CB
        Button addCb = (Button) findViewById(R.id.bt_add_cb);
        addCb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), MPWebviewActivity.class);
                // CLEAR_TOP is set on the intent for the web view screen.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The URL is built as <MPApiClient base>/webview/<lang>/credit_card/<user id>/add. fake_bt
                // opens the same page.
                String url = String.format("%s/webview/%s/credit_card/%s/add",
                        MPApiClient.getInstance().getUriBase(),
                        getResources().getString(R.string.lang),
                        me.getId());

                myIntent.putExtra("url", url);
                startActivity(myIntent);
            }
        });

        // Check promo code
        Button check = (Button) findViewById(R.id.bt_check);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on each tap; an empty field sends nothing.
                promocode = ((EditText) findViewById(R.id.code)).getText().toString();
                if (!TextUtils.isEmpty(promocode)) {

                    HashMap<String, String> params = new HashMap<>();
                    // The check sends the same spot and dates as a booking, plus the driver id,
                    // the typed code and the spot's price string.
                    params.put("carParkId", MPTools.getParkingIdFromDictionnary(parking));
                    params.put("startingDate", filters.getWSDateTime(filters.getFrom()));
                    params.put("endingDate", filters.getWSDateTime(filters.getTo()));
                    params.put("driverId", me.getId());
                    params.put("discount", promocode);
                    params.put("price", MPTools.getTotalPriceStringFromDictionnary(parking));

                    // The result comes back in checkSuccessListener or checkErrorListener.
                    MPApiClient.getInstance().checkPromoCode(TAG, params, checkSuccessListener(), checkErrorListener());
                }
            }
        });

        fake_bt = (TextView) findViewById(R.id.fake_bt);
        fake_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), MPWebviewActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String url = String.format("%s/webview/%s/credit_card/%s/add",
                        MPApiClient.getInstance().getUriBase(),
                        getResources().getString(R.string.lang),
                        me.getId());

                myIntent.putExtra("url", url);
                startActivity(myIntent);
            }
        });

        payment = (Spinner) findViewById(R.id.payment);
        setSpinnerAdapter();

        // pos indexes me.getListCb() directly, and the size check ignores positions past the
        // list's end, so paymentId keeps its earlier value.
        payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (me.getListCb() != null && me.getListCb().size() > pos) {
                    JsonObject aCb = me.getListCb().get(pos).getAsJsonObject();
                    paymentId = aCb.get("_id").getAsString();
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        code = (EditText) findViewById(R.id.code);

        phone = (EditText) findViewById(R.id.phone);
        // The field is never typed into: gaining focus drops it at once and opens the phone
        // screen, and onResume then writes the number back.
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing focus first lets a later tap give focus again and reopen the phone
                // screen.
                if (hasFocus) {
                    phone.clearFocus();
                    Intent myIntent = new Intent(getBaseContext(), MPPhoneActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(myIntent);
                }
            }
        });

        Button bt_book = (Button) findViewById(R.id.bt_book);
        bt_book.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When validation fails, a dialog lists the problems and no request is sent.
                if (isValidForm()) {
                    HashMap<String, String> params = new HashMap<>();

                    MyApplication app = (MyApplication) getApplication();

                    params.put("carParkId", MPTools.getParkingIdFromDictionnary(parking));
                    params.put("startingDate", filters.getWSDateTime(filters.getFrom()));
                    params.put("endingDate", filters.getWSDateTime(filters.getTo()));
                    // The phone comes from the application in the form getWSPhone gives, not from
                    // the field's text.
                    params.put("driverPhoneNumber", app.getWSPhone());
                    params.put("cardToken", paymentId);
                    // Every booking sends saveCreditCard as "true" and purpose as "other".
                    params.put("saveCreditCard", "true");
                    params.put("purpose", "other");

                    // The discount is taken from the field's current text, not from the checked
                    // promocode. After a successful check, the field is disabled, so the two
                    // match; a refused code is cleared from the field.
                    if (!TextUtils.isEmpty(code.getText().toString())) {
                        params.put("discount", code.getText().toString());
                    }

                    // The request goes out only while getReqInProcess() is false, and the loader
                    // is shown just before it.
                    if (!getReqInProcess()) {
                        createLoader(R.id.loader, true);
                        MPApiClient.getInstance().book(TAG, params, bookSuccessListener(), bookErrorListener());
                    }
                }
            }
        });

        SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
        String toFind = getResources().getString(R.string.MPBookingActivity_reserve);
        // The heavy font spans the inserted word. The indices are found in the mixed-case txt and
        // applied to its uppercased copy.
        txt = String.format(getResources().getString(R.string.MPBookingActivity_reserve_this), toFind);
        sBuilder1.append(txt.toUpperCase());
        CalligraphyTypefaceSpan typefaceSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
            sBuilder1.setSpan(typefaceSpan1, txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {}
        bt_book.setText(sBuilder1);

        // Free cancel
        TextView free_cancel = (TextView) findViewById(R.id.free_cancel);
        toFind = getResources().getString(R.string.MPDetailParkingActivity_24_hours);
        txt = String.format(getResources().getString(R.string.MPDetailParkingActivity_free_cancel), toFind);

        SpannableStringBuilder sBuilder2 = new SpannableStringBuilder();
        sBuilder2.append(txt.toUpperCase());
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtGreenBlack));
        try {
            // The "24 hours" part is coloured and underlined; if its index cannot be used, the
            // catch leaves the text unstyled.
            sBuilder2.setSpan(fcs, txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sBuilder2.setSpan(new UnderlineSpan(), txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), 0);
        } catch (Exception e) {}
        free_cancel.setText(sBuilder2);

        // Tapping the line shows a dialog with the cancellation policy, closed by its single
        // button.
        free_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(MPBookingActivity.this);
                ab.setTitle(getResources().getString(R.string.alert_free_cancellation_title))
                        .setMessage(R.string.alert_free_cancellation_description)
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = ab.create();

                alertDialog.show();
            }
        });

        final ImageView bg = (ImageView) findViewById(R.id.detail_bg);
        // Registers a one-time pre-draw check on the background image.
        check(bg);
    }

    /**
     * Reads the image's measured size once, before its first draw.
     */
    private void check(final ImageView iv) {
        ViewTreeObserver vto = iv.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removing the listener first makes it run on the first pre-draw only; returning
                // true lets that draw go ahead.
                iv.getViewTreeObserver().removeOnPreDrawListener(this);

                int height = iv.getMeasuredHeight();
                int width = iv.getMeasuredWidth();

                return true;
            }

        });
    }

    private void setSpinnerAdapter() {
        JsonArray list = me.getListCb();
        // Builds the adapter only once, and only from a non-empty list; later updates go through
        // getListCBSuccessListener's clear and addAll.
        if (list != null && list.size() > 0 && adapter == null) {

            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, me.getArrayListCb());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payment.setAdapter(adapter);
        }
    }

    private boolean isValidForm() {
        boolean ret;
        MyApplication app = (MyApplication) getApplication();

        StringBuilder err = new StringBuilder();

        // Either part missing counts as no phone.
        if (TextUtils.isEmpty(app.cc) || TextUtils.isEmpty(app.phone)) {
            err.append(getResources().getString(R.string.no_phone) + "\n");
        }

        if (TextUtils.isEmpty(paymentId)) {
            err.append(getResources().getString(R.string.no_payment) + "\n");
        }

        // Messages pile up one per line, so a form with no phone and no card shows both lines in
        // one dialog.
        if (!TextUtils.isEmpty(err.toString())) {
            AlertDialog.Builder ab = new AlertDialog.Builder(MPBookingActivity.this);
            ab.setTitle(getResources().getString(R.string.alert_form_invalid_title))
                    .setMessage(err.toString())
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = ab.create();

            alertDialog.show();

            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    /**
     * Fills the day name, month, time and day number for both ends of the stay from the shared
     * search dates.
     */
    private void setFilterFromTo() {
        // From
        TextView from_day = (TextView) findViewById(R.id.from_day);
        from_day.setText(filters.formatedDay(filters.getFrom()));

        TextView from_month = (TextView) findViewById(R.id.from_month);
        from_month.setText(filters.formatedMonth(filters.getFrom()));

        TextView from_hour = (TextView) findViewById(R.id.from_hour);
        from_hour.setText(filters.formatedTime(filters.getFrom()));

        TextView from_day_num = (TextView) findViewById(R.id.from_day_num);
        from_day_num.setText(filters.formatedDayNumber(filters.getFrom()));

        // To
        TextView to_day = (TextView) findViewById(R.id.to_day);
        to_day.setText(filters.formatedDay(filters.getTo()));

        TextView to_month = (TextView) findViewById(R.id.to_month);
        to_month.setText(filters.formatedMonth(filters.getTo()));

        TextView to_hour = (TextView) findViewById(R.id.to_hour);
        to_hour.setText(filters.formatedTime(filters.getTo()));

        TextView to_day_num = (TextView) findViewById(R.id.to_day_num);
        to_day_num.setText(filters.formatedDayNumber(filters.getTo()));
    }

    private void getCreditCards() {
        // Skipped while another request is in progress; the request carries no parameters.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            MPApiClient.getInstance().getCreditCards(TAG, null, getListCBSuccessListener(), getListCBErrorListener());
        }
    }

    /**
     * SUCCESS/ERROR LISTENER
     */
    private Response.Listener<JsonObject> getListCBSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                if (response.get("success").getAsBoolean()) {
                    // The card array sits under result.cards; the path is split on dots into
                    // "result" then "cards".
                    JsonArray list = MPTools.getArray("result.cards".split("\\."), response);
                    // An empty or missing list changes nothing, so the fake button and spinner
                    // keep their current visibility.
                    if (list != null && list.size() > 0) {

                        fake_bt.setVisibility(View.GONE);
                        payment.setVisibility(View.VISIBLE);

                        // The stored index resets to the first card along with the new list.
                        me.setIdxCb(0);
                        me.setListCb(list);
                        if (adapter == null) {
                            setSpinnerAdapter();
                        } else {
                            // Refilling the same adapter keeps the spinner's binding and shows the
                            // new cards.
                            adapter.clear();
                            adapter.addAll(me.getArrayListCb());
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // The message is the generic failure text, plus the server's "error" value
                    // when there is one.
                    StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                        str.append(" " + response.get("error").getAsString());
                    }
                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }
    private Response.ErrorListener getListCBErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                createLoader(R.id.loader, false);
                // Any IllegalStateException from showing the toast is caught and only logged.
                try {
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch(IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }
    private Response.Listener<JsonObject> bookSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);

                // A booking counts as done only when "success" is true; tracking is sent before
                // the next screen opens.
                if(response.get("success").getAsBoolean()){
                    // TRACKING BOOKING
                    logBooking(true, "");

                    Intent myIntent = new Intent(getBaseContext(), MPBookingCompleteActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The spot goes to the completion screen as its JSON text.
                    myIntent.putExtra("parking", parking.toString());

                    JsonObject booking = response.get("result").getAsJsonObject();

                    float discountPrice = MPTools.getDiscountPrice(booking);

                    // The extra is added only when the value is above -1, so -1 leaves it out.
                    if (discountPrice > -1)
                        myIntent.putExtra("discountPrice", discountPrice);

                    //
                    // GET AXIBLE CODE
                    String code = MPTools.getAxibleCodeFromWs(booking);
                    // A missing code is sent as an empty string, so the extra is never null.
                    if (TextUtils.isEmpty(code)) {
                        code = "";
                    }

                    myIntent.putExtra("axible_code", code);

                    //
                    // GET DATA AXIBLE OPENINGMODE
                    JsonObject axibleMode = MPTools.getAxibleOpeningModeForBooking(booking);
                    String mode = "";
                    String phone_in = "";
                    String phone_out = "";
                    // Each opening-mode field falls back to an empty string when the object or
                    // that key is missing.
                    if (axibleMode!=null) {
                        if (axibleMode.has("opening_mode")) {
                            mode = axibleMode.get("opening_mode").getAsString();
                        }else{
                            mode = "";
                        }
                        if (axibleMode.has("enter_phone_number")) {
                            phone_in = axibleMode.get("enter_phone_number").getAsString();
                        }else{
                            phone_in = "";
                        }
                        if (axibleMode.has("exit_phone_number")) {
                            phone_out = axibleMode.get("exit_phone_number").getAsString();
                        }else{
                            phone_out = "";
                        }
                    }

                    myIntent.putExtra("axible_mode", mode);
                    myIntent.putExtra("axible_in_phone", phone_in);
                    myIntent.putExtra("axible_out_phone", phone_out);

                    // Started for a result so that onActivityResult can close this screen once the
                    // completion screen returns.
                    startActivityForResult(myIntent, BOOKING_COMPLETE);
                }else{
                    StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                        str.append(" " + response.get("error").getAsString());
                    }
                    // TRACKING BOOKING
                    logBooking(false, str.toString());

                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }
    private Response.ErrorListener bookErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // TRACKING BOOKING
                logBooking(false, MPTools.getErrorMessage(error));
                createLoader(R.id.loader, false);
                try {
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch(IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

    //
    //	PROMO CODE SUCCESS/ERROR LISTENER
    //
    private Response.Listener<JsonObject> checkSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);

                if (response.get("success").getAsBoolean()) {
                    JsonObject result = response.get("result").getAsJsonObject();

                    float discountPrice = MPTools.getFloatPriceFromDictionary(result);
                    // A negative price leaves the display and the code field unchanged.
                    if (discountPrice >= 0) {
                        TextView parking_price = (TextView) findViewById(R.id.parking_price);
                        // The discounted price replaces the spot price shown on screen; the price
                        // sent for tracking still comes from parking.
                        parking_price.setText(MPTools.getPriceString(discountPrice));

                        Button check = (Button) findViewById(R.id.bt_check);
                        // Hiding the check button and disabling the field locks in the accepted
                        // code, which the booking then reads from the field.
                        check.setVisibility(View.GONE);

                        EditText code = (EditText) findViewById(R.id.code);
                        code.setEnabled(false);
                    }
                } else {
                    // Clearing promocode and the field marks the code as not accepted, so a booking
                    // does not send it.
                    promocode = null;
                    ((EditText) findViewById(R.id.code)).setText("");
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.MPBookingActivity_promo_unavailable), Toast.LENGTH_LONG).show();
                }
            }
        };
    }
    private Response.ErrorListener checkErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                createLoader(R.id.loader, false);
                // Only promocode is reset here; the field keeps whatever was typed.
                promocode = null;

                try {
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch(IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

    /**
     * Tracks a booking attempt.
     */
    private void logBooking(Boolean success, String why) {
        // Builds one multi-line text of key and value pairs: source, success as 1 or 0, the
        // attempt time (now), the user's id and email, the stay's dates, the spot id, its total
        // price and the reason. Success is passed to trackEvent separately as well.
        String ga = String.format("source=%s\nsuccess:%s\nattempt:%s\naction=book\nuser_id:%s\nuser_email:%s\nfrom:%s\nto:%s\nspot id:%s\namount:%s\nwhy:%s",
                getString(R.string.source),
                success ? "1" : "0",
                filters.getWSDateTime(new Date()),
                me.getId(),
                me.getEmail(),
                filters.getWSDateTime(filters.getFrom()),
                filters.getWSDateTime(filters.getTo()),
                MPTools.getParkingIdFromDictionnary(parking),
                MPTools.getTotalPriceFromDictionary(parking),
                why);
        trackEvent(success, ga);
    }
}
