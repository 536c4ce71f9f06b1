/*
 * Supplies a dropdown of JSON entries whose "title" matches typed text, for a view that asks
 * getFilter for filtering. A copy of the starting rows is kept at construction. Each filter pass
 * scans that copy with a case-insensitive substring test, and publishResults replaces the
 * adapter's contents with the matches. getView then reads the shown rows by position from the same
 * list the adapter holds.
 */
package com.solvalia.solvalia.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalia.solvalia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteAdapter extends ArrayAdapter<JSONObject> {
	
	/**
	 * This is the list object passed to super, so clear() and add() in publishResults change what
	 * getView reads here.
	 */
	private ArrayList<JSONObject> list;
	/**
	 * Shallow copy taken once in the constructor and the only list searched, so clearing the shown
	 * rows never loses entries; items added to the original list later are not searched.
	 */
	private ArrayList<JSONObject> itemsAll;
	private ArrayList<JSONObject> suggestions;
	
	public AutocompleteAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> rowDataList) {
		super(context, textViewResourceId, rowDataList);
		
		list = rowDataList;
		itemsAll = (ArrayList<JSONObject>) list.clone();
        suggestions = new ArrayList<JSONObject>();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
        
        if (v == null) {

        	LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.row_autocomplete, null);
            
            holder = new ViewHolder();

            holder.row_icon = (ImageView)v.findViewById(R.id.row_icon);
            holder.row_title = (TextView)v.findViewById(R.id.row_title);

            v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        // position indexes the current filtered rows, not itemsAll.
        final JSONObject tmpJson = list.get(position);
        if (tmpJson != null) {
        	
        	try {
        		// A row without "title" shows empty text, and every row gets the same train icon.
        		String title = tmpJson.has("title") ? tmpJson.getString("title") : "";
        		
        		holder.row_title.setText(title);
        		holder.row_icon.setImageResource(R.drawable.train);
        	} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        return v;
 
    }
	
	static class ViewHolder {
		ImageView row_icon;
		TextView row_title;
	}
	
	Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
        	JSONObject obj = ((JSONObject)resultValue);
        	String str ="";
			try {
				str = obj.getString("title");
			} catch (JSONException e) {
				Log.e("MPTools", "obj no key compliant for title");
			}
        	
            return str;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns results with null values, which publishResults ignores, so
            // the shown rows stay unchanged.
            if(constraint != null) {
                suggestions = new ArrayList<JSONObject>();
                for (JSONObject hotspot : itemsAll) {
                	try {
                		String title = hotspot.getString("title");
                		
                		// Both sides are lowercased, so "ab" matches a title "xAByz"; entries
                		// without "title" are logged and left out.
                		if(title.toLowerCase().contains(constraint.toString().toLowerCase())){
                			suggestions.add(hotspot);
                		}
                	} catch (JSONException e) {
        				Log.e("MPTools", "obj no key compliant for title");
        			}
                	
                	
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results.values != null) {
            	// Each filter pass fills a new suggestions list, so a later pass leaves this one
            	// as it was published.
            	ArrayList<JSONObject> filteredList = new ArrayList<JSONObject>((ArrayList<JSONObject>) results.values);
            	// Removes every shown row, then re-adds the matches one by one with a refresh
            	// after each add.
            	clear();
                for (JSONObject c : filteredList) {
                    add(c);
                    notifyDataSetChanged();
                }
            }
        }
    };
    
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

}
