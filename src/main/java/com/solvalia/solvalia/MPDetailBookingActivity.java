/*
 * Shows the details of one parking booking held as a Gson JsonObject. onCreate takes the booking
 * either as a JSON string from the intent extras or by id through MPApiClient; both paths end in
 * initUI, which fills the layout from the shared booking field. initUI then hands off to helpers
 * that read the same object (dates, duration, image slider, facilities, description, access,
 * shuttle) and hide each block whose data is empty. A save button renders the scrolled content
 * into a PNG on external storage. The screen closes once the user is logged out.
 */
package com.solvalia.solvalia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.solvalia.solvalia.pager.Img;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * getReqInProcess, createLoader, getResideMenu, finishActivity, alertMessage and TAG are not
 * defined here and are inherited through MPUserManager.
 */
public class MPDetailBookingActivity extends MPUserManager {

	/**
	 * Every UI helper reads this object. It is set from the "booking" extra or from the "result"
	 * of the detail response, and stays null until one of those succeeds.
	 */
	private JsonObject booking;
	/**
	 * When non-null, a network fetch is made even if a booking JSON was also passed, and that
	 * response replaces the extra.
	 */
	private String booking_id = null;
	/**
	 * The slider container that showSlider toggles. It must be assigned before createSlideImg
	 * runs, because the header image's click listener toggles it.
	 */
	private RelativeLayout ctslidImg;
	private ImageView img;
	private SliderImgFragment slider;

	/**
	 * Shared singletons: me for the login check, filters for the date formatting in
	 * setFilterFromTo.
	 */
	private MPUser 			me 				= MPUser.getInstance();
	private MPFilterSearch	filters			= MPFilterSearch.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_detail);

		Bundle bundle = this.getIntent().getExtras();
		// A parse failure is swallowed and leaves booking null, so with no id either the activity
		// finishes at the check below.
		if (bundle.getString("booking") != null) {
			JsonParser parser = new JsonParser();
			try {
				booking = (JsonObject)  parser.parse(bundle.getString("booking"));
			} catch(Exception e) {
			}
		}

		if (bundle.getString("bookingId") != null) {
			booking_id = bundle.getString("bookingId");
		}

		// Neither value gives finish. JSON alone gives an immediate initUI. Any id gives a fetch:
		// e.g. extras {"bookingId":"42"} show the loader, and the UI is built later in
		// detailBookingSuccessListener.
		if (booking == null && booking_id == null) {
			finish();
		} else if (booking_id == null) {
			initUI();
		} else if (!this.getReqInProcess()) {
			createLoader(R.id.loader, true);
			MPApiClient.getInstance().getBookingDetail(TAG, booking_id, detailBookingSuccessListener(), detailBookingErrorListener());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the user is no longer logged in, close this screen.
		if (!me.isLoggedIn()) {
			finish();
		}
	}

	// MPUserManager callback when the user logs out.
	@Override
	public void onLogout() {
		finishActivity();
	}

	private void initUI() {
		RelativeLayout ct_book_instantly = (RelativeLayout) findViewById(R.id.ct_book_instantly);
		// The instant-booking banner is shown only when the booking carries that flag.
		ct_book_instantly.setVisibility( MPTools.isInstantBookingFromDictionary(booking) ?  View.VISIBLE : View.GONE);

		TextView 	parking_title 	= (TextView) 	findViewById(R.id.parking_title);
		String txt = "";
		// Companies are titled by company name, people by full name. The same choice is repeated
		// for the profile name further down.
		if ( MPTools.isCompanyFromDictionary(booking) ) {
			txt = MPTools.getCompanyNameFromDictionary(booking);
		} else {
			txt = MPTools.getUserFullNameFromDictionary(booking);
		}
		parking_title.setText(txt);

		TextView 	parking_address = (TextView) 	findViewById(R.id.parking_address);
		parking_address.setText(MPTools.getAddressFromDictionary(booking));

		TextView 	parking_price 	= (TextView) 	findViewById(R.id.parking_price);
		parking_price.setText(MPTools.getTotalPriceFromDictionary(booking));

		Button bt_close = (Button) findViewById(R.id.bt_close);
		// The close button and a tap on the header image both call showSlider, so either one opens
		// or closes the slider.
		bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSlider();
			}
		});

		ctslidImg = (RelativeLayout) findViewById(R.id.ctslidImg);
		// The slider starts hidden. It and the header image are added to the reside menu's ignored
		// views.
		ctslidImg.setVisibility(View.GONE);
		getResideMenu().addIgnoredView(ctslidImg);

		img = (ImageView) findViewById(R.id.detail_bg);
		getResideMenu().addIgnoredView(img);


		// Runs after ctslidImg and img are assigned, since it loads into img and wires img to
		// showSlider.
		createSlideImg(booking);

				
		int bStatus = booking.get("status").getAsInt();
		TextView status = (TextView) findViewById(R.id.status_val);
		status.setText( MPTools.decodeStatus(booking));
		status.setTextColor( MPTools.getColorStatus(booking));

		// This local TextView shadows the booking_id field and shows the booking's "serial" value,
		// not its id.
		TextView booking_id = (TextView) findViewById(R.id.booking_val);
		booking_id.setText( booking.get("serial").getAsString());

		// Any failure reading "opening_mode" leaves openingMode null, which sends control to the
		// access-code branch below.
		JsonObject axibleMode = MPTools.getAxibleOpeningModeForBooking(booking);
		String openingMode = null;
		if (axibleMode != null) {
			try { openingMode = axibleMode.get("opening_mode").getAsString(); } catch (Exception e) {}
		}

		// Access details appear only for status values 2 and 6. Other statuses show neither the
		// phone text nor the code.
		if ((bStatus == 2) || (bStatus == 6)) {
			if (openingMode != null && openingMode.equalsIgnoreCase("phone")) {
				try {
					// A missing phone key throws here, before axible_phone is made visible, so the
					// outer catch leaves that view in its layout state.
					String entry_phone = axibleMode.get("enter_phone_number").getAsString();
					String exit_phone = axibleMode.get("exit_phone_number").getAsString();
					String txtf = String.format(getResources().getString(R.string.MPDetailBookingActivity_axible_phone), entry_phone, exit_phone);
					TextView axible_phone = (TextView) findViewById(R.id.axible_phone);
					axible_phone.setVisibility(View.VISIBLE);

					SpannableStringBuilder sBuilder = new SpannableStringBuilder();
					sBuilder.append(txtf);
					// Each number is highlighted by locating it with indexOf in the formatted
					// text. E.g. "Call 0600 in, 0700 out" with entry "0600" spans 5 to 9. If a
					// number is absent, indexOf gives -1, setSpan throws, and the catch leaves
					// that number unstyled.
					CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load (getAssets(), "fonts/Raleway-Heavy.ttf"));
					ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtGreenBlack));
					try {
						sBuilder.setSpan(fcs, txtf.indexOf(entry_phone), txtf.indexOf(entry_phone)+entry_phone.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						sBuilder.setSpan(typefaceSpan, txtf.indexOf(entry_phone), txtf.indexOf(entry_phone)+entry_phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception e) {}

					ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.txtGreenBlack));
					CalligraphyTypefaceSpan typefaceSpan2 = new CalligraphyTypefaceSpan(TypefaceUtils.load (getAssets(), "fonts/Raleway-Heavy.ttf"));
					try {
						// Equal entry and exit numbers would both match the first occurrence, so
						// only that one is styled.
						sBuilder.setSpan(typefaceSpan2, txtf.indexOf(exit_phone), txtf.indexOf(exit_phone)+exit_phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sBuilder.setSpan(fcs2, txtf.indexOf(exit_phone), txtf.indexOf(exit_phone)+exit_phone.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					} catch (Exception e) {}

					axible_phone.setText(sBuilder);
				} catch (Exception e) {
				}

			} else {
				// For every mode other than phone, the code label and value are shown only when
				// the code is non-empty.
				String code = MPTools.getAxibleCodeFromBooking(booking);
				if (!TextUtils.isEmpty(code)) {
					TextView axible = (TextView) findViewById(R.id.axible);
					axible.setVisibility(View.VISIBLE);
					TextView axible_code = (TextView) findViewById(R.id.axible_val);
					axible_code.setText(code);
					axible_code.setVisibility(View.VISIBLE);
				}
			}
		}

		ImageButton save = (ImageButton) findViewById(R.id.bt_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContentAsImage();
			}
		});

		setFilterFromTo();

		TextView total = (TextView) findViewById(R.id.stotal);
		// The label before the duration gets the regular font, spanning from 0 up to where tTotal
		// starts. E.g. "Total 2 days" spans 0 to 6. If setSpan rejects the range, the catch keeps
		// the plain text.
		String tTotal = getStringDuration();
		txt = getResources().getString(R.string.MPSearchActivity_total_staying) + " " + tTotal;
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(txt);
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load (getAssets(), "fonts/Raleway-Regular.ttf"));
		try {
			sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(tTotal), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {}
		total.setText(sBuilder);

		LinearLayout ct_special_offer = (LinearLayout) findViewById(R.id.ct_special_offer);
		String special = MPTools.getSpecialOfferFromDictionary(booking);

		// The special-offer block is visible only when the offer text is non-empty.
		if (!TextUtils.isEmpty(special)) {
			TextView value_special_offer = (TextView) findViewById(R.id.value_special_offer);
			value_special_offer.setText(special);
			ct_special_offer.setVisibility(View.VISIBLE);
		} else {
			ct_special_offer.setVisibility(View.GONE);
		}

		String url_avatar = MPTools.getUrlAvatarFromDictionary(booking);
		ImageView avatar = (ImageView) findViewById(R.id.rlp_avatar);
		// Picasso shows ph_avatar both while loading and on error. With no URL, the placeholder is
		// set directly.
		if (!TextUtils.isEmpty(url_avatar)) {
			Picasso.with(MyApplication.getAppContext())
					.load(url_avatar).placeholder(R.drawable.ph_avatar)
					.error(R.drawable.ph_avatar)
					.into(avatar);
		} else {
			avatar.setImageDrawable(MyApplication.getAppContext().getResources().getDrawable(R.drawable.ph_avatar));
		}

		final TextView full_name = (TextView) findViewById(R.id.user_fullname);
		if ( MPTools.isCompanyFromDictionary(booking) ) {
			full_name.setText(MPTools.getCompanyNameFromDictionary(booking));
		} else {
			full_name.setText(MPTools.getUserFullNameFromDictionary(booking));
		}

		// The rating percentage becomes a star drawable, and the review count is shown in
		// parentheses, e.g. "(12)".
		int nbStars = MPTools.getPercentFromDictionary(booking);
		ImageView ivStars = (ImageView) findViewById(R.id.rlp_stars);
		ivStars.setImageDrawable(MPTools.getStars(nbStars));

		TextView rlp_nb_rate = (TextView) findViewById(R.id.rlp_nb_rate);
		rlp_nb_rate.setText("("+MPTools.getNbReviewsFromDictionary(booking)+")");
		
		RelativeLayout ct_user_profile = (RelativeLayout) findViewById(R.id.ct_user_profile);

		ct_user_profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The reviews and map screens receive the whole booking as a JSON string, the same
				// form this activity accepts in its "booking" extra.
				if (booking != null) {
					Intent intent = new Intent(getBaseContext(), MPReviewsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("booking", booking.toString());
					startActivity(intent);
				}
			}
		});

		// Darkens the name while pressed and restores it on release. Returning false lets the
		// click listener above still receive the tap.
		ct_user_profile.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					full_name.setTextColor(getResources().getColor(R.color.txtBlack));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					full_name.setTextColor(getResources().getColor(R.color.txtGreenBlack));
				}
				return false;
			}
		});

		Button bt_show_map = (Button) findViewById(R.id.bt_show_map);
		
		// To jump to the MPMapActivity, we put detail of this parking spot, and then, 
		// we give this information to the new activity.
		bt_show_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (booking != null) {
					Intent intent = new Intent(getBaseContext(), MPMapActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("booking", booking.toString());
					startActivity(intent);
				}
			}
		});


		// Each of these blocks hides itself when its data is empty.
		addFacilities(booking);
		addSpotDescription(booking);
		addHowToAccess(booking);
		addShuttle(booking);
	}

	/**
	 * Add the slide image to the fragmentManager
	 * Also add an action to the picture, to open the slider.
	 * @param parking
	 */
	private void createSlideImg(JsonObject parking) {
		// A null or empty list does nothing here, so img keeps its layout drawable and gets no
		// click listener.
		List<Img> listImg = MPTools.getBackgroundImgFromDictionnary(parking);

		if (listImg != null && listImg.size() > 0) {
			slider = new SliderImgFragment();
			slider.setListImg(listImg);

			// The back stack is emptied before the slider fragment replaces whatever occupies
			// slider_frame.
			FragmentManager fragmentManager = getSupportFragmentManager();
			while(fragmentManager.popBackStackImmediate());

			if(slider!=null){
				FragmentTransaction transaction = fragmentManager.beginTransaction();

				transaction.replace(R.id.slider_frame, slider, "img_fragment");

				transaction.commit();
			}
			// The first image also fills the header view, scaled with fit and centerCrop. ph_fake
			// is shown while loading and ph_spot on failure.
			Img first = listImg.get(0);
			Picasso.with(MyApplication.getAppContext())
					.load(first.getImage())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.ph_fake)
					.error(R.drawable.ph_spot)
					.into(img);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSlider();
				}
			});
		}
	}

	// Show or close the slider if it show.
	private void showSlider(){
		// Flips between VISIBLE and GONE, so repeated taps alternate opening and closing.
		ctslidImg.setVisibility( ctslidImg.getVisibility()== View.VISIBLE?View.GONE: View.VISIBLE);
	}

	private void setFilterFromTo() {
		// getDateFromBooking returns a non-null Date whenever it returns, so the null check below
		// always passes in practice.
		Date from = getDateFromBooking("starting_date", booking);
		Date to = getDateFromBooking("ending_date", booking);

		if (from != null && to != null) {
			TextView from_day = (TextView) findViewById(R.id.from_day);
			from_day.setText( filters.formatedDay(from));

			TextView from_month = (TextView) findViewById(R.id.from_month);
			from_month.setText( filters.formatedMonth(from));

			TextView from_hour = (TextView) findViewById(R.id.from_hour);
			from_hour.setText( filters.formatedTime(from));

			TextView from_day_num = (TextView) findViewById(R.id.from_day_num);
			from_day_num.setText( filters.formatedDayNumber(from));

			TextView to_day = (TextView) findViewById(R.id.to_day);
			to_day.setText( filters.formatedDay(to));

			TextView to_month = (TextView) findViewById(R.id.to_month);
			to_month.setText( filters.formatedMonth(to));

			TextView to_hour = (TextView) findViewById(R.id.to_hour);
			to_hour.setText( filters.formatedTime(to));

			TextView to_day_num = (TextView) findViewById(R.id.to_day_num);
			to_day_num.setText( filters.formatedDayNumber(to));
		}
	}

	private Date getDateFromBooking(String key, JsonObject aBooking) {
		String strFromDte = aBooking.get(key).getAsString();
		if (!TextUtils.isEmpty(strFromDte)) {
			// Parses strings such as "2015-03-01T08:30:00+0100". Locale.US keeps digit parsing
			// independent of the device locale.
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
			try {
				return dfInput.parse(strFromDte);
			} catch (ParseException e) {
				// nothing to do
			}
		}
		// An empty or unparsable value falls back to the current time, so that side displays as
		// "now" and durations are measured from or to now.
		return new Date();
	}

	private void addFacilities(JsonObject parking) {
		JsonArray listFeatures = MPTools.getFeatureListFromDictionary(parking); 
		
		LinearLayout block_facilities = (LinearLayout) findViewById(R.id.block_facilities);
		TextView tffaciliti = (TextView) findViewById(R.id.tffaciliti);
		// The facilities header is upper-cased at runtime from its layout text.
		tffaciliti.setText( tffaciliti.getText().toString().toUpperCase());

		if (listFeatures.size() > 0) {
			TableLayout ct_facilities = (TableLayout) findViewById(R.id.ct_facilities);
			// Old rows are removed first so a second call does not duplicate them.
			ct_facilities.removeAllViews();

			// Two features per table row
			for (int idxFeature=0; idxFeature<Math.ceil(listFeatures.size()/2f); idxFeature++) {
	            // Builds ceil(n/2) rows of two features each. E.g. 5 features give 3 rows: (0,1),
	            // (2,3), and (4 plus an empty View).
	            TableRow aLine = new TableRow(this);
	            
				TableRow.LayoutParams lp = new TableRow.LayoutParams(
					    LinearLayout.LayoutParams.WRAP_CONTENT,
					    LinearLayout.LayoutParams.WRAP_CONTENT,
					    0.0f);

				aLine.setLayoutParams(lp);
				
				// A weight sum of 2 splits each row into two columns.
				aLine.setWeightSum(2f);
				
				aLine.addView(createRowForFeature(listFeatures.get(idxFeature*2).getAsJsonObject()));
				
				if (listFeatures.size() > (idxFeature*2+1)) {
					aLine.addView(createRowForFeature(listFeatures.get(idxFeature*2+1).getAsJsonObject()));
					
				} else {
					// The blank View keeps the last row's single feature in its left column when
					// the count is odd.
					aLine.addView( new View(this) );
				}
				
				ct_facilities.addView(aLine);
			}
			
			block_facilities.setVisibility(View.VISIBLE);
		
		} else {
			block_facilities.setVisibility(View.GONE);
		}
	}
	
	private View createRowForFeature(JsonObject aFeature) {

		// Inflated with no parent; the caller adds the row to a TableRow.
		View row_facility = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_facility, null);
		
		if (row_facility != null) {

			ImageView picto = (ImageView) row_facility.findViewById(R.id.facility_picto);
			// The pictogram URL is built from the API base URI and the feature's "name".
			String urlPicto = String.format("%s/bundles/mobyparkcore/img/%s-icon2.png", MPApiClient.getInstance().getUriBase(), aFeature.get("name").getAsString());
			if (!TextUtils.isEmpty(urlPicto)) {
				Picasso.with(MyApplication.getAppContext())
						.load(urlPicto)
						.into(picto);
			}
			
			TextView tv = (TextView) row_facility.findViewById(R.id.facility_txt);
			
			if (tv != null) {
				// The label is capped at 40% of the real screen width, e.g. 1080 px gives 432 px.
				int max=getWidth();
				max=max*40/100;
				tv.setMaxWidth(max);
				
				// The first space becomes a line break, so "Covered parking" renders as "Covered"
				// in the heavy font over "parking". With no space, the span end is 0 and the catch
				// leaves the text unstyled.
				String val = aFeature.get("description").getAsString().replaceFirst(" ", "\n");
				
				SpannableStringBuilder sBuilder = new SpannableStringBuilder();
				sBuilder.append(val);
				CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load (getAssets(), "fonts/Raleway-Heavy.ttf"));
				try {
					sBuilder.setSpan(typefaceSpan, 0, Math.max(0, val.indexOf("\n")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {			
				}
				tv.setText(sBuilder);
			}
		}
		
		return row_facility;
	}

	/**
	 * Returns the full display width in pixels; createRowForFeature is the only caller here.
	 */
	@SuppressLint("NewApi")
	private int getWidth () {
		int realWidth;

		Display display = getWindowManager().getDefaultDisplay();
		
		//Method 'getRealMetrics' is only supported starting with 17
		//And we are looking for Real size, i.e. size including ui decoration (status bar, navigation bar..)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		    DisplayMetrics realMetrics = new DisplayMetrics();
		    display.getRealMetrics(realMetrics);
		    realWidth = realMetrics.widthPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    //reflection for this in-between range of versions
		    try {
		        Method getRawWidthMethod  = Display.class.getMethod("getRawWidth");
		        
		        realWidth = (Integer) getRawWidthMethod.invoke(display);
		    } catch (Exception e) {
		        //this may not be 100% accurate, but it's all we've got
		    	realWidth = display.getWidth();
		    }

		} else {
		    //This should be close, as lower API devices should not have window navigation bars
			realWidth = display.getWidth();
		}
		
		return realWidth;
	}
	
	private void addSpotDescription(JsonObject parking) {
		LinearLayout block_description = (LinearLayout) findViewById(R.id.block_description);
		String description = MPTools.getDescriptionFromDictionary(parking);
		if ( !TextUtils.isEmpty(description)) {
			TextView spot_description = (TextView) findViewById(R.id.spot_description);
			spot_description.setText(description);
			block_description.setVisibility(View.VISIBLE);
		} else {
			block_description.setVisibility(View.GONE);
		}
	}

	private void addHowToAccess(JsonObject parking) {
		LinearLayout block_hta = (LinearLayout) findViewById(R.id.block_hta);
		String hta = MPTools.getHowToAccessFromDictionnary(parking);
		// Access text is shown only when longer than two characters, so values such as "-" or "ok"
		// hide the block.
		if ( !TextUtils.isEmpty(hta) && hta.length() > 2) {
			TextView spot_hta = (TextView) findViewById(R.id.spot_hta);
			spot_hta.setText(hta);
			block_hta.setVisibility(View.VISIBLE);
		} else {
			block_hta.setVisibility(View.GONE);
		}
	}

	private void addShuttle(JsonObject parking) {
		LinearLayout block_shuttle = (LinearLayout) findViewById(R.id.block_shuttle);
		String shuttle = MPTools.getShuttleFromDictionnary(parking);
		if ( !TextUtils.isEmpty(shuttle) ) {
			TextView spot_shuttle = (TextView) findViewById(R.id.spot_shuttle);
			spot_shuttle.setText(shuttle);
			block_shuttle.setVisibility(View.VISIBLE);
		} else {
			block_shuttle.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a human-readable stay length from the same start and end dates used in
	 * setFilterFromTo.
	 */
	private String getStringDuration() {
		Date from = getDateFromBooking("starting_date", booking);
		Date to = getDateFromBooking("ending_date", booking);
		
		String result = "";
		if (from != null && to != null) {
		    // Zero fields are skipped. From months onward, printZeroRarelyLast prints a zero only
		    // for the last field when all are zero, giving "0 minutes". Seconds are not printed.
		    PeriodFormatter duration = new PeriodFormatterBuilder()
	        .printZeroNever().appendYears().appendSuffix(" year", " years").appendSeparator(", ")
	        .printZeroRarelyLast().appendMonths().appendSuffix(" month", " months").appendSeparator(", ")
	        .appendWeeks().appendSuffix(" week", " weeks").appendSeparator(", ")
	        .appendDays().appendSuffix(" day", " days").appendSeparator(", ")
	        .appendHours().appendSuffix(" hour", " hours").appendSeparator(", ")
	        .appendMinutes().appendSuffix(" minute", " minutes")
	        .toFormatter();
		    
		    Period durationPeriod = new Period(from.getTime(), to.getTime());
		    // normalizedStandard folds overflow into larger units with standard lengths. E.g. a
		    // stay from 08:00 to 10:30 two days later prints "2 days, 2 hours, 30 minutes", and 10
		    // days print "1 week, 3 days".
		    Period p = durationPeriod.normalizedStandard();
		    
		    result = duration.print(p);
		}

		return result;
	}

	/**
	 * Save the booking content as an image.
	 */
	private void saveContentAsImage() {
		// Both variables refer to the same view. Its first child's size is the full scrolled
		// content, so the bitmap covers more than the visible part.
		View centerView = findViewById(R.id.center);
		ScrollView scrollView = (ScrollView) findViewById(R.id.center);

		int totalHeight = scrollView.getChildAt(0).getHeight();
		int totalWidth  = scrollView.getChildAt(0).getWidth();

		Bitmap bitmap = getBitmapFromView(centerView, totalHeight, totalWidth);

		File imageFile = null;
		// Only when external storage is mounted is a path chosen. Otherwise imageFile stays null,
		// the stream constructor below throws, and the catch shows the failure message.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File file = new File(Environment.getExternalStorageDirectory(),"solvalia");

			if(!file.exists()) {
				file.mkdirs();
			}

			// The file name ends with the booking serial, so saving the same booking again
			// overwrites the earlier image.
			imageFile = new File(file.getAbsolutePath() + File.separator + "solvalia_booking"+ booking.get("serial").getAsString() + ".png");
		}

		/** Write the bitmap into the file */
		try{
			FileOutputStream ostream = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality argument has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
			ostream.close();

			// The confirmation dialog is shown only after the stream is written and closed without
			// an exception.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(getResources().getString(R.string.alert_save_booking_title))
					.setMessage(getResources().getString(R.string.alert_save_booking_description))
					.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = ab.create();
			alertDialog.show();
		}catch (Exception e){
			e.printStackTrace();
			alertMessage(getResources().getString(R.string.ws_success_false));
		}
	}

	/** Create a Bitmap from the ScrollView */
	public Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
		// Paints the view's background drawable, or plain white when it has none, before drawing
		// the view itself onto an ARGB_8888 bitmap.
		Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(returnedBitmap);
		int bgColor = Color.WHITE;

		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null)
			bgDrawable.draw(canvas);
		else
			canvas.drawColor(bgColor);

		view.draw(canvas);
		return returnedBitmap;
	}

	//////////////////////////
	//
	// WEBSERVICE
	//
	//////////////////////////

	private Response.Listener<JsonObject> detailBookingSuccessListener() {
		return new Response.Listener<JsonObject>() {

			@Override
			public void onResponse(JsonObject response) {
				// The loader is hidden before the response is inspected, so it disappears on both
				// success and failure.
				createLoader(R.id.loader, false);

				// check if the webservice succeeded
				if (response.get("success").getAsBoolean()) {

					// get the booking
					booking  = response.get("result").getAsJsonObject();

					if (booking != null) {

						initUI();
					}

				} else { // webservice error
					// The message is the generic failure text, followed by the server's "error"
					// string when present.
					StringBuilder message = new StringBuilder();
					message.append(getResources().getString(R.string.ws_success_false));

					// we have the error, we add to display
					if (response.has("error")) {
						message.append(" "+response.get("error").getAsString());
					}
					// we display the error
					Toast.makeText(getBaseContext(), message.toString(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener detailBookingErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An IllegalStateException from hiding the loader or showing the toast is only
				// logged.
				try {
					createLoader(R.id.loader, false);

					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				} catch (IllegalStateException e) {
					Log.e("MYDEBUG", "IllegalStateException");
				}
			}
		};
	}
}
