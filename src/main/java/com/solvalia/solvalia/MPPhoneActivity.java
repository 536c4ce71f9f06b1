/*
 * Lets the user pick a country dialing prefix and enter a phone number, then stores both in
 * MyApplication's cc and phone fields and closes. The country list rows and the prefixe array are
 * matched by position, so tapping row n selects prefixe[n]. The prefix can also be typed and
 * confirmed with Enter, which adds a leading "+" and checks it against prefixe. finalIso holds the
 * accepted prefix, and the button saves only when it is non-empty and MPTools.isValidPhone accepts
 * the number. Earlier values in the application object are shown again when the screen opens.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.adapter.CountryAdapter;
import com.solvalia.solvalia.api.MPTools;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPPhoneActivity extends MPUserManager {

    private MyApplication app;
    /**
     * Prefix from the last tapped country row.
     */
    private String cc;
    private ListView list;
    private EditText iso;
    private EditText phone;
    /**
     * Dialing prefixes, matched by position to the country rows. It is loaded before initUI, which
     * may call getPosPrefixe.
     */
    String[] prefixe;
    /**
     * Prefix accepted so far. It stays null or empty until a row is tapped, a typed code matches,
     * or app.cc is restored, and the save button requires it.
     */
    private String finalIso;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        prefixe = getResources().getStringArray(R.array.prefixe);

        app = (MyApplication)getApplication();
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

        /* Title */
        TextView title = (TextView) findViewById(R.id.title);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        String txt = getResources().getString(R.string.MPPhoneActivity_subtitle);
        sBuilder.append(txt);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtYellow));
        try {
            // Colors the text up to its first space. For example, a first space at index 4 colors
            // characters 0 to 3. Text with no space gives an end of -1, so setSpan throws, the
            // exception is swallowed and the title stays plain.
            sBuilder.setSpan(fcs, 0, txt.indexOf (" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {}
        title.setText(sBuilder);

        /* Button */

        final Button bt_set_phone = (Button) findViewById(R.id.bt_set_phone);
        bt_set_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String aPhone = phone.getText().toString();

                // All three checks must pass before anything is written to the application object.
                // Otherwise an alert is shown and both stored values stay as they were.
                if (!TextUtils.isEmpty(aPhone) && MPTools.isValidPhone(aPhone) && !TextUtils.isEmpty(finalIso)) {
                    // The prefix and the number are saved together, just before the screen closes.
                    app.cc = finalIso;
                    app.phone = aPhone;
                    finish();
                }
                else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MPPhoneActivity.this);
                    ab.setTitle(getResources().getString(R.string.alert_phone_title))
                            .setMessage(getResources().getString(R.string.alert_phone_description))
                            .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();
                }
            }
        });

        SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
        txt = getResources().getString(R.string.MPPhoneActivity_set_phone);
        sBuilder1.append(txt.toUpperCase());
        CalligraphyTypefaceSpan typefaceSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
            // The heavy font covers the first word. The span bounds come from the original string
            // but apply to its uppercase copy.
            sBuilder1.setSpan(typefaceSpan1, 0, txt.indexOf (" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {}
        bt_set_phone.setText(sBuilder1);



        list = (ListView)findViewById(R.id.list_country);
        String[] tab = getResources().getStringArray(R.array.country);
        // Country rows are displayed in the order of the country array, which the click handler
        // expects to match prefixe position for position.
        CountryAdapter adapter = new CountryAdapter (this, R.id.phone, tab);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A tapped row's prefix comes straight from prefixe, so it is accepted without
                // calling checkCc. iso is assigned further down but before any tap can arrive.
                cc = prefixe[position];
                iso.setText(cc);
                finalIso = cc;
            }
        });


        iso = (EditText)findViewById(R.id.cc);
        iso.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Enter validates the typed code once, on key down, and closes the keyboard.
                // Returning true consumes the key so the field does not handle it too.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        checkCc();
                    // Focus is cleared and the keyboard hidden on both the down and the up event
                    // of Enter.
                    iso.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(iso.getWindowToken(), 0);
                    ret = true;
                }
                return ret;
            }
        });
        // Restores a prefix saved earlier and scrolls the list to its row.
        if (!TextUtils.isEmpty(app.cc)) {
            iso.setText(app.cc);
            finalIso = app.cc;
            list.setSelection(getPosPrefixe(app.cc));
        }

        phone = (EditText) findViewById(R.id.phone);
        phone.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus empties the field, so a restored number is cleared as soon as the
                // user taps into it.
                if (hasFocus) ((EditText)v).setText("");
            }
        });

        // Prefills the number saved earlier so that it is shown when the screen reopens.
        if (!TextUtils.isEmpty(app.phone))
            phone.setText(app.phone);

    }


    private void checkCc () {
        String tmpIso = iso.getText().toString();
        // A "+" is added only when the text has none anywhere. For example, "33" becomes "+33"
        // before the lookup.
        if (tmpIso.indexOf ("+") == -1) {
            tmpIso = "+" + tmpIso;
            iso.setText(tmpIso);
        }
        int pos = getPosPrefixe(tmpIso);
        // A match scrolls the list to that country and accepts the prefix. No match clears the
        // field and finalIso, so the save button refuses until a valid prefix is chosen.
        if (pos >= 0) {
            list.setSelection(pos);
            finalIso = tmpIso;
        }
        else {
            finalIso = "";
            iso.setText("");

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(getResources().getString(R.string.alert_phone_title))
                    .setMessage(getResources().getString(R.string.alert_phone_description))
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = ab.create();
            alertDialog.show();
        }
    }


    /**
     * Linear search for an exact string match that returns the first index, or -1 when absent. For
     * example, with prefixes "+1" and "+33", looking up "+33" returns 1.
     */
    private int getPosPrefixe (String pref) {
        int pos = 0;
        for (String p : prefixe) {
            if (p.equals(pref))
                return pos;
            pos++;
        }
        return -1;
    }
}
