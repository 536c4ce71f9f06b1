/*
 * Binds booking records held as Gson objects to rows showing address and city, client name, total
 * price, start and end date, status and avatar. Values are read through MPTools helper methods,
 * and one part of several two-line texts is set in the Raleway-Heavy font through Calligraphy
 * spans. Tapping a row's itinerary icon reports the row position back to the hosting
 * MPBookingListActivity, and avatars load through Picasso with a placeholder.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.MPBookingListActivity;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.api.MPTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class BookingListAdapter extends ArrayAdapter<JsonObject> {
	
	/**
	 * Must be an MPBookingListActivity, since the itinerary click casts it to that type.
	 */
	private Context context;
	private ArrayList<JsonObject> list;
	
	public BookingListAdapter(Context context, int textViewResourceId,ArrayList<JsonObject> rowDataList) {
		super(context, textViewResourceId, rowDataList);
		
		this.context = context;
		list = rowDataList;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
		if (list == null || position > list.size()) return null;
		
        View v = convertView;
        ViewHolder holder;
        
        if (v == null) {

        	LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.row_list_booking, null);
            
            holder = new ViewHolder();

            holder.rlp_address = (TextView)v.findViewById(R.id.rlp_address);
            holder.rlp_itinerary = (ImageView)v.findViewById(R.id.rlp_itinerary);
            holder.rlp_avatar = (ImageView)v.findViewById(R.id.rlp_avatar);
            holder.rlp_name = (TextView)v.findViewById(R.id.rlp_name);
            holder.rlp_price = (TextView)v.findViewById(R.id.rlp_price);
            holder.val_dte_from = (TextView)v.findViewById(R.id.val_dte_from);
            holder.val_dte_to = (TextView)v.findViewById(R.id.val_dte_to);
            holder.status = (TextView)v.findViewById(R.id.status);

            v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        JsonObject tmpJs = list.get(position);
        if (tmpJs != null) {
        	
        	String address = MPTools.getAddressFromDictionary(tmpJs);
        	String city = MPTools.getCityFromDictionary(tmpJs);
        	
        	// With a city the text is the address, a line break, then the city with only the city
        	// in the heavy font; without one the address is shown plain.
        	if (!TextUtils.isEmpty(city)) {
        		
        		String txt = address+"\n"+city;
        		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                sBuilder.append(txt);
                // The city sits at the end, so lastIndexOf finds that copy even if the address
                // contains the same word: address "ab" and city "cd" give "ab\ncd", start 3 and a
                // span over 3..5.
                int start = txt.lastIndexOf(city);
                
                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(),"fonts/Raleway-Heavy.ttf"));
				// Any exception from setSpan is dropped and the text is shown without the heavy
				// font.
				try {
					sBuilder.setSpan(typefaceSpan, start,start+city.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {}
				
	        	holder.rlp_address.setText(sBuilder);
        		
        	} else {
        		holder.rlp_address.setText(address);
        	}
        	
        	// Set on every bind so a recycled row reports its current position, not the one it was
        	// first created for.
        	holder.rlp_itinerary.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MPBookingListActivity)context).clickItinerary(position);
				}
			});
        	
        	// Companies show only the company name; persons show first name above last name.
        	if (MPTools.isCompanyFromDictionary(tmpJs)) {
        		
        		String cname = MPTools.getCompanyNameFromDictionary(tmpJs);
        		holder.rlp_name.setText(TextUtils.isEmpty(cname) ? "" : cname);
        		
        	} else {
	        	String firstname = MPTools.getUserFirstNameFromDictionary(tmpJs);
	        	String lastname = MPTools.getUserLastNameFromDictionary(tmpJs);
	        	
	        	if (!TextUtils.isEmpty(firstname)) {
	        		String txt;
	        		
	        		if (!TextUtils.isEmpty(lastname)) {
	        			txt = firstname+"\n"+lastname;
	        		
	        		} else {
	        			txt = firstname;
	        		}
	        		
	        		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
	                sBuilder.append(txt);
	                // txt always begins with firstname, so start is 0 and only the first line is
	                // heavy.
	                int start = txt.indexOf(firstname);
	                
	                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(),"fonts/Raleway-Heavy.ttf"));
					try {
						sBuilder.setSpan(typefaceSpan, start,start+firstname.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception e) {}
					
		        	holder.rlp_name.setText(sBuilder);
	        		
	        	} else {
	        		// Without a first name the last name alone is shown, unstyled.
	        		holder.rlp_name.setText(TextUtils.isEmpty(lastname) ? "" : lastname);
	        	}
	        	
        	}
        	
        	holder.rlp_price.setText(MPTools.getTotalPriceFromDictionary(tmpJs));
        	
        	// date start
        	String day_month = MPTools.getDayMonth(tmpJs.get("starting_date").getAsString());
        	// Each record needs "starting_date" and "ending_date": a missing key makes get return
        	// null and the getAsString call fails.
        	String hour_min = MPTools.getHourMin(tmpJs.get("starting_date").getAsString());
        	
        	// Day and month go on the first line in the heavy font, hour and minute below in
        	// normal weight.
        	String txt = day_month+"\n"+hour_min;
    		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);
            int start = txt.lastIndexOf(day_month);
            
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(),"fonts/Raleway-Heavy.ttf"));
			try {
				sBuilder.setSpan(typefaceSpan, start,start+day_month.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {}
			
        	holder.val_dte_from.setText(sBuilder);
        	
        	// date end
        	day_month = MPTools.getDayMonth(tmpJs.get("ending_date").getAsString());
        	hour_min = MPTools.getHourMin(tmpJs.get("ending_date").getAsString());
        	
        	// Same two-line layout for the end date, built with a new builder and span.
        	txt = day_month+"\n"+hour_min;
    		sBuilder = new SpannableStringBuilder();
            sBuilder.append(txt);
            start = txt.lastIndexOf(day_month);
            
            typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(),"fonts/Raleway-Heavy.ttf"));
			try {
				sBuilder.setSpan(typefaceSpan, start,start+day_month.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {}
			
        	holder.val_dte_to.setText(sBuilder);
        	
        	// Status text is shown in upper case and coloured by MPTools.getColorStatus.
        	String aStatus = MPTools.decodeStatus(tmpJs);
        	holder.status.setText(aStatus.toUpperCase());
        	holder.status.setTextColor(MPTools.getColorStatus(tmpJs));
        	
        	String url_avatar = MPTools.getUrlAvatarFromDictionary(tmpJs);
			if (url_avatar != null) {
				
				Picasso.with(getContext())
				    .load(url_avatar)
				    .placeholder(R.drawable.ph_avatar)
				    .error(R.drawable.ph_avatar)
				    .into(holder.rlp_avatar);
				
			} else {
				// Cancelling stops a load started for this recycled ImageView's previous row from
				// replacing the placeholder set next.
				Picasso.with(getContext()).cancelRequest(holder.rlp_avatar);
				holder.rlp_avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ph_avatar));
			}
        }
        
        return v;
 
    }
	
	/**
	 * Kept in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView rlp_address;
		ImageView rlp_itinerary, rlp_avatar;
		TextView rlp_name, rlp_price, val_dte_from, val_dte_to, status;
	}

}
