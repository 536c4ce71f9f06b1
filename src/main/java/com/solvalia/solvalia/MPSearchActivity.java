/*
 * Shows parking search results in the result_frame container as either a list fragment or a map
 * fragment, with a button toggling between them, and keeps search state in the MPFilterSearch
 * object held in filters. On resume, if filters asks for an update, it rebuilds the total-duration
 * label and then either runs a new search through MPApiClient (location searches) or refreshes the
 * current fragment. A successful search stores the offers in MPFilterSearch, sorts them by the
 * current order and refreshes the view; an empty result opens MPNoResultActivity. setPositionMap
 * stores the map selection that the book button later passes to goToDetail, which opens the detail
 * screen.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPSearchActivity extends MPUserManager implements ListviewFragment.ListFragmentItemClickListener,
        MapViewFragment.MapFragmentItemClickListener {

    /**
     * Search state read and written throughout the activity: the location flag, the sort order,
     * the update flag and the parking list.
     */
    MPFilterSearch filters = MPFilterSearch.getInstance();

    private Button btViewMapList, buttonBook, buttonSort;
    /**
     * Index into filters.getListParkings() of the selected map item; -1 means none is selected,
     * and setPositionMap hides the book button in that case.
     */
    private int currentMapPosiiton = -1;
    /**
     * The fragment last passed to switchContent; the branches below cast it to MapViewFragment
     * whenever it is not a ListviewFragment, so it must be one of those two types.
     */
    private Fragment contentFragment;
    /**
     * Measured height of the bottom bar, 0 until the first window focus change measures it.
     */
    private int heightBotomBar;

    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Success and error listeners both clear this flag, so later resumes neither search nor
        // refresh again until something sets it back.
        if (filters.getHaveToUpdate()) {
            updateTotalStaying();
            if (filters.getUseMyLocation())
                doSearch();
            else
                refreshList();
        }
    }

    /**
     * Views are measured by the time the window gets focus, so the bar height is read here and
     * passed to the current fragment as padding.
     */
    public void	onWindowFocusChanged (boolean hasFocus) {
        RelativeLayout bottom_bar = (RelativeLayout)findViewById(R.id.bottom_bar);
        if (bottom_bar!=null){
            heightBotomBar=bottom_bar.getMeasuredHeight();
            if (contentFragment instanceof ListviewFragment)
                ((ListviewFragment) contentFragment).applyPadding(heightBotomBar);
            else
                ((MapViewFragment) contentFragment).applyPadding(heightBotomBar);
        }
    }

    private void updateTotalStaying() {
        // total staying
        TextView total = (TextView) findViewById(R.id.stotal);
        String tTotal = filters.getStringDuration();
        String txt = getResources().getString(R.string.MPSearchActivity_total_staying) + " " + tTotal;
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(txt);

        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(),
                "fonts/Raleway-Regular.ttf"));

        try {
            // The font span covers only the label, from 0 up to where the duration starts. If the
            // duration text is not found, indexOf gives -1, setSpan throws, and the text is shown
            // without the span.
            sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(tTotal), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
        }
        total.setText(sBuilder);
    }

    private void initUI() {

        updateTotalStaying();

        buttonBook = (Button) findViewById(R.id.bt_book);
        buttonBook.setText(getResources().getString(R.string.MPSearchActivity_book));
        buttonBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The book button only acts in map view, and the bounds check keeps a stale
                // position from indexing past a list that a later search has replaced.
                if (contentFragment instanceof MapViewFragment && currentMapPosiiton >= 0
                        && currentMapPosiiton < filters.getListParkings().size())
                    goToDetail(currentMapPosiiton);

            }
        });

        buttonSort = (Button) findViewById(R.id.bt_sort);
        buttonSort.setText(getResources().getString(R.string.MPSearchActivity_cheapest));
        buttonSort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contentFragment instanceof ListviewFragment) {
                    // The label names the order a tap switches to, not the current one: with order
                    // "near", a tap sorts by price and relabels the button "nearest", so the next
                    // tap goes back to "near".
                    if (filters.getOrder().equalsIgnoreCase("near")) {
                        ((Button) v).setText(getResources().getString(R.string.MPSearchActivity_nearest));
                        filters.setOrder("price");
                        ((ListviewFragment) contentFragment).sortBy("price");
                    } else {
                        ((Button) v).setText(getResources().getString(R.string.MPSearchActivity_cheapest));
                        filters.setOrder("near");
                        ((ListviewFragment) contentFragment).sortBy("near");
                    }
                }
            }
        });

        btViewMapList = (Button) findViewById(R.id.bt_view);
        btViewMapList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The map is created with -1, and the total label and sort button are hidden
                // because they only apply to the list.
                if (contentFragment instanceof ListviewFragment) {
                    switchContent(MapViewFragment.newInstance(-1), MapViewFragment.ARG_ITEM_ID);
                    ((Button) v).setText(getResources().getString(R.string.MPSearchActivity_view_list));
                    findViewById(R.id.stotal).setVisibility(View.GONE);
                    buttonSort.setVisibility(View.GONE);
                } else {
                    // The book button is hidden on leaving the map; only setPositionMap makes it
                    // visible again.
                    buttonBook.setVisibility(View.GONE);
                    switchContent(ListviewFragment.newInstance(), ListviewFragment.ARG_ITEM_ID);
                    ((Button) v).setText(getResources().getString(R.string.MPSearchActivity_view_map));
                    findViewById(R.id.stotal).setVisibility(View.VISIBLE);
                    buttonSort.setVisibility(View.VISIBLE);
                }
            }
        });


        // The starting view is the map for location-based searches and the list otherwise;
        // onKeyDown treats this as the default view.
        if (filters.getUseMyLocation()) {
            buttonSort.setVisibility(View.GONE);
            switchContent(MapViewFragment.newInstance(-1), MapViewFragment.ARG_ITEM_ID);
            btViewMapList.setText(getResources().getString(R.string.MPSearchActivity_view_list));
            findViewById(R.id.stotal).setVisibility(View.GONE);
        } else {
            switchContent(ListviewFragment.newInstance(), ListviewFragment.ARG_ITEM_ID);
        }


    }

    /**
     * If no fragment exists yet, a list fragment is created rather than refreshing nothing.
     */
    private void refreshList() {
        if (contentFragment != null) {
            if (contentFragment instanceof ListviewFragment)
                ((ListviewFragment) contentFragment).refresh();
            else
                ((MapViewFragment) contentFragment).refresh();
        } else
            switchContent(ListviewFragment.newInstance(), ListviewFragment.ARG_ITEM_ID);
    }

    public int getHeightBottomBar() {
        return heightBotomBar;
    }

    /**
     * switchContent empties the back stack first so the frame only ever holds one fragment. commit
     * runs later, but contentFragment is set at once, so the instanceof checks elsewhere see the
     * new fragment straight away. A null fragment only clears the back stack.
     */
    public void switchContent(Fragment fragment, String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // We will remove all fragments to start with only 1
        while (fragmentManager.popBackStackImmediate()) {

        }

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.result_frame, fragment, tag);
            transaction.commit();

            contentFragment = fragment;
        }
    }

    private void noResult() {
        Intent myIntent = new Intent(getBaseContext(), MPNoResultActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing no-result activity in the task instead of
        // stacking another one.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    public void setPositionMap(int position) {
        currentMapPosiiton = position;
        // Any value other than -1 shows the button, even an out-of-range one; the book click
        // handler checks the range again.
        buttonBook.setVisibility(currentMapPosiiton == -1 ? View.GONE : View.VISIBLE);

    }

    public void goToDetail(int position) {
        // The caller must pass a valid index because nothing is checked here; the book button
        // checks the bounds before calling.
        JsonObject parking = filters.getListParkings().get(position);

        // Fake spots are not opened. For real ones, the selected index is stored in MPFilterSearch
        // before the detail activity starts.
        if (!MPTools.isFakeSpotFromDictionary(parking)) {
            MPFilterSearch.getInstance().setIdxSel(position);
            Intent myIntent = new Intent(getBaseContext(), MPDetailParkingActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }

    }

    /**
     * Back from the non-default view (list for location searches, map otherwise) toggles to the
     * default view instead of leaving. It returns without calling super.onKeyDown, which would
     * otherwise handle the back key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((!filters.getUseMyLocation() && contentFragment instanceof MapViewFragment)
                    || (filters.getUseMyLocation() && contentFragment instanceof ListviewFragment)) {
                btViewMapList.performClick();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doSearch() {

        // No new request starts while getReqInProcess reports one running, so repeated resumes
        // cannot stack searches.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            MPApiClient.getInstance().getListForFilters(TAG,
                    filters.toHashMap(), createListParkingSuccessListener(),
                    createListParkingErrorListener());
        }
    }

    private Response.Listener<JsonObject> createListParkingSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // The loader is hidden before any branch, so it goes away on both success and a
                // false success flag.
                createLoader(R.id.loader, false);

                if (response.get("success").getAsBoolean()) {
                    filters.setHaveToUpdate(false);

                    // The path splits into ["result", "offers"] and names the offers array nested
                    // under result.
                    JsonArray list = MPTools.getArray("result.offers".split("\\."), response);

                    if (list == null || list.size() == 0) {
                        noResult();
                    } else {
                        if (list != null) {
                            MPFilterSearch.getInstance().setListParkings(list);
                            // Sorting by the stored order keeps the new list consistent with the
                            // sort button label.
                            MPFilterSearch.getInstance().filter(filters.getOrder());
                            refreshList();
                        }
                    }
                } else {
                    // Message is the ws_success_false text, followed by the server's error field
                    // when the response has one.
                    StringBuilder message = new StringBuilder();
                    message.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                        message.append(" " + response.get("error").getAsString());
                    }
                    Toast.makeText(getBaseContext(), message.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private Response.ErrorListener createListParkingErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                createLoader(R.id.loader, false);
                try {
                    // The update flag is also cleared on failure, so a later resume does not retry
                    // automatically.
                    filters.setHaveToUpdate(false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

}
