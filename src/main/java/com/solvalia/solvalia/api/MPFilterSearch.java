/*
 * Holds one shared set of parking-search criteria (an address or GPS position, a distance, a
 * from/to time window and option flags) together with the parking results returned for it and the
 * index of the selected result. The constructor starts the window at the next half-hour slot and
 * ends it 24 hours later. setFrom and setTo keep from no earlier than that slot and to at least
 * one hour after from, and checkDate moves a stale from forward. toHashMap turns the criteria into
 * request parameters using the web-service date formats, while the formated* methods give
 * locale-dependent display strings. Results are loaded by setListParkings and sorted in place by
 * filter, so getCurrentParking and getParkingAtIndex depend on the last order applied.
 */
package com.solvalia.solvalia.api;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

@SuppressLint("DefaultLocale")
public class MPFilterSearch {

	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static MPFilterSearch	mInstance = null;
	
	private String 					address;
	/**
	 * Always the same list object: setListParkings refills it and filter sorts it in place, so
	 * getListParkings hands out this live list and getArrayListParkings a separate copy.
	 */
	private ArrayList<JsonObject>				listParkings = new ArrayList<JsonObject>();
	private Date					from, to;
	private static float 			DEFAULT_DISTANCE = 20.0f;
	/**
	 * getStrDistance compares this with 1000 and divides it by 1000 for its second format, and
	 * toHashMap sends it as is.
	 */
	private float					distance = DEFAULT_DISTANCE;
	private String					order = "near";
	/**
	 * Index into listParkings for the chosen result; getCurrentParking returns null when it is out
	 * of range.
	 */
	private int 					idxSel;
	private boolean					haveToUpdate = false;
	private Location 				gpsPos;
	
	private boolean 				disabled = false, video = false, illimited = false, fullAccess = false, valet = false;
	private String					preference = "daily";
	private boolean					useMyLocation = false;
	
	public static MPFilterSearch getInstance(){
		if(mInstance == null){
			mInstance = new MPFilterSearch();
		}
		return mInstance;
	}

	public boolean getHaveToUpdate() { return haveToUpdate; }

	public void setHaveToUpdate(boolean haveToUpdate) { this.haveToUpdate = haveToUpdate; }

	public boolean checkDate() {
		boolean needToChange= false;
		// Resets from when the earliest allowed start has moved more than 10 minutes past it, e.g.
		// a minimum of 14:30 against a from of 14:00 is 30 minutes, so from becomes 14:30 and true
		// is returned; setFrom may also push to forward.
		if(getMinFrom().getTime() - from.getTime() > 10 * 60 * 1000){	// difference > 10minutes
			setFrom(getMinFrom());
			needToChange = true;
		}
		return needToChange;
	}

	public MPFilterSearch(){
		// The window starts at the earliest allowed slot, and getMinTo puts the end 24 hours after
		// its own computed slot.
		from = getMinFrom();
		to = getMinTo();
	}
	
	private Date getMinFrom(){
		Date current = new Date();
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(current);
		int minutes = cal.get(Calendar.MINUTE);
		// Rounds up to a slot: minutes 31 to 59 go to the next full hour (14:45 plus 15 gives
		// 15:00), and minutes 0 to 30 go to the half hour (14:10 plus 20 gives 14:30, 14:00 gives
		// 14:30). At exactly minute 30 nothing is added, so once seconds are cleared the result
		// can be up to a minute before now.
		if(minutes > 30){
			minutes = 60 - minutes; // +1 heure
		}else{
			minutes = 30 - minutes; // +30min
		}

        if(MyApplication.inTestMode()){
            // In test mode the earliest start is pushed 31 days ahead.
            minutes += 31 * 24 * 60 ; // +1 month
        }
		cal.add(Calendar.MINUTE, minutes);
		// Clearing seconds and milliseconds puts the value exactly on the slot, so the millisecond
		// comparisons in setFrom and checkDate see whole-minute values.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}
	
	private Date getMinTo(){
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(getMinFrom());
		cal.add(Calendar.HOUR_OF_DAY, 24);
		
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public String formatedFullDate(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			// Date and time in the device locale's short style.
			DateFormat dteFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			formatDay = dteFormatter.format(aDte);
		}
		return formatDay;
	}
	
	public String formatedDay(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault()); /*the day of the week spelled out completely*/
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String formatedDayNumber(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd", Locale.getDefault());  /*the day in the month*/
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String formatedMonth(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMMM", Locale.getDefault()); /* the full month as a text */
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String formatedDate(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd.MM", Locale.getDefault()); /* month and day */
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String formatedYear(Date aDte){
		String formatYear; /* the year */
		if(aDte == null){
			formatYear = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy", Locale.getDefault());
			formatYear = simpleDateformat.format(aDte);
		}
		return formatYear;
	}
	
	public String formatedTime(Date aHre){
		String formatHour;
		if (aHre == null){
			formatHour = "";
		}else{
			// The "kk" pattern counts hours from 1 to 24, so midnight prints as 24:00 rather than
			// 00:00.
			SimpleDateFormat dteFormatter = new SimpleDateFormat("kk:mm", Locale.getDefault());
			formatHour = dteFormatter.format(aHre);
		}
		return formatHour;
	}
	
	public String getWSDate(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			// The web-service formats use Locale.US so digits and separators do not follow the
			// device locale.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String getWSTime(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			// Sends only the hour, 00 to 23; minutes are dropped.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("HH",Locale.US);
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;
	}
	
	public String getWSDateTime(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;		
	}
	
	public String getWSBookDate(Date aDte){
		String formatDay;
		if(aDte == null){
			formatDay = "";
		}else{
			// The seconds are the literal text "00", whatever the seconds of the date.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00",Locale.US);
			formatDay = simpleDateformat.format(aDte);
		}
		return formatDay;		
	}
	
	public String getStrDistance(){
		String strDistance;
		// Below 1000 the raw value goes to the distanceM format, e.g. 500; otherwise it is divided
		// by 1000 for distanceKM, e.g. 2500 gives 2.5.
		if(distance <1000.0){
			strDistance = String.format(MyApplication.getAppContext().getResources().getString(R.string.distanceM), distance);
		}else{
			strDistance = String.format(MyApplication.getAppContext().getResources().getString(R.string.distanceKM),distance/ 1000.0f);
		}
		return strDistance;
	}
	
	public String getWSDistance(){
		// Rounds to a whole number with no decimal part, e.g. 20.0 gives "20".
		return String.format("%.0f",distance);
	}

	public String getStringDuration(){
		String duration;
		if(from == null || to == null){
			duration = "";
		}else{
			String y = MyApplication.getAppContext().getString(R.string.minDurationY).toLowerCase();
			String ys = MyApplication.getAppContext().getString(R.string.minDurationYs).toLowerCase();
			String m = MyApplication.getAppContext().getString(R.string.minDurationM).toLowerCase();
			String ms = MyApplication.getAppContext().getString(R.string.minDurationMs).toLowerCase();
			String w = MyApplication.getAppContext().getString(R.string.minDurationW).toLowerCase();
			String ws = MyApplication.getAppContext().getString(R.string.minDurationWs).toLowerCase();
			String d = MyApplication.getAppContext().getString(R.string.minDurationD).toLowerCase();
			String ds = MyApplication.getAppContext().getString(R.string.minDurationDs).toLowerCase();
			String h = MyApplication.getAppContext().getString(R.string.minDurationH).toLowerCase();
			String hs = MyApplication.getAppContext().getString(R.string.minDurationHs).toLowerCase();
			String mi = MyApplication.getAppContext().getString(R.string.minDurationMi).toLowerCase();
			String mis = MyApplication.getAppContext().getString(R.string.minDurationMis).toLowerCase();

			// The years field is hidden when zero. printZeroRarelyLast then hides zero fields
			// except the last one, so a zero-length period still prints "0" minutes. Each suffix
			// takes its singular form for 1 and its plural otherwise, and the fields are joined by
			// ", ".
			PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
			.printZeroNever()

			.appendYears()
			.appendSuffix(" "+y, " "+ys)
			.appendSeparator(", ")
			
			.printZeroRarelyLast()

			.appendMonths()
			.appendSuffix(" "+m, " "+ms)
			.appendSeparator(", ")

			.appendWeeks()
			.appendSuffix(" "+w, " "+ws)
			.appendSeparator(", ")

			.appendDays()
			.appendSuffix(" "+d, " "+ds)
			.appendSeparator(", ")

			.appendHours()
			.appendSuffix(" "+h, " "+hs)
			.appendSeparator(", ")

			.appendMinutes()
			.appendSuffix(" "+mi, " "+mis)
			
			.toFormatter();

			Period period = new Period(from.getTime(), to.getTime());

			// period is normalized
			period = period.normalizedStandard();

			duration = periodFormatter.print(period);
		}
		return duration;
	}
	
	// Datas
	public HashMap<String, String> toHashMap(){
		HashMap<String, String> dataSearch = new HashMap<String, String>();
		// Coordinates are sent only when the flag is on and a position is known; otherwise the
		// address goes out as "q", even if it is null.
		if (useMyLocation && gpsPos != null) {
			dataSearch.put("latitude", getWsLat());
			dataSearch.put("longitude", getWsLong());
		}else{
			dataSearch.put("q", address);
		}
		// Concatenation gives the Java float text, e.g. "20.0", unlike the rounded getWSDistance.
		dataSearch.put("distance", ""+distance);
		dataSearch.put("from", getWSDateTime(from));
		dataSearch.put("to", getWSDateTime(to));
		return dataSearch;
		
	}
	
 	
	// Getters et Setters
	public String getAddress() { return address; }

	public void setAddress(String address) { this.address = address; }

	public Date getFrom() { return from; }

	public void setFrom(Date aFrom) { 
		// An earlier start than the current minimum is silently ignored, and a null argument
		// throws. When the new start reaches or passes to, to becomes one hour later, e.g. a from
		// of 16:00 with a to of 15:00 gives a to of 17:00.
		if(getMinFrom().getTime() <= aFrom.getTime()){
			from = aFrom;
			
			// On verifie si la date "to" est inférieure a la date "from"
			if(from.getTime() >= to.getTime()){
				to = new Date(from.getTime() + (60 * 60 * 1000));
			}
		}
	}

	public Date getTo() { return to; }

	public void setTo(Date aTo) {
		// Rejected unless at least one hour after from, e.g. with from at 14:30 an end of 15:29 is
		// ignored and 15:30 is kept.
		if( (from.getTime()+(60 * 60 * 1000)) <= aTo.getTime() ){ // 1 heure de parking minimum
			to = aTo;
		}
	}

	public float getDistance() { return distance; }

	public void setDistance(float distance) { }

	public String getOrder() { return order; }

	public void setOrder(String order) { this.order = order; }

	public ArrayList<JsonObject> getListParkings() { return listParkings; }
	
	public JsonObject getParkingAtIndex(int idx){
		if(listParkings == null){
			return null;
		}
		if(idx<0 || idx >= listParkings.size()){
			return null;
		}
		return listParkings.get(idx);
	}
	
	public ArrayList<JsonObject> getArrayListParkings() {
		return new ArrayList<JsonObject>(listParkings);
	}
	public void setListParkings(JsonArray list) { 
		// A null array keeps the previous results. Otherwise every element must be a JSON object,
		// or getAsJsonObject throws partway through after the list has already been cleared.
		if (list != null) {
			listParkings.clear();
			for (int i = 0; i<list.size(); i++) {
				listParkings.add(list.get(i).getAsJsonObject());
			}
		} 
	}

	public int getIdxSel() { return idxSel; }

	public void setIdxSel(int idxSel) { this.idxSel = idxSel; }
	
	public boolean isVideo() { return video; }

	public void setVideo(boolean video) { this.video = video; }

	public boolean isIllimited() { return illimited; }

	public void setIllimited(boolean illimited) { this.illimited = illimited; }

	public boolean isFullAccess() { return fullAccess; }
	
	public void setFullAccess(boolean fullAccess) { this.fullAccess = fullAccess; }

	public boolean isValet() { return valet; }
	
	public void setValet(boolean valet) { this.valet = valet; }
	
	public boolean isDisabled() { return disabled; }
	
	public void setDisabled(boolean disabled) { this.disabled = disabled; }

	public String getPreference() { return preference; }

	public void setPreference(String preference) { this.preference = preference; }
	
	public ArrayList<JsonObject> filter(String order){
		// Any value other than "near" (ignoring case) sorts by price. Because the sort is in
		// place, idxSel may point at a different parking afterwards. A null order throws.
		if(order.equalsIgnoreCase("near")){
			Collections.sort(listParkings, new DistanceComparator());
		}else{
			Collections.sort(listParkings, new PriceComparator());
		}
		return listParkings;
	}
	
	public JsonObject getCurrentParking(){
		if(idxSel>=0 && idxSel<listParkings.size()){
			return listParkings.get(idxSel);
		}else{
			return null;
		}
	}
	
	public void setUseMyLocation(boolean bool){
		useMyLocation = bool;
	}
	
	public boolean getUseMyLocation(){
		return useMyLocation;
	}
	
	public void setGpsPos(Location aLoc){
		gpsPos = aLoc;
	}
	
	public LatLng getGpsPosLatLng(){
		LatLng gpsPosLatLng = null;
		if (gpsPos != null) {
			gpsPosLatLng = new LatLng(gpsPos.getLatitude(), gpsPos.getLongitude());
		}
		return gpsPosLatLng;
	}
	
	public String getWsLat(){
		// Null when no position is set; toHashMap calls this only after checking gpsPos.
		return (gpsPos != null)?String.valueOf(gpsPos.getLatitude()):null;
	}
	
	public String getWsLong(){
		return (gpsPos != null)?String.valueOf(gpsPos.getLongitude()):null;
	}
	
}
