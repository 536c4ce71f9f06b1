/*
 * Binds each pending booking, held as a Gson JsonObject, to a list row with the address, the
 * requester name, a price, start and end dates, an avatar, and refuse and confirm buttons. getView
 * inflates the row layout only when no recycled view is given, caches its children in a ViewHolder
 * tag, and refills all of them on every call. The buttons call back into the hosting activity with
 * the row position, so the adapter must be created with an MPPendingBookingActivity as its
 * context. Each date string is split into a day/month line in heavy type and an hour/minute line
 * below it.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.MPPendingBookingActivity;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.api.MPTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class PendingBookingAdapter extends ArrayAdapter<JsonObject> {

    /**
     * The same list object given to the ArrayAdapter superclass; getView reads bookings from it by
     * position.
     */
    private ArrayList<JsonObject> list;
    /**
     * Kept for the button callbacks, which cast it to MPPendingBookingActivity; with any other
     * context, a click throws ClassCastException.
     */
    private Context context;

    public PendingBookingAdapter(Context context, int textViewResourceId, ArrayList<JsonObject> rowDataList) {
        super(context, textViewResourceId, rowDataList);
        this.context = context;
        list = rowDataList;
    }

    /**
     * Child views of one inflated row, looked up once and reused with the row.
     */
    static class ViewHolder {
        TextView   rlp_address;
        ImageView rlp_avatar;
        TextView rlp_name;
        TextView rlp_price;
        TextView val_dte_from;
        TextView val_dte_to;
        Button b_refuse;
        Button b_confirm;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Returns null when the list is null; otherwise returns the reused or newly inflated row,
        // filled for this position.
        if(list == null || position > list.size()) {
            return null;
        }

        ViewHolder holder;

        // A null convertView means nothing can be recycled, so the row is inflated and its holder
        // built and stored as the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list_pending_booking, null);

            holder = new ViewHolder();

            holder.rlp_address   = (TextView) convertView.findViewById(R.id.rlp_address);
            holder.rlp_avatar    = (ImageView) convertView.findViewById(R.id.rlp_avatar);
            holder.rlp_name      = (TextView) convertView.findViewById(R.id.rlp_name);
            holder.rlp_price     = (TextView) convertView.findViewById(R.id.rlp_price);
            holder.val_dte_from  = (TextView) convertView.findViewById(R.id.val_dte_from);
            holder.val_dte_to  = (TextView) convertView.findViewById(R.id.val_dte_to);
            holder.b_refuse      = (Button) convertView.findViewById(R.id.bt_refuse);
            // The button labels are uppercased only at inflation; a recycled row's buttons already
            // carry the uppercased text.
            holder.b_refuse.setText(holder.b_refuse.getText().toString().toUpperCase());
            holder.b_confirm     = (Button) convertView.findViewById(R.id.bt_confirm);
            holder.b_confirm.setText(holder.b_confirm.getText().toString().toUpperCase());

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get item
        JsonObject booking = list.get(position);

        // Set values to display
        if (booking != null) {
            String address = MPTools.getAddressFromDictionary(booking);
            String city = MPTools.getCityFromDictionary(booking);

            // With a city, the text is the address, a newline and the city in heavy type;
            // lastIndexOf finds the trailing city even if the address contains the same word.
            if(!TextUtils.isEmpty(city)){
                String txt = address + "\n" + city;

                SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                sBuilder.append(txt);

                int start = txt.lastIndexOf(city);

                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                        TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

                // An invalid span range is swallowed, and the text stays without the heavy face.
                try {
                    sBuilder.setSpan(typefaceSpan, start, start + city.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch(Exception e) {
                }

                holder.rlp_address.setText(sBuilder);

            }else{
                holder.rlp_address.setText(address);
            }

            // Listeners are replaced on every bind, so a recycled button reports the position it
            // now shows and not the one it was first bound to.
            holder.b_refuse.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MPPendingBookingActivity) context).clickRefuse(position);
                }
            });

            holder.b_confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MPPendingBookingActivity) context).clickConfirm(position);
                }
            });

            boolean isCompany = MPTools.isCompanyFromDictionary(booking);
            // Companies show their name, or an empty string if none is given. Anyone else gets the
            // first name in heavy type on line one and the last name on a second line when
            // present. With no first name, only the last name or an empty string is shown.
            if(isCompany){
                String cname = MPTools.getCompanyNameFromDictionary(booking);
                holder.rlp_name.setText(TextUtils.isEmpty(cname)?"":cname);
            }else{
                String firstname = MPTools.getUserFirstNameFromDictionary(booking);
                String lastname  = MPTools.getUserLastNameFromDictionary(booking);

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
                    holder.rlp_name.setText(TextUtils.isEmpty(lastname)?"":lastname);
                }
            }

            // The shown price comes from getNonRemisedPriceFromDictionary, not from the
            // total-price lookup.
            String price = MPTools.getNonRemisedPriceFromDictionary(booking);
            holder.rlp_price.setText(price);

            // The booking must hold starting_date and ending_date as string members. MPTools turns
            // each one into a day/month part and an hour/minute part, which are joined with a
            // newline.
            String day_month = MPTools.getDayMonth(booking.get("starting_date").getAsString());
            String hour_min  = MPTools.getHourMin(booking.get("starting_date").getAsString());
            String txt = day_month + "\n" + hour_min;

            SpannableStringBuilder sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);

            // txt begins with day_month, so the heavy span normally covers the first line. For
            // example, a five-character day part gives a span from 0 to 5.
            int start = txt.lastIndexOf(day_month);

            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                    TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

            try {
                sBuilder.setSpan(typefaceSpan, start, start + day_month.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(Exception e) {
            }

            holder.val_dte_from.setText(sBuilder);

            // The end date is rendered the same way into the second date field, reusing the same
            // local variables.
            day_month = MPTools.getDayMonth(booking.get("ending_date").getAsString());
            hour_min  = MPTools.getHourMin(booking.get("ending_date").getAsString());
            txt = day_month + "\n" + hour_min;

            sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);

            start = txt.lastIndexOf(day_month);

            typefaceSpan = new CalligraphyTypefaceSpan(
                    TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));

            try {
                sBuilder.setSpan(typefaceSpan, start, start + day_month.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch(Exception e) {
            }

            holder.val_dte_to.setText(sBuilder);

            // Try to load avatar
            String url_avatar = MPTools.getUrlAvatarFromDictionary(booking);
            // With a URL, Picasso loads the avatar asynchronously and shows the placeholder while
            // loading and on error.
            if (url_avatar != null) {
                Picasso.with(getContext()).load(url_avatar)
                        .placeholder(R.drawable.ph_avatar)
                        .error(R.drawable.ph_avatar)
                        .into(holder.rlp_avatar);

            } else {
                // With no URL, a load still pending for this view from its previous booking is
                // cancelled, so that it cannot replace the placeholder later.
                Picasso.with(getContext()).cancelRequest(holder.rlp_avatar);
                holder.rlp_avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ph_avatar));
            }
        }

        return convertView;
    }
}
