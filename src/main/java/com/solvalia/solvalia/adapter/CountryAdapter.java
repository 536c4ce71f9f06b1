/*
 * Shows country rows as a flag plus "name (prefix)", where flag and prefix come from the iso and
 * prefixe string resources matched to the given names by position. Those arrays must line up with
 * the name list and be at least as long.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalia.solvalia.R;

import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<String> {
	
	/**
	 * Parallel arrays: index i of iso and prefixe belongs to list[i].
	 */
	String[] list, iso, prefixe;
	
	public CountryAdapter(Context context, int textViewResourceId,String[] rowDataList) {
		super(context, textViewResourceId, rowDataList);
		
		list = rowDataList;
		
		iso = getContext().getResources().getStringArray(R.array.iso);
		prefixe = getContext().getResources().getStringArray(R.array.prefixe);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
        
        if (v == null) {

        	LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.row_country, null);
            
            holder = new ViewHolder();

            holder.country_title = (TextView)v.findViewById(R.id.country_title);
            holder.country_flag = (ImageView)v.findViewById(R.id.country_flag);

            v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        	Resources res = getContext().getResources();
        	// The ISO entry lowercased with Locale.ROOT gives the drawable name, so an entry "FR"
        	// looks up drawable "fr"; getIdentifier returns 0 when no such drawable exists.
        	int resourceId = res.getIdentifier(iso[position].toLowerCase(Locale.ROOT), "drawable", getContext().getPackageName());
        	holder.country_flag.setImageDrawable(getContext().getResources().getDrawable(resourceId));
        	holder.country_title.setText(list[position]+" ("+prefixe[position]+")");
        
        return v;
 
    }
	
	static class ViewHolder {
		ImageView country_flag;
		TextView country_title;
	}

}
