/*
 * Shows the detail of one parking spot, lets the user page to its neighbours in the shared search
 * result list, change the dates and start a booking. The spot comes either from the MPFilterSearch
 * singleton's current selection or, when a parkingId extra is given, from a detail request whose
 * listener wraps the result and calls initUI. initUI fills every section from the parking
 * JsonObject and runs again whenever parking changes: after a neighbour tap, after the list reload
 * that onResume issues when the filter dates changed, and after the detail response. The swipe
 * offset pos, the filter's idxSel and parking together decide which neighbour panels are filled
 * and which swipes are allowed. Booking requires login, and requestLogin carries a pending booking
 * across the login screen to onResume.
 */
package com.solvalia.solvalia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.solvalia.solvalia.pager.Img;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPDetailParkingActivity extends MPUserManager {
	
	/**
	 * Shared search state that this screen and the date picker it opens both read and write: the
	 * result list, the selected index idxSel, the sort order and the from and to dates.
	 */
	MPFilterSearch filters = MPFilterSearch.getInstance();
	
	private RelativeLayout ctslidImg;
	/**
	 * Set only from the parkingId extra. When it is non-null, the spot is fetched by id and the
	 * neighbour panels and the swipe handling are never set up.
	 */
	private String parkingId = null;
	/**
	 * Dates seen at creation or at the last reload. onResume compares them with the filter's
	 * current dates to detect a change made in MPDatePicker.
	 */
	private Date oldFrom, oldTo;
	private RelativeLayout ctFrom, ctTo;
	private SliderImgFragment slider;
	private JsonObject parking;
	/**
	 * True between a book tap made while logged out and the onResume that finds the user logged in
	 * and continues the booking.
	 */
	private boolean requestLogin = false;
	private ImageView img;
	private MPUser me = MPUser.getInstance();
	
	private float x1,x2;
	/**
	 * Horizontal offset shared by center, droit and gauche. Starting from 0, rightToLeft and
	 * leftToRight only ever move it among -WIDTH_CADRE, 0 and WIDTH_CADRE, and razPosition sets it
	 * back to 0.
	 */
	private float pos = 0;
	/**
	 * Pixels that each swipe moves the three views through translationX.
	 */
	private final int WIDTH_CADRE = 150;
    /**
     * Minimum horizontal travel between finger down and finger up, in the event's x coordinates,
     * for a gesture to count as a swipe.
     */
    static final int MIN_DISTANCE = 150;
    
    private View center;
    private View droit;
    private View gauche;
	
	/**
	 * Request code for MPBookingActivity. onActivityResult only hands the result on to the
	 * superclass.
	 */
	static final int BOOKING_COMPLETE = 111;

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views inflated by
		// setContentView.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking_detail);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("parkingId") != null) {
            parkingId = bundle.getString("parkingId");
        }
		
        // parking is read from the filter selection even in id mode. In that mode it is replaced
        // when the detail response arrives.
        parking = getCurrentParking();
		
    	// Captured before either branch, so a later date change is measured in onResume against
    	// the dates this screen opened with.
    	oldFrom =filters.getFrom();
    	oldTo = filters.getTo();
    	
        if (parkingId == null) {
            initUI();
        } else {
    		// If another request is already running, nothing is fetched and no loader is shown, so
    		// the screen stays without content.
    		if (getReqInProcess()) {
    			return;
    		}

    		createLoader(R.id.loader, true);
    		
            // Get the detail of a parking
			MPApiClient.getInstance().getParkingDetail(TAG, parkingId, parkingDetailSuccessListener(), createListParkingErrorListener());
        }
        
	}
	
	/**
	 * Fills the gauche panel from the spot at idxSel - 1 and the droit panel from the spot at
	 * idxSel + 1, each only when that spot exists, so at either end of the list that panel is left
	 * as it was. The icon follows the order: "near" shows bigwalking and any other order shows
	 * bigeuro. The value is the neighbour's difference from the current spot, written by
	 * setNavValue.
	 */
	private void position() {
        center = findViewById(R.id.center);
        droit = findViewById(R.id.cadre_droit);
        gauche = findViewById(R.id.cadre_gauche);

        // Position des cadres
    	if (filters.getIdxSel() > 0) {
    		
    		JsonObject previous = filters.getListParkings().get(filters.getIdxSel() - 1);
    		
    		ImageView iv = (ImageView) findViewById(R.id.gauche_iv);
    		if (iv != null) 
    			iv.setImageDrawable(getResources().getDrawable(filters.getOrder().equals("near") ? R.drawable.bigwalking : R.drawable.bigeuro));

    		TextView gauche_val = (TextView) findViewById(R.id.gauche_val);
    		setNavValue(gauche_val, parking, previous);
    	}
    	

    	if (filters.getIdxSel() < filters.getListParkings().size() - 1) {
    		JsonObject next = filters.getListParkings().get(filters.getIdxSel() + 1);
    		
    		ImageView iv = (ImageView) findViewById(R.id.droit_iv);
    		if (iv != null)
    			iv.setImageDrawable(getResources().getDrawable(filters.getOrder().equals("near") ? R.drawable.bigwalking : R.drawable.bigeuro));

    		TextView droit_val = (TextView) findViewById(R.id.droit_val);
    		setNavValue(droit_val, parking, next);
    	}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Records x when the finger goes down and compares it with x when it comes up. For
	    // example, down at 300 and up at 500 gives deltaX 200, which is above 150 with x2 > x1, so
	    // leftToRight runs. Down at 500 and up at 400 is ignored.
	    switch(event.getAction()){
	        case MotionEvent.ACTION_DOWN: {
	            x1 = event.getX();
	            break;
	        }
	        case MotionEvent.ACTION_UP: {
	            x2 = event.getX();
	            float deltaX = x2 - x1;
	            if (Math.abs(deltaX) > MIN_DISTANCE) {
	                if (x2 > x1) {
	                	leftToRight();
	                }
	                else {
	                	rightToLeft();	
	                }
	            }
	            break;
	        }
	    }
	    // The event is still handed to the base class, and its result is returned.
	    return super.onTouchEvent(event);
	}
	
	/**
	 * The ScrollView receives touches before the activity, so its listener forwards each event to
	 * onTouchEvent. Asking the parent not to intercept keeps the gesture away from the parent, and
	 * returning false lets the ScrollView still scroll.
	 */
	private void touchEvent() {
		ScrollView v = (ScrollView) findViewById(R.id.center);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchEvent(event);
		        v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}
	
	/**
	 * Moves the three views one WIDTH_CADRE to the left. From 150 it brings them back to 0, from 0
	 * it goes to -150 only when a next spot exists, and at -150 it does nothing. Example: with
	 * idxSel 2 in a list of 5, pos goes from 0 to -150 and the droit panel slides in.
	 */
	private void rightToLeft() {
		if ((pos > 0) || (filters.getIdxSel() < (filters.getListParkings().size() - 1) && (pos == 0))) {
	        AnimatorSet animSet = new AnimatorSet();
	        translation(animSet, center, pos, pos - WIDTH_CADRE);
	        translation(animSet, droit, pos, pos - WIDTH_CADRE);
	        translation(animSet, gauche, pos, pos - WIDTH_CADRE);
	        pos -= WIDTH_CADRE;
		}
	}
	
	/**
	 * Animates all three views from the current pos back to 0, then refills both neighbour panels
	 * for the current idxSel.
	 */
	private void razPosition() {
        AnimatorSet animSet = new AnimatorSet();
        translation(animSet, center, pos, 0);
        translation(animSet, droit, pos, 0);
        translation(animSet, gauche, pos, 0);
        pos = 0;
        position();
	}
	
	/**
	 * Mirror of rightToLeft. From -150 it returns to 0, and from 0 it goes to 150 only when idxSel
	 * > 0, so that a previous spot exists.
	 */
	private void leftToRight() {
		if ((pos < 0) || (filters.getIdxSel() > 0 && (pos == 0))) {
	        AnimatorSet animSet = new AnimatorSet();
	        translation(animSet, center, pos, pos + WIDTH_CADRE);
	        translation(animSet, droit, pos, pos + WIDTH_CADRE);
	        translation(animSet, gauche, pos, pos + WIDTH_CADRE);
	        pos += WIDTH_CADRE;
		}
	}
	
	/**
	 * Adds a translationX animator from start to end to the given set and starts the set. Each
	 * swipe passes the same start and end for all three views so they stay aligned.
	 */
	private void translation(AnimatorSet animSet, View v, float start, float end) {
		ObjectAnimator mover = ObjectAnimator.ofFloat(v, "translationX", start, end);
		animSet.play(mover);
		animSet.start();
	}
	
	/**
	 * A tapped cadre_droit moves the selection by +1, and any other view moves it by -1. parking
	 * must be read again before razPosition, whose position() computes the neighbour differences
	 * from it, and before initUI redraws the screen.
	 */
	public void clickOnCardre(View v) {
		filters.setIdxSel(filters.getIdxSel() + (v.getId() == R.id.cadre_droit ? +1 : -1));
        parking = getCurrentParking();
        razPosition();
        initUI();
	}
	
	/**
	 * Writes the neighbour's value minus the current one. In "near" order, an absolute difference
	 * under 1000 uses distanceM with the raw value, otherwise distanceKM divided by 1000; current
	 * 400 and neighbour 1500 give 1100, passed as 1.1. For price, whole differences use priceInt
	 * (15 - 12 = 3.0) and others use priceFloat (3.5). "+" is added to zero and positive values;
	 * negative ones get their sign from the format.
	 */
	private void setNavValue(TextView tv, JsonObject current, JsonObject neighbour) {
		String val;

		if (filters.getOrder().equals("near")) {
			float v1 = MPTools.getIntDistanceFromDictionary(current);
			float v2 = MPTools.getIntDistanceFromDictionary(neighbour);
			float diff = v2 - v1;

			if (Math.abs(diff) < 1000) {
				val = (diff < 0 ? "" : "+") + String.format(getResources().getString(R.string.distanceM), diff);
			}
			else {
				val = (diff < 0 ? "" : "+") + String.format(getResources().getString(R.string.distanceKM), diff / 1000);
			}
		}
		else {
			float v1 = MPTools.getFloatPriceFromDictionary(current);
			float v2 = MPTools.getFloatPriceFromDictionary(neighbour);
			float diff = v2 - v1;
			if ( (diff == Math.round(diff)) ) {
				val = (diff < 0 ? "" : "+") + String.format(getResources().getString(R.string.priceInt), diff);
			}
			else {
				val = (diff < 0 ? "" : "+") + String.format(getResources().getString(R.string.priceFloat), diff);
			}
		}
		
		tv.setText(val);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// A changed from or to date means the list was fetched for other dates. It is requested
    	// again with filters.toHashMap(), and the date panel is redrawn at once.
    	if (oldFrom.compareTo(filters.getFrom()) != 0 || oldTo.compareTo(filters.getTo()) != 0) {
	    	// These are saved before the in-progress check, so a change seen while a request is
	    	// running is not fetched again on a later resume.
	    	oldFrom = filters.getFrom();
	    	oldTo = filters.getTo();
    		
    		if (getReqInProcess()) {
    			return;
    		}

    		createLoader(R.id.loader, true);
    		
    		setFilterFromTo();
    		
			MPApiClient.getInstance().getListForFilters(TAG, filters.toHashMap(), createListParkingSuccessListener(), createListParkingErrorListener());
    	}
    	// Continues a booking started while logged out, with the same price rule as the book
    	// button. The flag is cleared only once the user is logged in, so returning from login
    	// without signing in keeps the booking pending.
    	if (requestLogin) {
    		if (me.isLoggedIn()) {
    			requestLogin = false;
    			
    			float price = MPTools.getPriceFromDictionary(parking);

    			// Above 100 no booking screen opens; priceLimit3ds records the attempt and shows
    			// the limit dialog instead.
    			if (price > 100) {
    				priceLimit3ds();
    			}
    			else {
        			Intent intent = new Intent(getBaseContext(), MPBookingActivity.class);
        			intent.putExtra("parking", parking.toString());
        			startActivityForResult(intent, BOOKING_COMPLETE);
    			}
    			
    		}
		}
	}
	
	/**
	 * Redraws every section from parking and binds the listeners again. Because it runs on every
	 * change of parking, the parts that add children first clear what they added before: the
	 * facilities table and the slider fragment.
	 */
	@SuppressWarnings("deprecation")
	private void initUI() {
		RelativeLayout ct_book_instantly = (RelativeLayout) findViewById(R.id.ct_book_instantly);
		ct_book_instantly.setVisibility(MPTools.isInstantBookingFromDictionary(parking) ? View.VISIBLE : View.GONE);

		TextView parking_title = (TextView) findViewById(R.id.parking_title);
		String txt;
		// The title is the company name for company spots and the owner's full name otherwise; the
		// same choice fills user_fullname further down.
		if (MPTools.isCompanyFromDictionary(parking)) { 
			txt = MPTools.getCompanyNameFromDictionary(parking);
		}
		else {
			txt = MPTools.getUserFullNameFromDictionary(parking);
		}
		parking_title.setText(txt);
		
		TextView parking_address = (TextView) findViewById(R.id.parking_address);
		parking_address.setText(MPTools.getAddressFromDictionary(parking));
		
		TextView parking_price = (TextView) findViewById(R.id.parking_price);
		parking_price.setText(MPTools.getTotalPriceFromDictionary(parking));
		
		Button bt_close = (Button) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSlider();
			}
		});
		
		ctslidImg  = (RelativeLayout)findViewById(R.id.ctslidImg);
		ctslidImg.setVisibility(View.GONE);
		// Both image views are registered as ignored views of the reside menu, so gestures on them
		// are not taken by the menu.
		this.getResideMenu().addIgnoredView(ctslidImg);
		
		img = (ImageView) findViewById(R.id.detail_bg);
		this.getResideMenu().addIgnoredView(img);
		

		createSlideImg(parking);
		
		// FILTRE    
	    setFilterFromTo();
		
		ctFrom = (RelativeLayout)findViewById(R.id.ct_from);
		ctFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the date picker with source "from". The picker changes the filter dates,
				// and onResume notices the change and reloads the list; ctTo does the same with
				// "to".
				Intent datePicker = new Intent(getBaseContext(), MPDatePicker.class);
				datePicker.putExtra("source", "from");    	
    			startActivity(datePicker);
			}
		});
		
		// Gray while pressed and white on any other action. Returning false lets the click
		// listener still fire.
		ctFrom.setOnTouchListener( new View.OnTouchListener() { 
			  public boolean onTouch(View arg0, MotionEvent event) {
			    RelativeLayout ct = (RelativeLayout) findViewById(R.id.ct_from);
			    if(event.getAction() == MotionEvent.ACTION_DOWN)
			      ct.setBackgroundColor(getResources().getColor(R.color.lightgray));
			    else
				  ct.setBackgroundColor(getResources().getColor(R.color.white));
			    return false;
			  } 
		});
		
		ctTo = (RelativeLayout)findViewById(R.id.ct_to);
		ctTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent datePicker = new Intent(getBaseContext(), MPDatePicker.class);
				datePicker.putExtra("source", "to");    	
    			startActivity(datePicker);
			}
		});
		
		ctTo.setOnTouchListener( new View.OnTouchListener() { 
			  public boolean onTouch(View arg0, MotionEvent event) {
			    RelativeLayout ct = (RelativeLayout) findViewById(R.id.ct_to);
			    if(event.getAction() == MotionEvent.ACTION_DOWN)
			      ct.setBackgroundColor(getResources().getColor(R.color.lightgray));
			    else
				  ct.setBackgroundColor(getResources().getColor(R.color.white));
			    return false;
			  } 
		});
		
	    // Total des jours
	    final TextView total = (TextView)findViewById(R.id.stotal);
	    String tTotal = filters.getStringDuration();
	    txt = getResources().getString(R.string.MPSearchActivity_total_staying) + " " + tTotal;
	    
	    SpannableStringBuilder sBuilder = new SpannableStringBuilder();
	    sBuilder.append(txt);
	    
	    CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(
	            getAssets(), "fonts/Raleway-Regular.ttf"));
	    try {
	        // The typeface covers the label and the space, ending where the duration starts. For
	        // example, label "Stay" and duration "3 days" give "Stay 3 days" and a span from 0 to
	        // 5. If the duration is not found, indexOf returns -1, setSpan throws, and the text is
	        // shown without the span.
	        sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(tTotal), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    catch (Exception e) {
	    }                
	    total.setText(sBuilder);
	    
		// SPECIAL OFFER
		LinearLayout ct_special_offer = (LinearLayout)findViewById(R.id.ct_special_offer);
		String special = MPTools.getSpecialOfferFromDictionary(parking);
		// The block is shown only for a non-empty offer and is hidden again when a later spot has
		// none.
		if (!TextUtils.isEmpty(special)) {
			TextView value_special_offer = (TextView)findViewById(R.id.value_special_offer);
			value_special_offer.setText(special);
			ct_special_offer.setVisibility(View.VISIBLE);
		}
		else {
			ct_special_offer.setVisibility(View.GONE);
		}
		
		// Avatar
		String url_avatar = MPTools.getUrlAvatarFromDictionary(parking);
		ImageView avatar = (ImageView)findViewById(R.id.rlp_avatar);
		// The placeholder and the error image are both ph_avatar, so a failed load looks the same
		// as a missing URL.
		if (!TextUtils.isEmpty(url_avatar)) {
			Picasso.with(MyApplication.getAppContext())
			.load(url_avatar)
			.placeholder(R.drawable.ph_avatar)
			.error(R.drawable.ph_avatar)
			.into(avatar);
		}
		else {
			avatar.setImageDrawable(MyApplication.getAppContext().getResources().getDrawable(R.drawable.ph_avatar));
		}

		// Nom parcking | Nom USER
		TextView full_name = (TextView)findViewById(R.id.user_fullname);
		if (MPTools.isCompanyFromDictionary(parking)) { 
			full_name.setText(MPTools.getCompanyNameFromDictionary(parking));
		}
		else {
			full_name.setText(MPTools.getUserFullNameFromDictionary(parking));
		}
		
	    // Stars
	    int nbStars = MPTools.getPercentFromDictionary(parking);
	    ImageView ivStars = (ImageView)findViewById(R.id.rlp_stars);
	    ivStars.setImageDrawable(MPTools.getStars(nbStars));

	    // Reviews
	    TextView reviews = (TextView) findViewById(R.id.rlp_nb_rate);
	    reviews.setText( "(" + MPTools.getNbReviewsFromDictionary(parking) +")"  );
	    
		// Lien vers les reviews
	    RelativeLayout ct_user_profile = (RelativeLayout)findViewById(R.id.ct_user_profile);
	    ct_user_profile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both the reviews and map listeners pass the spot as a JSON string extra and do
				// nothing while parking is null.
				if (parking != null) {
					Intent intent = new Intent(getBaseContext(), MPReviewsActivity.class);
					intent.putExtra("parking", parking.toString());
			    	startActivity(intent);
				}
			}
		});
		
		// BUTTON SHOW MAP
	    Button bt_show_map = (Button)findViewById(R.id.bt_show_map);
	    SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
	    txt = getResources().getString(R.string.MPDetailParkingActivity_show);
	    String address = getResources().getString(R.string.MPDetailParkingActivity_show_address);
	    String map = getResources().getString(R.string.MPDetailParkingActivity_show_map);
	    sBuilder1.append(txt);
	    
	    CalligraphyTypefaceSpan typefaceSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(
	            getAssets(), "fonts/Raleway-Heavy.ttf"));
	    try {
	        // Heavy font on the address word and the map word of the button text. Each span has
	        // its own try, so a word missing from txt only drops its own span.
	        sBuilder1.setSpan(typefaceSpan1, txt.indexOf(address), txt.indexOf(address) + address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    catch(Exception e) {
	    }
	    
	    CalligraphyTypefaceSpan typefaceSpan2 = new CalligraphyTypefaceSpan(TypefaceUtils.load(
	            getAssets(), "fonts/Raleway-Heavy.ttf"));
	    try {
	        sBuilder1.setSpan(typefaceSpan2, txt.indexOf(map), txt.indexOf(map) + map.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    catch(Exception e) {
	    }                
	    
	    bt_show_map.setText(sBuilder1);
	    bt_show_map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (parking != null) {
					Intent intent = new Intent(getBaseContext(), MPMapActivity.class);
					intent.putExtra("parking", parking.toString());
			    	startActivity(intent);
				}
			}
		});
		
		addFacilities(parking);
		addSpotDescription(parking);
		addHowToAccess(parking);
		addShuttle(parking);
		// The neighbours and the swipe belong to a detail opened from the results.
		if (parkingId == null) {
			position();
			touchEvent();
		}
		
		// BUTTON BOOK
	    Button book = (Button)findViewById(R.id.bt_book);
	    txt = getResources().getString(R.string.MPDetailParkingActivity_Reserve_this);
	    
	    SpannableStringBuilder sBuilder2 = new SpannableStringBuilder();
	    sBuilder2.append(txt);
	    
	    CalligraphyTypefaceSpan typefaceSpan3 = new CalligraphyTypefaceSpan(TypefaceUtils.load(
	            getAssets(), "fonts/Raleway-Heavy.ttf"));
	    try {
	        // Heavy font from the start up to the first space, which is the first word. Text
	        // without a space keeps the default font, because indexOf gives -1 and setSpan throws.
	        sBuilder2.setSpan(typefaceSpan3, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    catch(Exception e) {
	    }                
	    
	    book.setText(sBuilder2);
	    
	    book.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MPUser me = MPUser.getInstance();
				// When logged out, the pending booking is remembered and login opens; onResume
				// finishes the job once the user is logged in.
				if (!me.isLoggedIn()) {
					requestLogin = true;
					Intent intent = new Intent(getBaseContext(), MPLoginActivity.class);
			    	startActivity(intent);
				}
				else {
					requestLogin = false;
					
					// Same rule as in onResume: over 100 the limit dialog, otherwise
					// MPBookingActivity with the spot as JSON, started for BOOKING_COMPLETE.
					float price = MPTools.getPriceFromDictionary(parking);
	    			if (price > 100) {
	    				priceLimit3ds();
	    			}
	    			else {
						Intent intent = new Intent(getBaseContext(), MPBookingActivity.class);
						intent.putExtra("parking", parking.toString());
						startActivityForResult(intent, BOOKING_COMPLETE);
	    			}
				}
			}
		});
		
		// FREE CANCEL
	    TextView free_cancel = (TextView)findViewById(R.id.free_cancel);
	    String toFind = getResources().getString(R.string.MPDetailParkingActivity_24_hours);
	    // toFind is inserted into the free-cancel text and then located again so it can be
	    // coloured and underlined. The indices are taken from txt but applied to its uppercase
	    // copy, which only lines up while uppercasing keeps the length.
	    txt = String.format(getResources().getString(R.string.MPDetailParkingActivity_free_cancel), toFind);
	    SpannableStringBuilder sBuilder3 = new SpannableStringBuilder();
	    sBuilder3.append(txt.toUpperCase());
	    
	    ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtGreenBlack));
	    try {
	    	sBuilder3.setSpan(fcs, txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	    	sBuilder3.setSpan(new UnderlineSpan(), txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), 0);
		}
	    catch(Exception e) {
		}                
	    
	    free_cancel.setText(sBuilder3);
	    // A tap explains free cancellation in a dialog whose OK button only closes it.
	    free_cancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder ab = new AlertDialog.Builder(MPDetailParkingActivity.this);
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
	}
	
	public void setSize(int w, int h) {
	}
	
	/**
	 * Records the blocked attempt, then shows a dialog whose message has phone_contact inserted.
	 * No booking is started.
	 */
	private void priceLimit3ds() {
		setGAAmount();
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    ab.setTitle(getResources().getString(R.string.alert_form_3ds_limit_title))
	            .setMessage(String.format(getResources().getString(R.string.alert_form_3ds_limit_description), getResources().getString(R.string.phone_contact)))
			    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.cancel();
			      }
  		  });
	    AlertDialog alertDialog = ab.create();
	    alertDialog.show();
	}
	
	private void setGAAmount() {
    	// Builds a newline-separated report of a booking that did not go through (success=0). It
    	// holds the source, the attempt time, the user id and email, the from and to dates, the
    	// spot id and the total price, with every time formatted by getWSDateTime.
    	String ga = String.format(
    			"source=%s\n" +
    			"success=0\n" +
    			"attempt:%s\n" +
    			"action=book\n" + 
    			"user id:%s\n" + 
    			"user email:%s\n" +
    			"from:%s\n" +
    			"to:%s\n" +
    			"spot id:%s\n" +
    			"amount:%s"
				,
				getString(R.string.source), 
				filters.getWSDateTime(new Date()),
				me.getId(),
				me.getEmail(),
				filters.getWSDateTime(filters.getFrom()),
				filters.getWSDateTime(filters.getTo()),
				MPTools.getParkingIdFromDictionnary(parking),
				MPTools.getTotalPriceFromDictionary(parking)
			);
		trackEvent(false, ga);
	}
	
	/**
	 * Reads from the shared filter, so the result follows idxSel and must be read again after
	 * every idxSel change.
	 */
	private JsonObject getCurrentParking() {
		return filters.getCurrentParking();
	}
	
	/**
	 * A null list leaves the slider, the background image and its click listener as they were; an
	 * empty one shows the ph_spot placeholder and no slider. Earlier back-stack entries are popped
	 * before the fragment is replaced, so only one slider fragment stays.
	 */
	private void createSlideImg(JsonObject parking) {
		List<Img> listImg = MPTools.getBackgroundImgFromDictionnary(parking);
		if (listImg == null)
			return;
		
		if (listImg.size() == 0) {
			if (slider != null) {
				getSupportFragmentManager().beginTransaction().remove(slider).commit();
				slider = null;
			}
			// Cancels any pending Picasso load into img so that a late image cannot replace the
			// placeholder.
			Picasso.with(MyApplication.getAppContext()).cancelRequest(img);
			img.setImageResource(R.drawable.ph_spot);
			img.setOnClickListener(null);
		} else {
			slider = new SliderImgFragment();
			slider.setListImg(listImg);
	        FragmentManager fragmentManager =   getSupportFragmentManager();
	        
	        while (fragmentManager.popBackStackImmediate());
	        
	        if (slider != null) {
	            FragmentTransaction ft  = fragmentManager.beginTransaction();
	            ft.replace(R.id.slider_frame, slider,"img_fragment");
	            ft.commit();
	        }
	        
	        // The background shows the first image. Tapping it toggles the slider container, the
	        // same toggle that bt_close uses.
	        Img first = listImg.get(0);
	        Picasso.with(MyApplication.getAppContext())
			.load(first.getImage())
			.fit()
			.centerCrop()
			.placeholder(R.drawable.ph_fake)
			.error(R.drawable.ph_spot)
			.into(img);
	        
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSlider();
				}
			});
		}
	}
	
	private void showSlider() {
		ctslidImg.setVisibility(ctslidImg.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Writes the day name, month, time and day number for both the from and to dates, as formatted
	 * by the filter. initUI calls it, and so does onResume just before a reload.
	 */
	private void setFilterFromTo() {
		// Du
	    TextView from_day = (TextView)findViewById(R.id.from_day);
	    from_day.setText(filters.formatedDay(filters.getFrom()));
	    TextView from_month = (TextView)findViewById(R.id.from_month);
	    from_month.setText(filters.formatedMonth(filters.getFrom()));
	    TextView from_hour = (TextView)findViewById(R.id.from_hour);
	    from_hour.setText(filters.formatedTime(filters.getFrom()));
	    TextView from_day_num = (TextView)findViewById(R.id.from_day_num);
	    from_day_num.setText(filters.formatedDayNumber(filters.getFrom()));
	    
	    // Au
	    TextView to_day = (TextView)findViewById(R.id.to_day);
	    to_day.setText(filters.formatedDay(filters.getTo()));
	    TextView to_month = (TextView)findViewById(R.id.to_month);
	    to_month.setText(filters.formatedMonth(filters.getTo()));
	    TextView to_hour = (TextView)findViewById(R.id.to_hour);
	    to_hour.setText(filters.formatedTime(filters.getTo()));
	    TextView to_day_num = (TextView)findViewById(R.id.to_day_num);
	    to_day_num.setText(filters.formatedDayNumber(filters.getTo()));
	}
	
	private void addFacilities(JsonObject parking) {
		JsonArray listFeatures = MPTools.getFeatureListFromDictionary(parking);
		LinearLayout block_facilities = (LinearLayout)findViewById(R.id.block_facilities);
		TextView tffaciliti = (TextView)findViewById(R.id.tffaciliti);
		tffaciliti.setText(tffaciliti.getText().toString().toUpperCase());
		
		// For n features it builds ceil(n / 2) rows of two. For example, 5 features make 3 rows,
		// and the last row holds feature 4 plus an empty View so it still has two cells.
		// removeAllViews runs first so that repeated initUI calls do not stack rows.
		if (listFeatures.size() > 0) {
			TableLayout ct_facilities = (TableLayout)findViewById(R.id.ct_facilities);
			ct_facilities.removeAllViews();
			for (int idxFeature = 0; idxFeature < Math.ceil(listFeatures.size() / 2.0F); idxFeature++) {
				TableRow aLine = new TableRow(this);
				
				TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
				aLine.setLayoutParams(lp);
		        aLine.setWeightSum(2.0f);
			    aLine.addView(createRowForFeature(listFeatures.get(idxFeature * 2).getAsJsonObject()));
			    if (listFeatures.size() > (idxFeature * 2 + 1)) {
			    	aLine.addView(createRowForFeature(listFeatures.get(idxFeature * 2 + 1).getAsJsonObject()));
			    }
			    else {
			    	aLine.addView(new View(this));
			    }
			    ct_facilities.addView(aLine);
			}
			
			block_facilities.setVisibility(View.VISIBLE);
		}
		else {
			block_facilities.setVisibility(View.GONE);
		}
	}
	
	private View createRowForFeature(JsonObject aFeature) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row_facility = inflater.inflate(R.layout.row_facility, null);
		if (row_facility != null) {
			ImageView picto = (ImageView) row_facility.findViewById(R.id.facility_picto);
			
			// The icon URL is built from the API base and the feature's "name". Each feature must
			// carry "name" and "description" strings, or getAsString fails on the missing entry.
			String urlPicto = String.format("%s/bundles/mobyparkcore/img/%s-icon2.png", 
					MPApiClient.getInstance().getUriBase(),
					aFeature.get("name").getAsString());
			if (!TextUtils.isEmpty(urlPicto)) {
				Picasso.with(MyApplication.getAppContext())
				.load(urlPicto)
				.into(picto);
			}
			
			TextView tv = (TextView)row_facility.findViewById(R.id.facility_txt);
	        if (tv != null) {
	            // The text is capped at 40% of the screen width; for example, 1080 pixels gives a
	            // maximum of 432.
	            int max = getWidth();
	            max = max * 40 / 100;
	            tv.setMaxWidth(max);
	            
	            // The first space becomes a line break and that first line gets the heavy font, so
	            // "Covered parking" shows "Covered" in heavy type above "parking".
	            String val = aFeature.get("description").getAsString().replaceFirst(" ", "\n");
	            
	            SpannableStringBuilder sBuilder = new SpannableStringBuilder();
	            sBuilder.append(val);
	            
	            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(
	                    getAssets(), "fonts/Raleway-Heavy.ttf"));
	            try {
	                sBuilder.setSpan(typefaceSpan, 0, Math.max(0, val.indexOf("\n")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
	            catch (Exception e) {
	            }
	            
	            tv.setText(sBuilder);
	        }
		}
		
		return row_facility;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getWidth() {
	    Display display = getWindowManager().getDefaultDisplay();
	    int realWidth;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	        //new pleasant way to get real metrics
	        DisplayMetrics realMetrics = new DisplayMetrics();
	        display.getRealMetrics(realMetrics);
	        realWidth = realMetrics.widthPixels;

	    }
	    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        //reflection for this weird in-between time
	        try {
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            realWidth = (Integer) mGetRawW.invoke(display);
	        } 
	        catch (Exception e) {
	            realWidth = display.getWidth();
	        }
	    } else {
	        realWidth = display.getWidth();
	    }
        return realWidth;
	}
	
	private void addSpotDescription(JsonObject parking) {
		LinearLayout block_description = (LinearLayout)findViewById(R.id.block_description);
		String description = MPTools.getDescriptionFromDictionary(parking);
		// The description block, like the shuttle block, is shown only for non-empty text and
		// hidden otherwise.
		if (!TextUtils.isEmpty(description)) {
			TextView spot_description = (TextView)findViewById(R.id.spot_description);
			spot_description.setText(description);
    		block_description.setVisibility(View.VISIBLE);
		}
		else {
    		block_description.setVisibility(View.GONE);
		}
	}
	
	private void addHowToAccess(JsonObject parking) {
		LinearLayout block_hta = (LinearLayout)findViewById(R.id.block_hta);

		String hta = MPTools.getHowToAccessFromDictionnary(parking);
		// Text of up to two characters counts as absent and hides the block.
		if (!TextUtils.isEmpty(hta) && hta.length() > 2) {
			TextView spot_hta = (TextView)findViewById(R.id.spot_hta);
			spot_hta.setText(hta);
    		block_hta.setVisibility(View.VISIBLE);
		}
		else {
    		block_hta.setVisibility(View.GONE);
		}
		
	}
	
	private void addShuttle(JsonObject parking) {
		LinearLayout block_shuttle = (LinearLayout)findViewById(R.id.block_shuttle);
		String shuttle = MPTools.getShuttleFromDictionnary(parking);
		if (!TextUtils.isEmpty(shuttle)) {
			TextView spot_shuttle = (TextView)findViewById(R.id.spot_shuttle);
			spot_shuttle.setText(shuttle);
    		block_shuttle.setVisibility(View.VISIBLE);
		}
		else {
    		block_shuttle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * OK closes the dialog and finishes the activity, so after an empty or unmatched reload the
	 * user goes back to the previous screen.
	 */
	private void noResult() {
	    AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    ab.setTitle(getResources().getString(R.string.alert_search_title))
	            .setMessage(getResources().getString(R.string.alert_search_description))
			    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.cancel();
					  MPDetailParkingActivity.this.finish();
			      }
  		  });
	    AlertDialog alertDialog = ab.create();
	    alertDialog.show();
	}
	
	/**
	 * Returns the index of the first spot whose id equals oldId, ignoring case. Example: ids
	 * ["a7", "B2"] and oldId "b2" give 1. A null or empty list, or no match, gives -1.
	 */
	private int getIdxParking(String oldId) {
		ArrayList<JsonObject> list = filters.getListParkings();
		if (list != null && (list.size() != 0)) {
			for (int iSpot = 0; iSpot < list.size(); iSpot++) {
				JsonObject aSpot = list.get(iSpot);
				if (oldId.equalsIgnoreCase(MPTools.getParkingIdFromDictionnary(aSpot))) {
					return iSpot;
				}
			}
		}
		return -1;
	}
	
	private Response.Listener<JsonObject> createListParkingSuccessListener() {
		return new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader, false);
				if (response.get("success").getAsBoolean()) {
					filters.setHaveToUpdate(true);
		
					// Get
					JsonArray list = MPTools.getArray("result.offers".split("\\."), response);
					if (list == null || list.size() == 0) {
						noResult();
					}
					else {
						if (list != null) {
							// On garde l'ancien ID
							String oldId = MPTools.getParkingIdFromDictionnary(parking);

							// Set
							MPFilterSearch.getInstance().setListParkings(list);
							// Filtre avec l'un des type
							MPFilterSearch.getInstance().filter(filters.getOrder()); 
							// Recherche le nouvel index du curParking
							int newIdx = getIdxParking(oldId);
							// If the shown spot is missing from the new list, noResult closes the
							// screen; otherwise the selection moves to the spot's new index and
							// the screen is redrawn.
							if (newIdx > -1) {
								filters.setIdxSel(newIdx);
								parking = getCurrentParking();
								initUI();
							}
							else {
								noResult();
							}
						}
					}
					
				}
				else {
					// When success is false, the toast shows ws_success_false followed by the
					// server's error when one is present.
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
	
	private Response.ErrorListener createListParkingErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Hides the loader, clears the update and in-progress flags and shows the error
				// message. An IllegalStateException raised along the way is only logged.
				createLoader(R.id.loader, false);
				
				try {
					filters.setHaveToUpdate(false);
					setReqInProcess(false);
					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				}
				catch (IllegalStateException e) {
					Log.e("MYDEBUG", "IllegalStateException");
				}
			}
		};
	}
	
	/**
	 * The detail result is wrapped under car_park in a new object that replaces parking, and then
	 * initUI draws it. Since parkingId is set here, no neighbour panels or swipe are set up. A
	 * missing result or a failed request only shows a toast, and the screen stays without content.
	 */
	private Response.Listener<JsonObject> parkingDetailSuccessListener() {
		return new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader, false);
				if (response.get("success").getAsBoolean()) {
					JsonObject spot = response.get("result").getAsJsonObject();
					if (spot != null) {
						
						parking = new JsonObject();
						parking.add("car_park", spot);

						initUI();					
					}
					else {
						StringBuilder str = new StringBuilder();
			    		str.append(getResources().getString(R.string.ws_success_false));
			    	    
			            if (response.has("error")) {
			            	str.append(" " + response.get("error").getAsString());
			            }
			    		
			            Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
					}
				}
				else {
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
	
}
