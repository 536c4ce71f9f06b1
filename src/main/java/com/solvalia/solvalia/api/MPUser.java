/*
 * Holds the signed-in user's state as a shared singleton: the profile JSON, the access token,
 * stored payment cards with a selected index, booking data and bookings waiting for review. setMe
 * marks the user as logged in, takes the token and user object from the response and saves the
 * birth date to shared preferences. The profile getters then read dotted paths from that object
 * through MPTools, and logOut clears it. Bookings are read from a JSON file on external storage
 * and announced by a local broadcast, after which a download is started. A separate API call fills
 * toReview and broadcasts "show-form-review" when the list is not empty.
 */
package com.solvalia.solvalia.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MPUser {
	private static MPUser mInstance = null;
	
	private static final String FILE_BOOKINGS = "/bookings.json";
	public static final String notificationBookingList = "mpusers-update-booking";
	/**
	 * loggedin
	 */
	private boolean loggedin = false;
	/**
	 * data user
	 */
	private JsonObject me;
	/**
	 * Only overwritten with non-null values through setAccessToken; logOut sets it to an empty
	 * string.
	 */
	private String accessToken;
	/** 
	 * data credits card
	 */
	private JsonArray listCb; //Array(valid cb) 		
	/**
	 * Selected card position in listCb; setListCb and logOut leave it unchanged, and the card
	 * getters compare it with the list size.
	 */
	private int idxCb = 0;
	private boolean htuListCb = true;
	/**
	 * data bookings
	 */
	private JsonObject      				listBooking;//All bookings
	/**
	 * Null until setMe first runs; setToReview calls clear on it, so the review callback needs
	 * setMe to have happened.
	 */
	private ArrayList<JsonObject> 		toReview;
	
	
	/* Singleton */
	public static MPUser getInstance(){
		if(mInstance == null){
			mInstance = new MPUser();
		}
		return mInstance;
	}

	////////////////////////////// Getters Setters /////////////////////////////////////

	public void setMe(JsonObject aUser){
		// Created once and kept across later logins and logouts.
		if(toReview == null){
			toReview = new ArrayList<JsonObject>();
		}
		loggedin = true;
		
		if (aUser.has("access")) {
			// split takes a regex, so the dot is escaped to cut the path into "access" and
			// "access_token".
			setAccessToken(MPTools.getString("access.access_token".split("\\."), aUser));
		}

		// Accepts either a wrapper holding a "user" object or the bare user object itself.
		if (aUser.has("user")){
			me = aUser.get("user").getAsJsonObject();
		} else {
			me = aUser;
		}
		if(getBirth() != null && getBirth() != new Date()){
			// The birth date is saved under "birth" in the d/MM/yyyy pattern, e.g. 5/03/1990;
			// commit writes it synchronously.
			Date d = getBirth();
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("d/MM/yyyy",Locale.getDefault());
			SharedPreferences sharedPref = MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("birth", simpleDateformat.format(d));
			editor.commit();
		}
		getListCb();
	}
	
	public boolean isLoggedIn(){
		// Requires both the flag and a profile object, so a logout or missing profile reads as
		// logged out.
		return loggedin && (me != null);
	}
	
	public String getAccessToken(){ 
		return accessToken;
	}

	public String getId(){
		// Throws if no profile is set or it has no "id".
		return me.get("id").getAsString();
	}
	
	private void setAccessToken(String access){
		if(access != null){
			accessToken = access;
		}
	}
	
	public void logOut(){
		loggedin = false;
		me = null;
		// Set to an empty string rather than null; toReview and idxCb are not reset.
		accessToken = "";
		listBooking = null;
		listCb = null;
	}

	/**
	 * Getter Infos User
	 */
	public String getFirstName(){
		return MPTools.getString("profile.firstname".split("\\."), me);
	}
	public String getLastName(){
		return MPTools.getString("profile.lastname".split("\\."), me);
	}
	public String getBirthAsString(){
		String aDte = MPTools.getString("profile.birthdate".split("\\."), me);
		// Input looks like 1990-03-05T00:00:00+0000 and output like 05/03/1990, shown in the
		// device time zone, so the day can shift. Unparseable text gives an empty string.
		if(!TextUtils.isEmpty(aDte)){
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			try {
				Date d = dfInput.parse(aDte);
				SimpleDateFormat dfOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				return dfOutput.format(d);
			} catch (ParseException e) {
			}
		}
		return "";
	}
	public Date getBirth(){
		String aDte = MPTools.getString("profile.birthdate".split("\\."), me);
		if(!TextUtils.isEmpty(aDte)){
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			try {
				return dfInput.parse(aDte);
			} catch (ParseException e) {
			}
		}
		// Null when the field is missing or does not parse.
		return null;
	}
	public String getAddress(){
		// Unlike the profile getters, these use getString and read top-level keys only.
		return getString("address");
	}
	public String getCity(){
		return MPTools.getString("profile.city".split("\\."), me);
	}
	public String getZip(){ 
		return getString("postalCode");
	}
	public String getEmail(){ 
		return  getString("email");
	}
	public String getDescription(){
		return MPTools.getString("profile.description".split("\\."), me);
	}
	public String getFullPhoneNumber(){
		String prefixe = getCountryCode();
		String phone = getPhone();
		// Both parts are required, e.g. country code "44" and number "123" give "+44 123";
		// otherwise null.
		if(prefixe != null && phone != null){
			return prefixe+" "+phone;
		}else{ 
			return null;
		}
	}
	public String getCountryCode(){
		String acc = MPTools.getString("profile.phone_country_code".split("\\."), me);
		// An empty code gives null, not a bare "+".
		return (!TextUtils.isEmpty(acc))?"+"+acc:null;
	}
	public String getPhone(){
		return MPTools.getString("profile.phone_national_number".split("\\."), me);
	}
	public String getCompanyName(){
		return MPTools.getString("profile.company_name".split("\\."), me);
	}
	public String getAvatar(){
		return MPTools.getString("profile.picture.url".split("\\."), me);
	}
	public String getMemberSinceAsString(){
		String aDte = MPTools.getString("profile.created_at".split("\\."), me);
		if(!TextUtils.isEmpty(aDte)){
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.getDefault());
			try {
				Date d = dfInput.parse(aDte);
				SimpleDateFormat dfOutput = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
				return dfOutput.format(d);
			} catch (ParseException e) {
			}
		}
		return "";
	}
	public String getRating(){
		String val = MPTools.getString("profile.averageReview.rank".split("\\."), me);
		String rate;
		if(!TextUtils.isEmpty(val)){
			// The rank must be integer text; a value such as "4.5" makes Integer.parseInt throw.
			rate = String.format(MyApplication.getAppContext().getResources().getString(R.string.MPUpdateUserActivity_rating),Integer.parseInt(val));
		}else{
			rate = MyApplication.getAppContext().getResources().getString(R.string.nc);
		}
		return rate;
	}
	public boolean isPhoneVerified(){
		return MPTools.getBoolean("profile.phone_number_validated".split("\\."), me);
	}
	public boolean isEmailVerified(){
		return MPTools.getBoolean("email_validated".split("\\."), me);
	}
	public String getSexe(){
		String aSexe = MPTools.getString("profile.gender".split("\\."), me);
		if(TextUtils.isEmpty(aSexe)){
			// An empty gender falls back to the mr resource string.
			aSexe = MyApplication.getAppContext().getResources().getString(R.string.mr);
		}
		return aSexe;
	}
	
	/**
	 * Getter
	 */

	private String getString(String key){
		String s = null;
		// Keys with a dot after their first character return null. A value that getAsString cannot
		// convert, such as an object, is caught and also gives null.
		if(key.indexOf(".") <= 0){
			if(me.has(key)){
				try {
					s = me.get(key).getAsString();
				} catch (Exception e) {}
			}
		}
		return s;
	}
	
	/*
	 * Setters listCb
	 */
	public void setIdxCb(int aIdxCB) { idxCb = aIdxCB; }
	public JsonArray getListCb() { return listCb; }
	
	public ArrayList<JsonObject> getToReview() { return toReview; }

	public void setListCb(JsonArray aListCb) { listCb = aListCb; }
	
	public ArrayList<String> getArrayListCb() {
		ArrayList<String> list;
		if (getListCb() == null){
			list = null;
		}else{
			list = new ArrayList<String>();
			for (int i = 0; i<getListCb().size(); i++) {
				// Every card must carry "_alias", or the loop throws.
				list.add(listCb.get(i).getAsJsonObject().get("_alias").getAsString());
			}
		}
		return list;
	}
	
	public void setHtuCbList(boolean b){
		htuListCb = b;
	}
	
	public boolean htuCbList(){
		return htuListCb;
	}

	public String getCurrentCBNumber(){
		String aCrdNbr;
		// The hint text is shown when there is no card or the selected index is past the end.
		if (listCb == null || listCb.size() <= 0 || idxCb >= listCb.size()) {
			aCrdNbr = MyApplication.getAppContext().getString(R.string.book_payment_hint);
		}else{
			aCrdNbr = getCBNumberFromDictionary(listCb.get(idxCb).getAsJsonObject());
		}
		return aCrdNbr;
	}
	
	public String getCBNumberFromDictionary(JsonObject cb){
		String cardNumber = "";
		if(cb.has("_alias")) cardNumber = cb.get("_alias").getAsString();
		return cardNumber;		
	}
		
	public Integer getCurrentPaymentId(){
		Integer paymentId = null;
		if(getListCb() != null && listCb.size() > 0 && idxCb < listCb.size()){
			try	{
				JsonObject cb = listCb.get(idxCb).getAsJsonObject();
				// A missing or non-integer "_id" leaves the result null.
				if (cb.has("_id")) paymentId = cb.get("_id").getAsInt();
			} catch (Exception e) { }
		}
		return paymentId;
	}

	public ArrayList<JsonObject> getArrayList(JsonArray listObj) {
		ArrayList<JsonObject> list;
		if (listObj == null) {
			list = null;
		}else{
			list = new ArrayList<JsonObject>();
			for (int i = 0; i<listObj.size(); i++) {
				list.add(listObj.get(i).getAsJsonObject());
			}
		}
		return list;
	}
	
	/*
	 * List Booking
	 */
	
	public void downloadBookings(){
		try {
			File file = new File(Environment.getExternalStorageDirectory().toString() + FILE_BOOKINGS);
			
			// lastModified is 0 when the file does not exist, so the cached copy is parsed only if
			// present. The finally block starts the download whether parsing succeeded or threw.
			if(file.lastModified() != 0) {
				parseFile();
			}
		} catch (Exception e) {
            Log.e("MPUser", "Exception :" + e.getMessage());
		} finally {
			new DownloadFileBookingFromURL(this).execute("http://www.parking-app.example/ios/ws/booking.json");
		}
	}
	
	protected void parseFile(){
		try (FileReader reader = new FileReader(Environment.getExternalStorageDirectory().toString() + FILE_BOOKINGS))
		{
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(reader);
			JsonObject jsonObject = jsonElement.getAsJsonObject();

			// Parser syntax errors are unchecked and propagate to downloadBookings' catch. Only a
			// true "success" replaces listBooking and broadcasts notificationBookingList.
			if (jsonObject.get("success").getAsBoolean()) {
				listBooking = jsonObject.get("list").getAsJsonObject();
				Intent intent = new Intent(notificationBookingList);
				LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
			}

		}catch(FileNotFoundException e){
		}catch(IOException e){  
		}
	}
	
	public JsonObject getBooking(int typeBooking, int idxBooking){
		return null;
	}
	
	
	/*
	 * Asks the API for the bookings that can be reviewed.
	 */
	
	public void checkBookingNeedToBeReviewed(){
		// The API is called only when MyApplication.needToCheckForReview() allows it.
		if(MyApplication.needToCheckForReview()){
			MPApiClient.getInstance().getBookingsToReview("BOOKINGTOREVIEW", bntrSuccessListener(), bntrErrorListener()); 
		}
	}
	
	private void sendMessage() {
		Intent intent = new Intent("show-form-review");
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	//												Listener and Async
	/////////////////////////////////////////////////////////////////////////////////////
	
	/*
	 * Bookings to Review
	 */
	private Response.Listener<JsonObject> bntrSuccessListener(){
		return new Response.Listener<JsonObject>(){ 
            @Override
            public void onResponse(JsonObject response) {
                // A false "success" leaves toReview as it was, and a successful empty result
                // clears it without a broadcast.
                if(response.get("success").getAsBoolean()){
                	setToReview(MPTools.getArray("result.bookings".split("\\."), response));
					if(toReview.size() > 0){
						sendMessage();
					}
				}
            }
        };
	}
	
	private void setToReview(JsonArray jArray){
		// Cleared before refilling so the list holds only the latest response; a null array leaves
		// it empty.
		toReview.clear();
		if(jArray != null) {
			for (int i=0; i<jArray.size(); i++) {
				toReview.add(jArray.get(i).getAsJsonObject());
			}
		}
	}
	
	private Response.ErrorListener bntrErrorListener(){
		return new Response.ErrorListener(){
            // Errors are ignored, so toReview keeps its previous content.
            @Override
            public void onErrorResponse(VolleyError error){}
        };
	}
}
