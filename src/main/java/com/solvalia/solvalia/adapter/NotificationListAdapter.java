/*
 * Lists notifications held as Gson objects, each row showing a reformatted date, a message, an
 * underlined link text and a side border whose colour alternates by row. getDteFormat turns the
 * stored timestamp into day, month, year, hour and minute, and missing keys show empty text.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.solvalia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationListAdapter extends ArrayAdapter<JsonObject> {

	private Context context;
	private ArrayList<JsonObject> list;

	public NotificationListAdapter(Context context, int textViewResourceId,
			ArrayList<JsonObject> rowDataList) {
		super(context, textViewResourceId, rowDataList);

		this.context = context;
		list = rowDataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;

		if (list == null || position > list.size())
			return null;

		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.row_notification, null);

			holder = new ViewHolder();
			
			holder.notif_dte = (TextView) v.findViewById(R.id.notif_dte);
			// The message text goes into the view with id notif_toto.
			holder.notif_message = (TextView) v.findViewById(R.id.notif_toto);
			holder.notif_txt = (TextView) v.findViewById(R.id.notif_txt);
			holder.notif_border = v.findViewById(R.id.notif_border);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		JsonObject notif = list.get(position);
		if (notif != null) {
			
			holder.notif_dte.setText(notif.has("date") ? getDteFormat(notif.get("date").getAsString()) : "");
			holder.notif_message.setText(notif.has("message") ? notif.get("message").getAsString() : "");
			
			String txt = notif.has("urlMessage") ? notif.get("urlMessage").getAsString() : "";
			if (!TextUtils.isEmpty(txt)) {
				SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		        sBuilder.append(txt);
		
		        try {
		            // The underline covers the whole text; an exception here is ignored and the
		            // text shown plain.
		            sBuilder.setSpan(new UnderlineSpan(), 0,txt.length(),0);
		        } catch (Exception e) {}
		
		    	holder.notif_txt.setText(sBuilder);
			} else {
				holder.notif_txt.setText("");
			}
			
			// Even positions get txtGreenBlack and odd ones txtGray, so rows 0, 2 and 4 share a
			// colour.
			holder.notif_border.setBackgroundColor(getContext().getResources().getColor((position % 2 == 0) ? R.color.txtGreenBlack : R.color.txtGray));
		}

		return v;

	}
	
	static class ViewHolder {
		View notif_border;
		TextView notif_dte, notif_message,notif_txt;
	}
	
	/**
	 * Parses timestamps shaped yyyy-MM-ddTHH:mm:ss followed by an RFC 822 offset such as +0100,
	 * and rewrites them as "dd MM yyyy HH:mm" in the default locale. Empty, null or unparsable
	 * input gives "".
	 */
	private String getDteFormat(String dte) {
		
		if (!TextUtils.isEmpty(dte) && dte != null) {

			SimpleDateFormat dteFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ");
			
			try {
				
				Date convertedDate = dteFormat.parse(dte);
				if (convertedDate == null) return "";
				
				// No time zone is set, so the parsed instant is shown in the device's default zone
				// and the hour can differ from the stored one.
				dteFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.getDefault());
				return dteFormat.format(convertedDate);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
}
