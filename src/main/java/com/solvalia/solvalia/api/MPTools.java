/*
 * Reads fields out of Gson parking and booking objects by dotted key paths and turns them into
 * display text: prices, durations, distances, dates, status labels, colors and star images. It
 * also checks email and phone input, animates views open and shut, and keeps a shared place list
 * for autocomplete. Every nested lookup goes through getString, getBoolean, getDouble, getArray or
 * getJsonObject, which split a path such as "car_park.location.town" and descend one key per
 * recursive call. For the list, setRefresh(true) arms the next getInstance call. That call runs
 * checkForUpdate, which hands autocompleteUrl() to DownloadFileFromURL or RetrieveLastModified.
 * compareDate then downloads again or calls parseFile, which fills listAutoComplete and broadcasts
 * notificationAutoComplete so receivers can call getList(). Text, colors and drawables all come
 * from the MyApplication context's resources.
 */
package com.solvalia.solvalia.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.pager.Img;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Solvalia tools
 */
public class MPTools {
    /**
     * Host for the list URL when no system property overrides it, and the prefix joined to
     * relative avatar paths in getUrlAvatarFromBooking. It is package-visible and not final, so
     * other code in the package can reassign it.
     */
    static String               WSDOMAIN                = "https://www.spotshare.example";

    /**
     * Action of the local broadcast that updateList sends once the list has been parsed; receivers
     * register on this exact string.
     */
    public static final String notificationAutoComplete = "mptools-update-autocomplete";
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static MPTools     shared;
    /**
     * One-shot flag set by setRefresh; checkForUpdate clears it before starting work, so a later
     * getInstance does not start a second check.
     */
    private boolean            refresh                 = false;
    /**
     * Null until parseFile succeeds, then replaced by the "list" array of the file's top-level
     * object.
     */
    JSONArray                  listAutoComplete;
    
    /**
     * Only getInstance creates the instance.
     */
    private MPTools() {
    }
    
    public static MPTools getInstance() {
        if ( shared == null ) {
            shared = new MPTools();
        }
        // The check runs on the getInstance call that follows setRefresh(true), and once per such
        // call, because checkForUpdate resets the flag first.
        if ( shared.refresh ) {
            shared.checkForUpdate();
        }
        return shared;    	
    }
    
    /**
     * The place list's URL: on the host that the solvalia.uri_base system property names (a test
     * server), as MPApiClient's calls are, else on its own host.
     */
    private static String autocompleteUrl() {
        // The property is read on every call, so a change at run time takes effect at the next
        // check.
        String base = System.getProperty("solvalia.uri_base", WSDOMAIN);
        return base + "/ios/test/en_autocomplete.json";
    }

    /**
     * Returns null before the first successful parseFile; callers can wait for the
     * notificationAutoComplete broadcast.
     */
    public JSONArray getList() {
		return listAutoComplete;
    }
     
    /**
     * File.lastModified returns 0 when the file does not exist, so a missing cache file leads
     * straight to a download, while an existing one goes through the modified-time route; any
     * exception here is only logged.
     */
    private void checkForUpdate() {
    	refresh = false;
    	try {
			File file = new File ( Environment.getExternalStorageDirectory().toString() + "/en_autocomplete.json" );
			if ( file.lastModified() == 0L ) {
				new DownloadFileFromURL(this).execute(autocompleteUrl());
			} else {
				new RetrieveLastModified(this).execute(autocompleteUrl());
			}
    	} catch ( Exception e ) {
    		Log.e("MPTools", "Exception :" + e.getMessage());
    	}
    }
    
    /**
     * serverDate is compared in the same milliseconds-since-epoch units as File.lastModified:
     * local 1000 and server 2000 downloads again, while an equal or newer local file is parsed as
     * it is. A null serverDate fails on unboxing and ends in the log.
     */
    protected void compareDate( Long serverDate ) { 
    	try {
			File file = new File ( Environment.getExternalStorageDirectory().toString() + "/en_autocomplete.json" );
			if ( file.lastModified() < serverDate ) {
				new DownloadFileFromURL(this).execute(autocompleteUrl());
			} else {
				parseFile();
			}
    	} catch ( Exception e ) {
    		Log.e("parseFile", "Exception :" + e.getMessage());
    	}
    }
    
    /**
     * Loads the whole cached file in one buffer, decodes it as UTF-8 and expects an object holding
     * a "list" array. On an I/O or JSON error obj stays null and getJSONArray throws into the
     * outer catch, so the old list is kept and no broadcast goes out.
     */
    protected void parseFile() {
    	try {
			File file = new File ( Environment.getExternalStorageDirectory().toString() + "/en_autocomplete.json" );
			JSONObject obj = null;
			try {
					InputStream is = new FileInputStream(file);
			        // For a file stream available() gives the bytes left in the file, which sizes
			        // the buffer for the single read.
			        int size = is.available();
			        byte[] buffer = new byte[size];
			        is.read(buffer);
			        is.close();
			        String json = new String(buffer, "UTF-8");
			        obj = new JSONObject(json);
	
			    } catch (IOException e) {
			        e.printStackTrace();
			    } catch (JSONException e) {
			        e.printStackTrace();
			    }
			listAutoComplete = obj.getJSONArray("list");
			// The broadcast follows the assignment so receivers that call getList see the new
			// array.
			updateList();
    	} catch ( Exception e ) {
    		Log.e("parseFile", "Exception :" + e.getMessage());
    	}
    }
    
    /**
     * Send notification
    */
    private void updateList() {
		// The intent carries no extras; receivers fetch the data through getList.
		Intent intent = new Intent(MPTools.notificationAutoComplete);
		// LocalBroadcastManager delivers only inside this app's process.
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);    	
    }
    
    /**
     * Trouve une description d'erreur
     * @param aError
     * @return
     */
    public static String getErrorMessage(VolleyError aError) {
    	// The Volley message is treated as a JSON body such as {"error":"x"} or
    	// {"error":["a","b"]}. An array is joined one element per line, so ["a","b"] gives
    	// "a\nb\n" with a trailing line break.
    	String message = aError.getMessage();
    	Gson   mGson = new Gson();
    	
    	if ( message != null ) {
    		try {
    			JsonObject obj = mGson.fromJson(message, JsonObject.class);
    			
    			if ( obj != null && obj.has("error") ) {
    				if ( obj.get("error").isJsonArray() ) {
    					StringBuilder  sb = new StringBuilder();
    					
    					for ( final JsonElement mess : obj.get("error").getAsJsonArray() ) {
    						sb.append(mess.getAsString()+"\n");
    					}
    					return sb.toString();
    				} else {
    					return obj.get("error").getAsString();    				
    				}
    			}
    		} catch ( JsonSyntaxException e ) {
    			
    		}
    	}

        // Generic text for a null message, a body without an "error" key, or unparsable text.
        return MyApplication.getAppContext().getString(R.string.ws_success_false);
    }

	/**
	 * Permet de vérifier si un string est un email valide ou non
	 * @param target
	 * @return
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    // The whole text must match; null or empty returns false before the matcher runs.
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}	
	
	/**
	 * Permet de vérifier si un string est un numero de téléphoner valide ou non
	 * @param target
	 * @return
	 */
	public final static boolean isValidPhone(CharSequence target) {
		// Same rule as isValidEmail: non-empty and a full match of the platform phone pattern.
		return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
	}	
	
	/**
	 * Only arms the flag; the check itself waits for the next getInstance call.
	 */
	public void setRefresh(boolean r) {
		refresh = r;
	}
	
	/**
	 * Nettoie un string cad remplace certains TAG html par du vide
	 * @param s
	 * @return
	 */
	public static String cleanString(String s) {
		if ( !TextUtils.isEmpty(s) ) {
			// Only these exact lowercase tags are removed. Each "\n\n" pair becomes one line break,
			// e.g. "a<br>\n\nb" gives "a\nb". null and empty input are returned unchanged.
			return s.replace("<br>", "").replace("<b>", "").replace("</b>", "").replace("\n\n", "\n");
		}
		return s;
	}
	
	/**
	 * Extrait le titre du json Server (titre d'un parking)
	 * @param parking
	 * @return
	 */
	public static String getTitleFromDictionary(JsonObject parking) {
		// Joins owner first and last name. "Ann" and "Lee" give "Ann Lee"; either one alone gives
		// that name with no space; neither gives "".
		StringBuilder  sb = new StringBuilder();
		String firstname = getString("car_park.owner.profile.firstname".split("\\."), parking);
		String lastname = getString("car_park.owner.profile.lastname".split("\\."), parking);
		
		if ( firstname != null ) {
			sb.append(firstname);
			if ( lastname != null ) {
				sb.append(" ");
			}
		}
		
		if ( lastname != null ) {
			sb.append(lastname);
		}
		
		return sb.toString();
	}
	
	public static Boolean isFakeSpotFromDictionary(JsonObject parking) {
		// getBoolean turns a missing or unreadable key into false, so the boxed result is never
		// null.
		return getBoolean("car_park.coming_soon".split("\\."), parking);
	}
	
	/**
	 * Extrait le prix d'un parking
	 * @param parking
	 * @return
	 */
	public static float getPriceFromDictionary(JsonObject parking) {
		// A missing price gives 0; a price that is not numeric makes getAsFloat throw.
		return ( parking.has("price") ? parking.get("price").getAsFloat() : 0 );
	}
	
	/**
	 * Formate un prix
	 * @param price
	 * @return
	 */
	public static String getFormatedPrice(String price) {
		// The text must parse as a float, or parseFloat throws. "5.0" equals its rounded value and
		// uses priceInt, "5.5" uses priceFloat, and any negative value shows the nc string.
		Float  ppm = Float.parseFloat(price);
		
		return (
		ppm >= 0 ? 	String.format(MyApplication.getAppContext().getResources().getString(ppm == Math.round(ppm) ? R.string.priceInt : R.string.priceFloat), ppm) :
					MyApplication.getAppContext().getResources().getString(R.string.nc)
		) ;
	}
	
	/**
	 * Extrait l'addresse d'un parking
	 * @param parking
	 * @return
	 */
	public static String getAddressFromDictionary(JsonObject parking) {
		// Null when any key on the path is missing, since getString returns null.
		return getString("car_park.location.formatted_address".split("\\."), parking);
	}
	

	public static String getCityFromDictionary(JsonObject parking) {
		return getString("car_park.location.town".split("\\."), parking);
	}	
	
	/**
	 * Same choice as getFormatedPrice, but for a float already read: whole values use priceInt,
	 * fractions priceFloat, negatives nc.
	 */
	public static String getPriceString(float price) {
		return (
		price >= 0 ? 	String.format(MyApplication.getAppContext().getResources().getString(price == Math.round(price) ? R.string.priceInt : R.string.priceFloat), price) :
					MyApplication.getAppContext().getResources().getString(R.string.nc)
		) ;
	}
	
	public static String getTotalPriceStringFromDictionnary(JsonObject parking) {
		// The raw price text, unformatted; "" when the key is absent.
		return (parking.has("price") ? parking.get("price").getAsString() : "");
	}

	/**
	 * Extrait le prix d'un parking
	 * @param parking
	 * @return
	 */
	public static String getTotalPriceFromDictionary(JsonObject parking) {
			
		// An absent price shows nc; a present one is formatted, so a negative price also shows nc.
		return (parking.has("price") ? getFormatedPrice(parking.get("price").getAsString()) : MyApplication.getAppContext().getResources().getString(R.string.nc)) ;
	}

	/**
	 * Extrait le nonremisedprice d'un parking
	 * @param parking
	 * @return
	 */
	public static String getNonRemisedPriceFromDictionary(JsonObject parking) {
		// Same rule as getTotalPriceFromDictionary, applied to "non_remised_price".
		return (
		parking.has("non_remised_price") ? getFormatedPrice(parking.get("non_remised_price").getAsString()) : 
										   MyApplication.getAppContext().getResources().getString(R.string.nc)
		) ;
	}
	
	/**
	 * Extrait la description d'un parking
	 * @param parking
	 * @return
	 */
	public static String getDescriptionFromDictionary(JsonObject parking) {
		// cleanString returns null unchanged, so a missing description stays null.
		return ( cleanString(getString("car_park.description".split("\\."), parking)) );
	}	
	
	/**
	 * Extrait l'url via un objet json
	 * @param parking
	 * @return
	 */
	public static String getUrlAvatarFromDictionary(JsonObject parking) {
		// http is upgraded to https except for the default avatar path, which comes back relative
		// as received; null when the path is missing.
		String url = getString("car_park.owner.profile.picture.url".split("\\."), parking);
		
		if ( url != null && !url.equalsIgnoreCase("/img/avatar/avatar.jpg") ) {
			url = url.replace("http://", "https://");
		}
		return (url);
	}
	
	/**
	 * Extrait la durée minimal de réservation depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getMinimalDurationFromDictionary(JsonObject parking) {
		// Converts a duration such as "PT2H" or "P3D". "PT2H" becomes "T2H", then "2H", giving
		// value "2" and unit "H", so the result is "2 " plus the plural hour string. After "PT",
		// "M" is minutes ("mi"), not months. The plural is used for every value except exactly "1".
		String min = getString("car_park.minimal_duration".split("\\."), parking);
		String s = null;
		
		if ( min != null ) {
    		boolean time = min.startsWith("PT");
    		// substring(1) drops the leading letter: "P3D" becomes "3D", giving value "3" and unit
    		// "D".
    		min = min.replace("PT", "T").substring(1);
    		String periode = min.substring(min.length()-1, min.length());
    		if (time && periode.equalsIgnoreCase("m"))
    			periode = "mi";
    		// The value keeps everything before the unit letter, so "PT90M" gives "90" with unit
    		// "mi".
    		String val = min.substring(0, min.length()-1);
    		
    		s = val + " " + getMinDurationString(periode, (!val.equalsIgnoreCase("1")));
		}
		return s;
	}

	/**
	 * Return la string correspond au duration
	 * @param duration
	 * @param plurial 
	 * @return
	 */
	public static String getMinDurationString(String duration, boolean plurial) {
		// Matches the unit letter regardless of case. Here "mi" means minutes and "m" months; any
		// other unit gives "". plurial picks the plural resource.
		return (
		duration.equalsIgnoreCase("mi") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationMis : R.string.minDurationMi ) :
		duration.equalsIgnoreCase("h") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationHs : R.string.minDurationH ) :
		duration.equalsIgnoreCase("d") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationDs : R.string.minDurationD ) :
		duration.equalsIgnoreCase("w") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationWs : R.string.minDurationW ) :
		duration.equalsIgnoreCase("m") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationMs : R.string.minDurationM ) :
		duration.equalsIgnoreCase("y") ? MyApplication.getAppContext().getString( plurial ? R.string.minDurationYs : R.string.minDurationY ) : ""
		);
	}	
	
	/**
	 * Extrait la distance depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getDistanceFromDictionary(JsonObject parking) {
    	// "walking_distance" must be present. Values below 1000 use the distanceM format as they
    	// are; 1500 goes to distanceKM as 1.5.
    	float retour =	parking.get("walking_distance").getAsFloat();
    	return ( retour < 1000 ? 
    			 String.format(MyApplication.getAppContext().getResources().getString(R.string.distanceM), retour) :
    			 String.format(MyApplication.getAppContext().getResources().getString(R.string.distanceKM), retour/1000));
	}	
	
	
	public static float getIntDistanceFromDictionary(JsonObject parking) {
    	// "distance" is scaled by 1000, so 1.2 returns 1200; a missing key returns -999.
    	return (parking.has("distance") ? parking.get("distance").getAsFloat() * 1000 : -999);
	}
	
	public static float getFloatPriceFromDictionary(JsonObject parking) {
		// A missing price and a negative price both return -999; zero and above come back as they
		// are.
		return (parking.has("price") ? 
				(parking.get("price").getAsFloat() >= 0 ? parking.get("price").getAsFloat() : -999)  : -999
				);
	}	

	/**
	 * Extrait le nombre de réservation depuis un objet json
	 * @param parking
	 * @return
	 */
	public static int getNbBookingFromDictionary(JsonObject parking) {
    	return 87;
	}	
	
	/**
	 * Extrait la liste de caractérisques depuis un objet json
	 * @param parking
	 * @return
	 */
	public static JsonArray getFeatureListFromDictionary(JsonObject parking) {
    	// Puts up to two built entries, each with a name and a description, ahead of the server's
    	// facilities. "24-7" comes first when access_time is "allDay", then "illimited-exit" when
    	// access_authorization is "unlimited". Both checks ignore case.
    	JsonArray retour = new JsonArray();
    	String access_time = MPTools.getString("car_park.access_time".split("\\."), parking);
    	
    	if ( !TextUtils.isEmpty(access_time) && access_time.equalsIgnoreCase("allDay") ) {
    		JsonObject fake = new JsonObject();
    		
    		try {
    			fake.addProperty("name", "24-7");
    			fake.addProperty("description", MyApplication.getAppContext().getResources().getString(R.string.fakeFacilities24_7));
    			retour.add(fake);
    		} catch (Exception e) {
    			//do nothing
    		}
    	}
    	
    	String unlimited = MPTools.getString("car_park.access_authorization".split("\\."), parking);
    	
    	if ( !TextUtils.isEmpty(unlimited) && unlimited.equalsIgnoreCase("unlimited") ) {
    		JsonObject fake = new JsonObject();
    		
    		try {
    			fake.addProperty("name", "illimited-exit");
    			fake.addProperty("description", MyApplication.getAppContext().getResources().getString(R.string.fakeFacilitiesHour));
    			retour.add(fake);
    		} catch (Exception e) {
    			//do nothing
    		}
    	}    	
    	
    	JsonArray facilities = MPTools.getArray("car_park.facilities".split("\\."), parking);
    	
    	// With built entries, the server facilities are appended after them. With none, the server
    	// array itself is returned, and it may be null.
    	if ( retour.size() != 0 ) {
    		if ( retour.size() > 0 && facilities != null ) {
    			retour.addAll(facilities);
    		}
    		return retour;
    	}
    	return facilities;
	}	
	
	/**
	 * Extrait si l'utilisateur est une entreprise depuis un objet json
	 * @param parking
	 * @return
	 */
	public static boolean isCompanyFromDictionary(JsonObject parking) {
		// A missing or non-boolean flag reads as false.
		return getBoolean("car_park.owner.profile.is_company".split("\\."), parking);
	}	
	
	/**
	 * Extrait si le parking est accesible en esntant booking depuis un objet json
	 * @param parking
	 * @return
	 */
	public static boolean isInstantBookingFromDictionary(JsonObject parking) {
		return getBoolean("car_park.is_automatic".split("\\."), parking);
	}
	
	/**
	 * Extrait le pourcentage en etoile(0 a 100%) depuis un objet json
	 * @param parking
	 * @return
	 */
	public static int getPercentFromDictionary(JsonObject parking) {
    	// The rating is read as text and truncated toward zero, so "73.9" gives 73; missing or
    	// non-numeric text gives 0.
    	String rate = getString("car_park.average_reviews".split("\\."), parking);
    	int percent = 0;
		
    	if ( rate != null ) {
			try {
				float f = Float.parseFloat(rate);
				percent = (int)f;
			} catch ( Exception e ) {
				//do nothing
			}
		}
    	return percent;
	}
	
	/**
	 * Extrait le nom de l'entreprise depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getCompanyNameFromDictionary(JsonObject parking) {
    	return (getString("car_park.owner.profile.company_name".split("\\."), parking));
	}	
	
	public static String getUserFullNameFromDictionary(JsonObject parking) {
        // The space is added only when both parts are non-empty. First "" with last "Lee" gives
        // "Lee" here, while getTitleFromDictionary gives " Lee" because it only tests for null.
        StringBuilder sb = new StringBuilder();

        String firstName = getUserFirstNameFromDictionary(parking);
        if (firstName != null) {
            sb.append(firstName);
        }

        String lastName = getUserLastNameFromDictionary(parking);

        if (!TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(" ");
            }
            sb.append(getUserLastNameFromDictionary(parking));
        }

        return sb.toString();
	}
	
	/**
	 * Extrait le prénom du propriétaire depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getUserFirstNameFromDictionary(JsonObject parking) {
    	return (getString("car_park.owner.profile.firstname".split("\\."), parking));
	}

	/**
	 * Extrait le nom du propriétaire depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getUserLastNameFromDictionary(JsonObject parking) {
		return (getString("car_park.owner.profile.lastname".split("\\."), parking));
	}	

	/**
	 * Extrait le nombre de commentaires depuis un objet json
	 * @param parking
	 * @return
	 */
	public static int getNbReviewsFromDictionary(JsonObject parking) {
    	// The count must be integer text: "3" gives 3, while "3.0" fails parseInt and gives 0.
    	String nb = getString("car_park.count_reviews".split("\\."), parking);
    	int retour = 0;
		
    	if ( nb != null ) {
			try {
				retour = Integer.parseInt(nb);
			} catch ( NumberFormatException e ) {
			}
		}
    	return retour;
	}	

	/**
	 * Extrait les moyens pour acceder au parking depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String getHowToAccessFromDictionnary(JsonObject parking) {
    	// Joins the access-type and access-time texts with a blank line, when both are present.
    	StringBuilder sb = new StringBuilder();
    	
    	String atyd = getString("car_park.access_type_description".split("\\."), parking);
    	if ( atyd != null ) {
    		sb.append(atyd);
    	}
    	String atd = getString("car_park.access_time_description".split("\\."), parking);
    	
    	if ( !TextUtils.isEmpty(atd) ) {
    		if ( sb.length() > 0 ) {
    			sb.append("\n\n");
    		}
    		sb.append(atd);
    	}
    	// cleanString turns the "\n\n" separator added above into a single line break.
    	return ( cleanString(sb.toString()) );
	}	
	
	public static String getShuttleFromDictionnary(JsonObject parking) {
		
		// A missing shuttle text stays null through cleanString.
		return ( cleanString(getString("car_park.shuttle_description".split("\\."), parking)) );
	}	
	
	public static String getSpecialOfferFromDictionary(JsonObject parking) {
		
    	return ( cleanString(getString("car_park.special_offer".split("\\."), parking)) );
	}	
	
	
	/**
	 * Recupere une description depuis un objet json 
	 * @param parking
	 * @return
	 */
	public static String getUserDescriptionFromDictionary(JsonObject parking) {
    	return ( cleanString(getString("car_park.owner.profile.description".split("\\."), parking)) );
	}	
	
	
	/**
	 * Recupere l'ID du parking depuis un objet json
	 * @param parking
	 * @return
	 */
	public static String	getParkingIdFromDictionnary(JsonObject parking) {
		return ( getString("car_park.id".split("\\."), parking) );		
	}

	public static String getBookingIdFromDictionnary(JsonObject booking) {
		// A one-key path reads the top-level "id" of the booking.
		return ( getString("id".split("\\."), booking) );
	}
	
	
	/**
	 * Recupere les images du parking depuis un objet json
	 * @param parking
	 * @return
	 */
	public static List<Img>	getBackgroundImgFromDictionnary(JsonObject parking) {
		// Collects up to three picture URLs in first, second, third order, upgraded to https.
		// Missing ones are skipped, so the list can be empty.
		List<Img>  		l = new ArrayList<Img>();
		String			first = getString("car_park.first_picture.url".split("\\."), parking); 

		if ( first != null ) {
			l.add(new Img(first.replace("http://", "https://")));
		}
		
		String			sec = getString("car_park.second_picture.url".split("\\."), parking);
		
		if ( sec != null ) {
			l.add(new Img(sec.replace("http://", "https://")));
		}
		
		String			thi = getString("car_park.third_picture.url".split("\\."), parking);
		
		if ( thi != null ) {
			l.add(new Img(thi.replace("http://", "https://")));
		}		
		
		return ( l );
	}	
	
	public static LatLng  getLatLongFromDictionnary(JsonObject parking) {
		double lat = getLatFromDictionary(parking);
		double longi = getLongFromDictionary(parking);
		
		// A coordinate of exactly 0, read or defaulted by getDouble, gives null rather than a
		// point.
		return ( lat != 0 && longi != 0 ? new LatLng(lat, longi) : null );
	}
	
	//double seulement
	public static double getLatFromDictionary(JsonObject parking) {
		// getDouble returns 0 when the path is missing.
		return ( getDouble("car_park.location.latitude".split("\\."), parking) );
	}
	
	public static double getLongFromDictionary(JsonObject parking) {
		return ( getDouble("car_park.location.longitude".split("\\."), parking) );
	}

	public static String getTitleFromBooking(JsonObject booking) {
		return ( (booking.has("title") ? booking.get("title").getAsString() : "") );
	}

	public static String getDescriptionFromBooking(JsonObject booking) {
		return ( (booking.has("description") ? cleanString(booking.get("description").getAsString()) : "") );
	}

	public static String getFromFromBooking(JsonObject booking) {
		// Every space becomes a line break, so "a b" is shown as two lines.
		return ( (booking.has("from") ? booking.get("from").getAsString().replace(" ", "\n") : "") );
	}

	public static String getToFromBooking(JsonObject booking) {
		return ( (booking.has("to") ? booking.get("to").getAsString().replace(" ", "\n") : "") );
	}

	public static String getTotalPriceFromBooking(JsonObject booking) {
		return ( (booking.has("cost") ? booking.get("cost").getAsString() : "") );
	}	
	
	public static String getUrlAvatarFromBooking(JsonObject booking) {
		if ( booking.has("avatar") ) {
			String url = booking.get("avatar").getAsString();
			
			// Unlike getUrlAvatarFromDictionary, a relative path is prefixed with WSDOMAIN and the
			// default avatar path gives "".
			return ( !url.equalsIgnoreCase("/img/avatar/avatar.jpg") ? 
					 WSDOMAIN + url : ""
					);
		}
		return "";
	}

	public static String getCodeFromBooking(JsonObject booking) {
		return ( (booking.has("code") ? booking.get("code").getAsString() : "") );
	}	
	
	public static String getDayMonth(String aStringDte) {
		
		if  ( !TextUtils.isEmpty(aStringDte) ) {
			// Expects date, 'T', time and a numeric offset such as +0200. The output is day and
			// short month name in US English; empty or unparsable text gives "".
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);

			try {
				Date d = dfInput.parse(aStringDte);
		        SimpleDateFormat dfOutput = new SimpleDateFormat("dd MMM", Locale.US);
		        return dfOutput.format(d);
		    } catch ( ParseException e ) {
		    	//do nothing
		    }
		}
		return "";	
	}
	
	public static String getHourMin(String aStringDte) {
		
		if  ( !TextUtils.isEmpty(aStringDte) ) {
			SimpleDateFormat dfInput = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);

			try {
				Date d = dfInput.parse(aStringDte);
				// The time uses the device locale's short style and the default time zone.
				DateFormat timeFormatter = DateFormat.getTimeInstance( DateFormat.SHORT, Locale.getDefault() );
		        return timeFormatter.format(d);
		    } catch ( ParseException e ) {
		    	//do nothing
		    }
		}
		return "";	
	}
	
	/**
	 * Decode le status du booking
	 * @param booking
	 * @return
	 */
	public static String decodeStatus(JsonObject booking) {
		// The "status" key must be present. Codes 1 to 6 have their own labels, and every other
		// code shows statusUndefined.
		int status = booking.get("status").getAsInt();
		String retour;
		
		switch (status) {
		case  1 : //pending
			
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusPending);
			break;
		case  2 : //active
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusActive);
			break;
		case  3 : //refused
			
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusRefused);
			break;
		case  4 : //cancelled
			
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusCanceled);
			break;
		case  5 : //missed
			
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusMissed);
			break;
		case  6 : //ended
			
			retour = MyApplication.getAppContext().getResources().getString(R.string.statusEnded);
			break;
			
			default :
				retour = MyApplication.getAppContext().getResources().getString(R.string.statusUndefined);
		} 
		return retour;
	}
	
	public static int getBookingStatus(JsonObject booking) {
		int status = booking.get("status").getAsInt();
		
		return ( status );
	}
	

	/**
	 * 1 gives yellow, 2 and 6 give green, and every other code, unknown ones included, gives red.
	 */
	public static int getColorStatus(JsonObject booking) {
		int status = booking.get("status").getAsInt();
		int retour;
		
		switch (status) {
		case  1 : //pending -> jaune orange
			retour = MyApplication.getAppContext().getResources().getColor(R.color.status_yellow);
			break;
		case  2 : //active -> vert
		case  6 : //ended
			retour = MyApplication.getAppContext().getResources().getColor(R.color.status_green);
			break;
			
		default : //refused, cancelled, missed, ... -> Rouge
			retour = MyApplication.getAppContext().getResources().getColor(R.color.status_red);
			break;
		} 
		return retour;
	}	

	public static String getAxibleCodeFromWs(JsonObject booking) {
		
		return ( (booking.has("axible_code") ? booking.get("axible_code").getAsString() : "") );
	}

	public static JsonObject getAxibleOpeningModeForBooking(JsonObject booking) {
		// The object under car_park wins; the top-level "axible_access" is used only when the
		// nested one is absent.
		JsonObject tmp = getJsonObject("car_park.axible_access".split("\\."), booking);
		
		if ( tmp == null ) {
			tmp = booking.has("axible_access") ? booking.get("axible_access").getAsJsonObject() : null;
		}
		
		return ( tmp );
	}
	
	public static String getAxibleCodeFromBooking(JsonObject booking) {
		return ( getString("axible_informations.booking_kcode".split("\\."), booking) );
	}	

	public static float getDiscountPrice(JsonObject booking) {
		// Returns the price only when both "price" and "non_remised_price" exist, else -1.
		return  ( booking.has("non_remised_price") && booking.has("price") ?  booking.get("price").getAsFloat() : -1 );
	}	
	
	/**
	 * 0 to 4 have their own images; any other count, negatives included, shows stars5.
	 */
	public static Drawable getStars(int nbStars) {
		Drawable res;
		
		switch ( nbStars ) {
			case 0 : 
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars0);
				break;
			case 1 : 
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars1);
				break;
			case 2 : 
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars2);
				break;
			case 3 : 
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars3);
				break;
			case 4 : 
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars4);
				break;
			default :
				res =  MyApplication.getAppContext().getResources().getDrawable(R.drawable.stars5);
			}
		return res;
	}
	
	/**
	 * Convertit un jsonarray en arraylist de jsonobject
	 * @param anArray
	 * @return
	 */
	public static ArrayList<JsonObject> jsonArrayToArrayList(JsonArray anArray) {
    	// A null array gives an empty list; each element must be an object, or getAsJsonObject
    	// throws.
    	ArrayList<JsonObject> list = new ArrayList<JsonObject>();
    	
    	if ( anArray != null ) {
	    	for ( int i = 0; i < anArray.size(); i++ ) {
	    		list.add(anArray.get(i).getAsJsonObject());
	    	}
    	}
    	return list;
	}
	
	/**
	 * Expand animation
	 * @param v
	 */
	public static void expand(final View v) {
	    // Measures at the parent's exact width with unbounded height to find the natural height;
	    // the parent must already be laid out, or its width reads 0.
	    v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    final int targtetHeight = v.getMeasuredHeight();

	    // Starting at height 0 before showing the view makes it grow from nothing.
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // The last frame switches to WRAP_CONTENT so the view still resizes when its
	            // content changes later.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? LinearLayout.LayoutParams.WRAP_CONTENT
	                    : (int)(targtetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	    // The duration is the height in dp, as milliseconds: 600 px at density 2 runs 300 ms.
	    a.setDuration((int)(targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}

	public static void collapse(final View v) {
	    // Uses the last measured height, so the view must have been laid out before.
	    final int initialHeight = v.getMeasuredHeight();
	    Animation a = new Animation() {

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // At the end the view is hidden and keeps its last small height; expand sets the
	            // height itself, so expanding again still works.
	            if ( interpolatedTime == 1 ) {
	                v.setVisibility(View.GONE);
	            } else {
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	    // Same timing rule as expand: one millisecond per dp of height.
	    a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}	
	
    public static void errorWS(Context context) {
        // A dialog needs a screen's window: context is the activity showing it.
        new AlertDialog.Builder(context)
        .setTitle(R.string.ws_error)
        .setMessage(R.string.ws_success_false)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            // The single button only closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create()
        .show();
    }
    
    /**
     * @return width en dip
     */
    public static float getScreenWidth() {
    	// Width in dp: 1080 px at density 3 gives 360.
    	DisplayMetrics displayMetrics = MyApplication.getAppContext().getResources().getDisplayMetrics();
    	
    	return displayMetrics.widthPixels / displayMetrics.density;
    }
    
    public static float getScreenHeight() {
    	DisplayMetrics displayMetrics = MyApplication.getAppContext().getResources().getDisplayMetrics();
    	
    	// Height in dp, found the same way as the width.
    	return displayMetrics.heightPixels / displayMetrics.density;
    }
    
	/**
	 * keys needs at least one entry. ["car_park","facilities"] checks "car_park", then recurses on
	 * its object with ["facilities"]. Unlike getString, obj must be non-null. Only the last step
	 * is guarded, so a present middle value that is not an object throws to the caller.
	 */
	public static JsonArray getArray(String[] keys, JsonObject obj) {
		String current = keys[0];
		
		if ( keys.length > 1 )  {
			if (obj.has(current)) {
				// Copies the remaining keys for the recursive call.
				String[] newKeys = new String[keys.length - 1];
		        
		        for(int i = 1; i < keys.length; i++)
		            newKeys[i-1] = keys[i];
		        
				return getArray(newKeys, obj.get(current).getAsJsonObject());
			}
		} else if ( obj.has(current) ) {
			try {
				return ( obj.get(current).getAsJsonArray() );
			} catch ( Exception e ) {
				//Do nothing
			}
		}
	    return null;
	}
	
	/**
	 * Same walk as getArray, ending with an object instead of an array; a missing key or a leaf of
	 * another type gives null.
	 */
	public static JsonObject getJsonObject(String[] keys, JsonObject obj) {
		String current = keys[0];
		
		if ( keys.length > 1 )  {
			if (obj.has(current)) {
				String[] newKeys = new String[keys.length - 1];
		        
		        for(int i = 1; i < keys.length; i++)
		            newKeys[i-1] = keys[i];
				return getJsonObject(newKeys, obj.get(current).getAsJsonObject());
			}
		} else if ( obj.has(current) ) {
			try {
				return ( obj.get(current).getAsJsonObject() );
			} catch ( Exception e ) {
				//do nothing
			}
		}
	    return null;
	}

	/**
	 * A number leaf is returned as its text, so numeric ids come back as strings. A JSON null or
	 * object leaf throws inside the try and gives null. A present middle value that is not an
	 * object throws to the caller.
	 */
	public static String getString(String[] keys, JsonObject obj) {

		if ( obj != null ) {
			String current = keys[0];

			if (keys.length > 1) {
				if (obj.has(current)) {
					String[] newKeys = new String[keys.length - 1];

					for (int i = 1; i < keys.length; i++)
						newKeys[i - 1] = keys[i];

					return getString(newKeys, obj.get(current).getAsJsonObject());
				}
			} else if (obj.has(current)) {
				try {
					return (obj.get(current).getAsString());
				} catch (Exception e) {
					//Do nothing
				}
			}
		}
	    return null;
	}
	
	/**
	 * Gson reads a string leaf by Boolean.parseBoolean, so "true" gives true while "1" gives
	 * false. Missing keys give false.
	 */
	public static boolean getBoolean(String[] keys, JsonObject obj) {
		if ( obj != null ) {
			String current = keys[0];
		
			if ( keys.length > 1 ) {
				if ( obj.has(current)) {
					String[] newKeys = new String[keys.length - 1];
		        
					for(int i = 1; i < keys.length; i++)
						newKeys[i-1] = keys[i];
				
					return getBoolean(newKeys, obj.get(current).getAsJsonObject());
				}
			} else if ( obj.has(current) ) {
				try {
					return ( obj.get(current).getAsBoolean() );
				} catch ( Exception e ) {
					//Do nothing
				}
			}
		}
		return false;
	}	
	
	/**
	 * Numeric strings are parsed as well; a missing path or unreadable leaf gives 0, which
	 * getLatLongFromDictionnary treats as absent.
	 */
	public static double getDouble(String[] keys, JsonObject obj) {
		if ( obj != null ) {
			String current = keys[0];
	
			if ( keys.length > 1 )  {
				if (obj.has(current)) {
					String[] newKeys = new String[keys.length - 1];
	        
					for(int i = 1; i < keys.length; i++)
						newKeys[i-1] = keys[i];
					return getDouble(newKeys, obj.get(current).getAsJsonObject());
				}
			} else if ( obj.has(current) ) {
				try {
					return ( obj.get(current).getAsDouble() );
				} catch ( Exception e ) {
					//Do nothing
				}
			}
		}
		return 0;
	}	
}
