/*
 * Shows a parking spot's owner details and its list of reviews, and lets the user rate and comment
 * on a booking. onCreate chooses the spot from a "booking" extra, a "parking" extra or the shared
 * filter, fills the header through initUI, and asks the API for the spot's reviews. The list
 * callback stores the reviews in listReviews, decides whether the review form is visible, and
 * renders one row per review. Touching the stars sets valueStars, and the add button sends it with
 * the typed text through postComment. A successful post hides the form again.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPReviewsActivity extends MPUserManager {
	
	/**
	 * Stays null until a list response with a success flag arrives; alreadyPost and
	 * addCommentToView read it after that.
	 */
	private JsonArray listReviews;
	
	/**
	 * Shared singleton whose current parking is used when neither extra is given.
	 */
	MPFilterSearch filters = MPFilterSearch.getInstance();
	private JsonObject parking;
	/**
	 * The default rank sent when the user never touches the stars.
	 */
	private int valueStars = 3;

	/**
	 * Non-null only when the activity was opened with a parseable "booking" extra; it controls the
	 * form's visibility and supplies the id for posting.
	 */
	private JsonObject booking = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reviews);
        
        Bundle bundle = getIntent().getExtras();
		
		// Precedence is booking extra, then parking extra, then the filter's current parking. A
		// parse or cast failure is swallowed and leaves the field null.
		if (bundle != null && bundle.getString("booking") != null) {
			JsonParser parser = new JsonParser();
			try {
				booking = (JsonObject) parser.parse(bundle.getString("booking"));
				// Because booking was just set, getCurrentParking returns the booking object
				// itself, so the header and the parking id are read from the booking JSON.
				parking = getCurrentParking();
			} catch (Exception e) {
				
			}
		} else if (bundle != null && bundle.getString("parking") != null) {
			JsonParser parser = new JsonParser();
			try {
				parking = (JsonObject) parser.parse(bundle.getString("parking"));
			} catch (Exception e) {
				
			}
		} else {
			parking = getCurrentParking();
		}
		
        
        initUI();
        
        // The reviews request is skipped while getReqInProcess reports a request in flight; the
        // loader is shown until one of the list listeners hides it.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            MPApiClient.getInstance().getListReviewsForParking(TAG, MPTools.getParkingIdFromDictionnary(parking), getListCommentSuccessListener(), getListCommentErrorListener());
        }
        
        
    }
	
	@Override
    public void onResume() {
        super.onResume();
    }


	private void initUI() {
		// set owner name
        
        boolean isCompany = MPTools.isCompanyFromDictionary(parking);
        // Companies are shown by company name and private owners by full name.
        if (isCompany) {
	        ((TextView) findViewById(R.id.user_name)).setText(MPTools.getCompanyNameFromDictionary(parking));
        } else {
	        ((TextView) findViewById(R.id.user_name)).setText(MPTools.getUserFullNameFromDictionary(parking));    
        }
        
        // set address
        final TextView spot_address = (TextView) findViewById(R.id.spot_address);
        spot_address.setText(MPTools.getAddressFromDictionary(parking));
        
        // set percent
        int nbStars = MPTools.getPercentFromDictionary(parking);
		
		final ImageView ivStars = ((ImageView) findViewById(R.id.rlp_stars));
		// The value from getPercentFromDictionary is passed to getStars unchanged.
		ivStars.setImageDrawable(MPTools.getStars(nbStars));
		
		((TextView) findViewById(R.id.rlp_nb_rate)).setText("(" + MPTools.getNbReviewsFromDictionary(parking) + ")");

        String url_avatar  = MPTools.getUrlAvatarFromDictionary(parking);
        ImageView avatar = (ImageView)findViewById(R.id.rlp_avatar);
        // An empty URL is never handed to Picasso; the placeholder drawable is set directly
        // instead, and the same drawable covers loading and failure.
        if (!TextUtils.isEmpty(url_avatar)) {
			Picasso.with(MyApplication.getAppContext()).load(url_avatar).placeholder(R.drawable.ph_avatar).error(R.drawable.ph_avatar).into(avatar);
        } else {
			avatar.setImageDrawable(MyApplication.getAppContext().getResources().getDrawable(R.drawable.ph_avatar));
		}
        
        String description = MPTools.getUserDescriptionFromDictionary(parking);
        
        
        LinearLayout ct_description = (LinearLayout) findViewById(R.id.ct_description);
        if (!TextUtils.isEmpty(description)) {
        	((TextView) findViewById(R.id.user_description)).setText(description);
        } else {
        	// With no description, the whole container is hidden rather than showing an empty
        	// label.
        	ct_description.setVisibility(View.GONE);
        }

		custumizeFormComment();
	}
	
	private void custumizeFormComment() {
		final ImageView rlp_form_stars = ((ImageView) findViewById(R.id.rlp_form_stars));
		
		LinearLayout ct_stars = (LinearLayout) findViewById(R.id.ct_stars);
		ct_stars.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only the initial press picks a rating; later move and up events are ignored.
					getStarsSwitchPosition(rlp_form_stars, event);
				}
				// Returning true consumes the gesture, so the container keeps receiving it and
				// nothing underneath reacts.
				return true;
			}
		});
		
		
		// COMMENT MODE
        Button bt_add_comment =  (Button)findViewById(R.id.bt_add_comment);
        String txt = getResources().getString(R.string.MPReviewsActivity_form_add_comment);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(txt);
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
        	// The heavy font covers the text up to the first space, for example "Post" in "Post
        	// review". With no space, indexOf gives -1, setSpan throws, and the label keeps the
        	// plain font.
        	sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			
		}
        
        bt_add_comment.setText(sBuilder);
        bt_add_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText et_comment = (EditText) findViewById(R.id.form_comment);
				String comment = et_comment.getText().toString();
				
				// An empty comment opens an alert instead of posting.
				if (!TextUtils.isEmpty(comment)) {
					postComment();
				} else {
					AlertDialog.Builder ab = new AlertDialog.Builder(MPReviewsActivity.this);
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
	}

	private JsonObject getCurrentParking() {
		// A booking, when present, takes precedence over the filter's spot.
		return (booking != null) ? booking : filters.getCurrentParking();
	}
	
	private void getStarsSwitchPosition(ImageView iv, MotionEvent event) {
		// The touch x, measured from the touched container's left edge, is compared with the
		// image's left position plus fifths of its width. For an image at x 10 with width 200 the
		// thresholds are 170, 130, 90 and 50, so a touch at 100 gives 3 stars and one at 5 gives
		// 0.
		if (event.getX() > iv.getX() + iv.getWidth() * 4.0F / 5.0F) {
			valueStars = 5;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars5));
		} else if (event.getX() > iv.getX() + iv.getWidth() * 3.0F / 5.0F) {
			valueStars = 4;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars4));
		} else if (event.getX() > iv.getX() + iv.getWidth() * 2.0F / 5.0F) {
			valueStars = 3;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars3));
		} else if (event.getX() > iv.getX() + iv.getWidth() * 1.0F / 5.0F) {
			valueStars = 2;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars2));
		} else if (event.getX() > iv.getX()) {
			valueStars = 1;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars1));
		} else {
			valueStars = 0;
			iv.setImageDrawable(getResources().getDrawable(R.drawable.stars0));
		}
	}
	
	private void postComment() {
		EditText et_comment =  (EditText)findViewById(R.id.form_comment);
		String comment = et_comment.getText().toString();
		
		if (TextUtils.isEmpty(comment)) {
			AlertDialog.Builder ab = new AlertDialog.Builder(MPReviewsActivity.this);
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
		}
		
		
		// The review is only sent when the booking has a non-empty id and no other request is
		// running.
		String bookingId = MPTools.getBookingIdFromDictionnary(booking);
		if (!TextUtils.isEmpty(bookingId) && !getReqInProcess() ) {
			createLoader(R.id.loader, true);
			
			HashMap<String, String> params = new HashMap<String, String>();
			// The rank is sent as text, for example 4 becomes "4".
			params.put("rank", valueStars+"");
			params.put("description", comment);
			
			MPApiClient.getInstance().addReview(TAG, bookingId, params, postReviewSuccessListener(), postReviewErrorListener());
		} 
	}
	
	
	private void addCommentToView() {
		LinearLayout list_reviews = (LinearLayout) this.findViewById(R.id.list_reviews);
		// The container is cleared first so that rendering again does not duplicate rows.
		list_reviews.removeAllViews();
		for (int iReview=0; iReview<listReviews.size(); iReview++) {
			JsonObject aReview = listReviews.get(iReview).getAsJsonObject();
			if (aReview != null) {
				// The row index is passed to createReview along with the review.
				list_reviews.addView(createReview(aReview, iReview));
			}
		}
		
	}
	

	private View createReview(JsonObject aReview, int idx) {
		 // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addCommentToView attaches it to the list.
        View inflated = inflater.inflate(R.layout.row_list_review, null);
        
        // set Avatar
        
        String urlAvatar = MPTools.getString("user.profile.picture.url".split("\\."), aReview);
        if (!TextUtils.isEmpty(urlAvatar)) {
        	// Avatar URLs are rewritten from http to https before loading. With no URL, the
        	// layout's own image stays.
        	Picasso.with(MyApplication.getAppContext()).load(urlAvatar.replace("http://", "https://")).into(((ImageView) inflated.findViewById(R.id.rlp_avatar)));
        }
        
        // set name
        String txt = "";
        boolean isCompany = MPTools.getBoolean("user.profile.is_company".split("\\."), aReview);
        if (isCompany) {
        	txt = MPTools.getString("user.profile.company_name".split("\\."), aReview);
        } else {
        	txt = MPTools.getString("user.profile.firstname".split("\\."), aReview);
        	String lastname = MPTools.getString("user.profile.lastname".split("\\."), aReview);
            if (!TextUtils.isEmpty(lastname)) {
            	// A space is added only when a first name exists, so "Ann" and "Doe" give "Ann
            	// Doe", while an empty first name and "Doe" give "Doe".
            	if (txt.length()>0) {
            		txt += " ";
            	}
            	txt += lastname;
            }
        }
        ((TextView) inflated.findViewById(R.id.rlp_name)).setText(txt);
        
        // set stars
        ImageView ivStars = ((ImageView) inflated.findViewById(R.id.rlp_stars));
        // Each review must carry "rank", "updated_at" and "description"; they are read directly
        // from the object.
        int nbStars = aReview.get("rank").getAsInt();
        ivStars.setImageDrawable(MPTools.getStars(nbStars));
        
        String updated_at = aReview.get("updated_at").getAsString();
        
        
        String new_date = getFormatedDate(updated_at);
        ((TextView) inflated.findViewById(R.id.rlr_date)).setText(new_date);
        
        String descrip = aReview.get("description").getAsString();
        ((TextView) inflated.findViewById(R.id.rlr_review)).setText(descrip);
        
        return inflated;
	}
	
	private String getFormatedDate(String d) {
	    // Parses timestamps with a numeric zone offset such as +0100 and turns them into a month
	    // name and a four-digit year in the device locale. Input that does not parse yields an
	    // empty string, so the date label is blank.
	    SimpleDateFormat format = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ");
		String s = "";
		SimpleDateFormat dateFormat;
		try {
			Date date = format.parse(d);
			if (date == null) return s;
		    dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
			s = dateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			s = "";
		}
		
		return s;
	}
	
	private boolean alreadyPost() {
		boolean res = false;
		MPUser me = MPUser.getInstance();
		
		// Returns false when there are no reviews or the user is not logged in. It is only called
		// when booking is non-null.
		if (listReviews == null || listReviews.size() == 0 || me.isLoggedIn() == false) return res;
		
		// Reviews without a "booking_id" are skipped; any review whose id matches this booking's
		// id counts as already posted.
		int bookingId = booking.get("id").getAsInt();
		
		for (JsonElement tmp : listReviews) {
			JsonObject aReview = tmp.getAsJsonObject();
			
			if (aReview.has("booking_id")) {
				int postBookingId = aReview.get("booking_id").getAsInt();
				if (postBookingId == bookingId) return true;
			}
		}
		
		return res;
	}
	
	//
    // LISTENERS
    //

    private Response.Listener<JsonObject> getListCommentSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // The loader is hidden before the success flag is checked, so it disappears
                // whatever the outcome.
                createLoader(R.id.loader, false);
            	if (response.get("success").getAsBoolean()) {
            		listReviews = MPTools.getArray("result".split("\\."), response);
            		// The form is shown only for a booking whose status is 6 and which has no review
            		// yet, also when the spot has no review at all.
            		if (listReviews != null) { 
	            		LinearLayout ct_form = ((LinearLayout) findViewById(R.id.ct_form));
	            		if (booking != null) {
	            			// The form appears only when booking is set, its status equals 6, and
	            			// alreadyPost finds no review for it. In every other case it stays
	            			// hidden.
	            			if (booking.get("status").getAsInt() == 6 && !alreadyPost()) {
		            			ct_form.setVisibility(View.VISIBLE);
		            		} else {
		            			ct_form.setVisibility(View.GONE);
		            		}
	            		} else {
	            			ct_form.setVisibility(View.GONE);
	            		}
	            		
	            		
	            		addCommentToView();
            		}
            	} else {
            		// The message is the localized failure text, followed by a space and the
            		// server's "error" field when one is present.
            		final StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                    	str.append(" " + response.get("error").getAsString());
                    }
                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
            	}
            }
        };
    }

    private Response.ErrorListener getListCommentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An IllegalStateException from hiding the loader or showing the toast is logged
                // under "MYDEBUG" and swallowed, so it does not escape the callback.
                try {
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();

                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

    private Response.Listener<JsonObject> postReviewSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                // On success only the form is hidden; the review list shown is not reloaded here.
                if (response.get("success").getAsBoolean()) {                	
                	LinearLayout ct_form = ((LinearLayout) findViewById(R.id.ct_form));
                	ct_form.setVisibility(View.GONE);
                } else {
                	// Failure reporting uses the same format as the list callback.
                	final StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                    	str.append(" " + response.get("error").getAsString());
                    }
                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private Response.ErrorListener postReviewErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // The loader is hidden before the error toast, as in the list error callback.
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();

                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

}
