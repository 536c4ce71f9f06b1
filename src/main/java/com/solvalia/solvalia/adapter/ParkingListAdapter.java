/*
 * Binds each parking entry, held as a Gson JsonObject, to a list row showing the address, the
 * owner name, the rating, the price, the walking distance, the minimum booking duration and an
 * avatar. getView inflates the row layout only when no recycled view is given and caches the row's
 * child views in a ViewHolder stored as the view's tag. It then refills every field on each call,
 * because the same view is reused for other positions. Each value comes from an MPTools lookup on
 * the entry, and selected parts of several texts are drawn in a heavy typeface through Calligraphy
 * spans. A counter kept across calls decides which rows play a slide-up animation.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.api.MPTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ParkingListAdapter extends ArrayAdapter<JsonObject> {

    /**
     * The same list object given to the ArrayAdapter superclass; getView reads entries from it by
     * position.
     */
    private ArrayList<JsonObject> list;
    /**
     * Number of rows animated so far; a position below this value is bound without animation.
     */
    private int idxAnimation                  = 0;

    /**
     * The text view resource id only goes to the superclass; getView inflates its own row layout.
     */
    public ParkingListAdapter(Context context, int textViewResourceId, ArrayList<JsonObject> rowDataList) {
        super(context, textViewResourceId, rowDataList);
        list = rowDataList;
    }

    /**
     * Child views of one inflated row, looked up once and kept with the row so that later binds
     * skip findViewById.
     */
    static class ViewHolder {
        TextView   rlp_address;
        LinearLayout rlp_instant_booking;
        ImageView rlp_avatar;
        TextView rlp_name;
        ImageView rlp_stars;
        TextView rlp_nb_rate;
        TextView rlp_price;
        TextView rlp_min_duration;
        TextView rlp_walking_distance;
    }

    /**
     * Returns null when the list is null; otherwise returns the reused or newly inflated row,
     * filled for this position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(list == null || position > list.size()) {
            return null;
        }

        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder built; a recycled row already carries its holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list_parking, null);

            holder = new ViewHolder();

            holder.rlp_address          = (TextView) convertView.findViewById(R.id.rlp_address);
            holder.rlp_instant_booking  = (LinearLayout) convertView.findViewById(R.id.rlp_instant_booking);
            holder.rlp_avatar           = (ImageView) convertView.findViewById(R.id.rlp_avatar);
            holder.rlp_name             = (TextView) convertView.findViewById(R.id.rlp_name);
            holder.rlp_stars            = (ImageView) convertView.findViewById(R.id.rlp_stars);
            holder.rlp_nb_rate          = (TextView) convertView.findViewById(R.id.rlp_nb_rate);
            holder.rlp_price            = (TextView) convertView.findViewById(R.id.rlp_price);
            holder.rlp_min_duration     = (TextView) convertView.findViewById(R.id.rlp_min_duration);
            holder.rlp_walking_distance = (TextView) convertView.findViewById(R.id.rlp_walking_distance);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A row animates when its position is at or past the counter, and each animation raises
        // the counter by one. On a first pass from the top, positions 0, 1 and 2 each animate
        // once, and rows bound again after scrolling back fall below the counter and do not.
        if(idxAnimation <= position) {
            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            convertView.startAnimation(an);
            idxAnimation++;
        }

        // Get item
        JsonObject parking = list.get(position);

        // Set values to display
        if (parking != null) {
            // A fake entry gets a blank name, and at the end its overlay and 'soon' label are
            // shown.
            Boolean fake = MPTools.isFakeSpotFromDictionary(parking);

            String address = MPTools.getAddressFromDictionary(parking);
            String city    = MPTools.getCityFromDictionary(parking);

            // With a city, the text is the address, a newline and the city, with the city in heavy
            // type. For example, "12 Main St" and "Paris" give "12 Main St\nParis", start 11 and a
            // span from 11 to 16. lastIndexOf picks the trailing city even if the same word also
            // appears in the address.
            if(!TextUtils.isEmpty(city)){
                String txt = address + "\n" + city;

                SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                sBuilder.append(txt);

                int start = txt.lastIndexOf(city);

                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                        TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

                // If the span range is invalid, the exception is swallowed and the text is shown
                // without the heavy face.
                try {
                    sBuilder.setSpan(typefaceSpan, start, start + city.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch(Exception e) {
                }

                holder.rlp_address.setText(sBuilder);

            }else{
                holder.rlp_address.setText(address);
            }

            // The visibility is set both ways because a recycled row may still show the badge from
            // its previous entry.
            boolean isInstantBooking = MPTools.isInstantBookingFromDictionary(parking);
            holder.rlp_instant_booking.setVisibility(isInstantBooking?View.VISIBLE:View.GONE);

            boolean isCompany = MPTools.isCompanyFromDictionary(parking);
            // The name is chosen in this order: blank for fake spots, the company name for
            // companies, otherwise the person's first and last name.
            if(fake){
                holder.rlp_name.setText("");
            }else{
                if(isCompany){
                    String cname = MPTools.getCompanyNameFromDictionary(parking);
                    holder.rlp_name.setText(cname);
                }else{
                    String firstname = MPTools.getUserFirstNameFromDictionary(parking);
                    String lastname  = MPTools.getUserLastNameFromDictionary(parking);

                    // The first name goes on line one in heavy type, and the last name on a second
                    // line only if it is present. txt starts with the first name, so the span runs
                    // from 0 to its length.
                    if(!TextUtils.isEmpty(firstname)){
                        String txt = firstname;

                        if(!TextUtils.isEmpty(lastname))
                            txt += "\n" + lastname;

                        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                        sBuilder.append(txt);

                        int start = txt.indexOf(firstname);

                        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                                TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

                        try {
                            sBuilder.setSpan(typefaceSpan, start, start + firstname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch(Exception e) {
                        }

                        holder.rlp_name.setText(sBuilder);

                    }else{
                        // With no first name, only the last name is shown, or an empty string if
                        // that is missing too.
                        holder.rlp_name.setText(TextUtils.isEmpty(lastname)?"":lastname);
                    }
                }
            }

            String price = MPTools.getTotalPriceFromDictionary(parking);
            holder.rlp_price.setText(price);

            // The value read from the entry goes to MPTools.getStars, which supplies the drawable
            // for the rating row.
            int nbStars = MPTools.getPercentFromDictionary(parking);
            holder.rlp_stars.setImageDrawable(MPTools.getStars(nbStars));
            holder.rlp_nb_rate.setText(String.format(MyApplication.getAppContext().getResources().getString(R.string.nb_appreciation),
                                       MPTools.getNbReviewsFromDictionary(parking)));

            // The distance is inserted into the walking_distance format and found again with
            // lastIndexOf, so only the inserted value gets the heavy face. If the formatted text
            // does not contain it, start is -1 and the catch below leaves the text plain.
            String distance = MPTools.getDistanceFromDictionary(parking);
            String txt = String.format(MyApplication.getAppContext().getResources().getString(R.string.walking_distance), distance);

            SpannableStringBuilder sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);

            int start = txt.lastIndexOf(distance);

            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                    TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

            try {
                sBuilder.setSpan(typefaceSpan, start, start + distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(Exception e) {
            }

            holder.rlp_walking_distance.setText(sBuilder);

            String minduration = MPTools.getMinimalDurationFromDictionary(parking);
            // The minDuration label and the value are joined with a space before formatting, so
            // the heavy span covers both of them inside the booking_required text.
            minduration = MyApplication.getAppContext().getResources().getString(R.string.minDuration)+ " "+minduration;
            txt = String.format(MyApplication.getAppContext().getResources().getString(R.string.booking_required), minduration);

            sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);

            start = txt.lastIndexOf(minduration);

            typefaceSpan = new CalligraphyTypefaceSpan(
                    TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

            try {
                sBuilder.setSpan(typefaceSpan, start, start + minduration.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(Exception e) {
            }

            holder.rlp_min_duration.setText(sBuilder);

            // Try to load avatar
            String url_avatar = MPTools.getUrlAvatarFromDictionary(parking);
            // With a URL, Picasso loads the avatar asynchronously and shows the placeholder both
            // while loading and on error.
            if (url_avatar != null) {
                Picasso.with(getContext()).load(url_avatar)
                        .placeholder(R.drawable.ph_avatar)
                        .error(R.drawable.ph_avatar)
                        .into(holder.rlp_avatar);

            } else {
                // With no URL, any load still pending for this view from its previous entry is
                // cancelled, so that it cannot replace the placeholder later.
                Picasso.with(getContext()).cancelRequest(holder.rlp_avatar);
                holder.rlp_avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ph_avatar));
            }

            // These two views are not cached in the holder, so they are looked up on every bind.
            // Both are shown for fake spots and hidden otherwise, which also resets recycled rows.
            LinearLayout overlay = (LinearLayout)convertView.findViewById(R.id.overlay);
            TextView soon = (TextView)convertView.findViewById(R.id.soon);
            soon.setVisibility(fake?View.VISIBLE:View.GONE);
            overlay.setVisibility(fake?View.VISIBLE:View.GONE);
        }

        return convertView;
    }

}
