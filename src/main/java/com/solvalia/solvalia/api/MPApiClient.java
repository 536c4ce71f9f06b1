/*
 * Builds URLs for the parking service's web API and queues Volley requests whose replies are
 * parsed into Gson JsonObjects. Each call joins the host from getUriBase with an endpoint path and
 * fills any %s with an id. addGlobalParameters then adds language, source and, for a logged-in
 * MPUser, the access token. Requests go onto the shared RequestManager queue, and most are tagged
 * with the caller's subject so cancelRequest can drop them later. Replies and errors go straight
 * to the caller's listeners; the class keeps no per-request state, only one lazily built shared
 * instance.
 */
package com.solvalia.solvalia.api;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.model.GsonRequest;
import com.solvalia.solvalia.model.MultipartRequest;
import com.solvalia.solvalia.model.RequestManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the progress listener for the multipart upload that updateUser sends when a profile
 * picture is given.
 */
public class MPApiClient implements MultipartRequest.MultipartProgressListener {

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static MPApiClient mInstance;
    private final String TAG = getClass().getSimpleName();

	/**
	 * This ends at "solvalia." on purpose; getUriBase appends the top-level domain taken from the
	 * lang resource.
	 */
	private static String URI_BASE = "https://www.solvalia." ;
	/**
	 * The paths below are appended to getUriBase(); those containing %s are String.format
	 * templates whose single slot takes a booking or car park id.
	 */
	private static String URI_LIST_PARKING = "/api/offers.json";
	private static String URI_REGISTER_EMAIL = "";
	private static String URI_LOG_USER = "/api/user/login";
	private static String URI_RECOVER_PWD = "/api/users/passwords.json";
	private static String URI_CREATE_USER = "/api/users";
	private static String URI_REGISTER_USER = "/api/users/registers.json";
	private static String URI_LINK_SOCIAL = "/api/socialproviders.json";
	private static String URI_UPDATE_USER = "/api/users/";
	private static String URI_GET_CARDS = "/api/me/creditcards.json";
	private static String URI_BOOK = "/api/bookings.json";
	private static String URI_LIST_BOOKING = "/api/me/bookings.json";
	private static String URI_LIST_REVIEWS = "/api/carparks/%s/reviews.json";
	private static String URI_LIST_NOTIFICATION = "/api/notifications.json";
    private static String URI_BOOKING_DETAIL = "/api/bookings/%s.json";
    private static String URI_SPOT_DETAIL = "/api/carparks/%s.json";
    private static String URI_POST_REVIEW = "/api/bookings/%s/reviews.json";
	/**
	 * Unlike the other paths, this one does not sit under /api.
	 */
	private static String URI_PROMO_CHECK = "/discount-code/checking";
	private static String URI_BOOKING_TO_REVIEW = "/api/me/bookings/to/review.json";
    private static String URI_BOOKING_ACCEPTANCE = "/api/acceptorrefuses/owner";

    /**
     * The instance is built on first use, so callers need no setup call before this.
     */
    public static MPApiClient getInstance() {
		if (mInstance == null) {
			mInstance=new MPApiClient();
		}
		return mInstance; 
	}
	
	public String getUriBase() {
		// The solvalia.uri_base system property points the app at another host (a test server).
		if (System.getProperty("solvalia.uri_base") != null) {
			return System.getProperty("solvalia.uri_base");
		}
		String s= MyApplication.getAppContext().getString(R.string.lang);
		if (s.equalsIgnoreCase("en")) {
			s="com";
		}
		return URI_BASE + s;
	}

    /**
     * Standard implementation of generic web service call.
     * @param uriBase the uri
     * @return final uri with parameters string.
     */
	String addGlobalParameters(String uriBase) {
		String result = uriBase.concat(
                "?lang=" + MyApplication.getAppContext().getString(R.string.lang) +
                        "&source=" + MyApplication.getAppContext().getString(R.string.source) );
		
		MPUser user = MPUser.getInstance();
		// Callers who are not logged in get only lang and source; the token is added only while
		// isLoggedIn() is true.
		if (user.isLoggedIn()) {
			result = result.concat("&access_token=" + user.getAccessToken());
		}
		
		return result;
	}

    /**
     * @param uriBase the uri
     * @param hMap the key/value hashmap
     * @return uri with params in format key=value&...
     */
    String addGlobalParameters(String uriBase, HashMap<String, String> hMap) {
        // Map entries are appended, each value encoded, after the global parameters, in HashMap
        // iteration order. An empty map leaves only the global parameters.
        StringBuilder builder = new StringBuilder();
        builder.append(addGlobalParameters(uriBase));

        for(Map.Entry<String, String> entry : hMap.entrySet()) {
            // Only the value is encoded; keys go in as given, so they must already be URL-safe.
            builder.append("&" + entry.getKey() + "=" + Uri.encode(entry.getValue()));
        }

        return builder.toString();
    }

	/**
	 * Searches offers with a GET that carries the filter map in its query string, under a long
	 * timeout.
	 */
	public void getListForFilters(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // Logs only the base endpoint, before the filters and token are added, at error level
        // under the SEARCH tag.
        Log.e("SEARCH", getUriBase() + URI_LIST_PARKING);
        // Parsing and rebuilding through Uri.Builder adds nothing to the URL; the query comes from
        // the map form of addGlobalParameters.
        Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase() + URI_LIST_PARKING, reqParams)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				uri, JsonObject.class, null, listener, errorListener);
        req.setTag(subject);
        // Sets an initial timeout of 300000 ms, one retry and a backoff multiplier of 1.0. In
        // Volley's DefaultRetryPolicy that multiplier doubles the timeout for the retry, to 600000
        // ms.
        req.setRetryPolicy(new DefaultRetryPolicy(300000,1,1.0f));
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Posts reqParams in the body with the global parameters added; no tag is set, so
	 * cancelRequest cannot cancel this request.
	 */
	public void registerEmailForCity(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_REGISTER_EMAIL).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		RequestManager.getRequestQueue().add(req);
	}
	
	
	public void logUser(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// The login parameters go in the body of a POST, out of the URL that logs keep; only the
		// global parameters are in the query string.
		Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_LOG_USER)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST,
				uri, JsonObject.class, reqParams, listener, errorListener);
		// The tag lets cancelRequest(subject) drop this request while it is still pending.
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}


	/**
	 * Follows the same pattern as logUser: global parameters in the query, reqParams as the POST
	 * body, tagged with subject.
	 */
	public void recoverPassword(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_RECOVER_PWD)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, uri, JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Same POST-with-body pattern, sent to /api/users.
	 */
	public void createUser(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_CREATE_USER)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, uri, JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Same POST-with-body pattern, sent to /api/users/registers.json.
	 */
	public void registerUser(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_REGISTER_USER)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, uri, JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Same POST-with-body pattern, sent to /api/socialproviders.json.
	 */
	public void linkSocialUser(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_LINK_SOCIAL)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, uri, JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Targets /api/users/<userId>.json, so userId "42" gives /api/users/42.json?lang=... With a
	 * picture, the fields and file go as a multipart request; otherwise they go as a plain PUT.
	 * Both branches send X-HTTP-METHOD-Override: PUT, which asks the server to treat the call as a
	 * PUT.
	 */
	public void updateUser(String userId, String subject, HashMap<String, String> reqParams, File profileImg, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		if (profileImg != null) {
			Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_UPDATE_USER + userId + ".json")).buildUpon();
			String uri= uriBuilder.build().toString();
			HashMap<String, String> headerParam=new HashMap<>();
			headerParam.put("X-HTTP-METHOD-Override", "PUT");
			// This header appears only in the multipart branch.
			headerParam.put("accept-encoding", "gzip,deflate,sdch");

			MultipartRequest<JsonObject> mr;
            // The file goes in the form field profile[picture] with its size from File.length(),
            // which is 0 for a missing file. This object is passed as the progress listener.
            mr = new MultipartRequest<>(uri, errorListener, listener, JsonObject.class, profileImg, profileImg.length(), reqParams, headerParam,  "profile[picture]", this);
			mr.setTag(subject);
			RequestManager.getRequestQueue().add(mr);
		} else {
			Uri.Builder uriBuilder = Uri.parse(addGlobalParameters(getUriBase()+URI_UPDATE_USER + userId + ".json")).buildUpon();
			String uri= uriBuilder.build().toString();
			HashMap<String, String> headerParam=new HashMap<>();
			headerParam.put("X-HTTP-METHOD-Override", "PUT");
			// Sends reqParams with the override header as a real PUT with no file part.
			GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.PUT, uri, JsonObject.class, reqParams, headerParam, listener, errorListener);
			req.setTag(subject);
			RequestManager.getRequestQueue().add(req);
		}
	}
	
	/**
	 * Sends a GET to the per-user cards path; reqParams is handed to GsonRequest, while the query
	 * carries only the global parameters.
	 */
	public void getCreditCards(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_GET_CARDS).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	public void book(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// Sets the JVM-wide http.keepAlive property to false before queuing. The setting stays in
		// force for every later HttpURLConnection in the process, not only for this booking.
		System.setProperty("http.keepAlive", "false");
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_BOOK).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST,
				addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
        // Uses the same 300000 ms timeout and single retry as the offer search.
        req.setRetryPolicy(new DefaultRetryPolicy(300000,1,1.0f));
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Posts reqParams to the promo code path, which sits outside /api.
	 */
	public void checkPromoCode(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_PROMO_CHECK).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST,
				addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Sends a GET to the current user's bookings; reqParams is handed to GsonRequest and is not
	 * put in the query.
	 */
	public void getBookings(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_LIST_BOOKING).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}

    public void getPendingBookings(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_LIST_BOOKING).buildUpon();
        String uri= uriBuilder.build().toString();
        // Uses the same endpoint as getBookings, narrowed by the fixed filters date=upcoming and
        // subject=owner appended after the global parameters.
        uri = addGlobalParameters(uri) + "&date=upcoming&subject=owner";
        GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
                uri, JsonObject.class, reqParams, listener, errorListener);
        req.setTag(subject);
        RequestManager.getRequestQueue().add(req);
    }

	public void setBookingAcceptance(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_BOOKING_ACCEPTANCE).buildUpon();
		String uri= uriBuilder.build().toString();
        // Here reqParams is encoded into the GET query string through the map form of
        // addGlobalParameters, and the same map is also handed to GsonRequest.
        uri = addGlobalParameters(uri, reqParams);
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				uri, JsonObject.class, reqParams, listener, errorListener);
        req.setTag(subject);
        RequestManager.getRequestQueue().add(req);
	}
	
	/**
	 * Sends a GET to the notifications endpoint with only the global parameters in the query.
	 */
	public void getNotifications(String subject, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_LIST_NOTIFICATION).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	public void addReview(String subject, String bookingId, HashMap<String, String> reqParams, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// The whole base plus template is used as the format string, so the base URL must contain
		// no % characters. bookingId "17" yields /api/bookings/17/reviews.json before the global
		// parameters are added.
		Uri.Builder uriBuilder = Uri.parse(String.format(getUriBase()+URI_POST_REVIEW, bookingId)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.POST, addGlobalParameters(uri), JsonObject.class, reqParams, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}
	
	public void getListReviewsForParking(String subject, String parkingId, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// parkingId fills the car park slot, so "5" gives /api/carparks/5/reviews.json; no params
		// map is sent.
		Uri.Builder uriBuilder = Uri.parse(String.format(getUriBase()+URI_LIST_REVIEWS,parkingId)).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				addGlobalParameters(uri), JsonObject.class, null, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}

    /**
     * @param subject - used as request identifier.
     * @param id  - the booking id
     * @param listener - Response.Listener<JsonObject>
     * @param errorListener - Response.ErrorListener
     */

    public void getBookingDetail(String subject, String id, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // The id is carried in the path, so null is passed for params and the query holds only the
        // global parameters.
        Uri.Builder uriBuilder = Uri.parse(String.format(getUriBase()+URI_BOOKING_DETAIL, id)).buildUpon();
        String uri= uriBuilder.build().toString();
        GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
                addGlobalParameters(uri), JsonObject.class, null, listener, errorListener);
        req.setTag(subject);
        RequestManager.getRequestQueue().add(req);
    }

    /**
     * @param subject - used as request identifier.
     * @param id  - the car park id
     * @param listener - Response.Listener<JsonObject>
     * @param errorListener - Response.ErrorListener
     */
    public void getParkingDetail(String subject, String id, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // Works like getBookingDetail, but against /api/carparks/<id>.json.
        Uri.Builder uriBuilder = Uri.parse(String.format(getUriBase()+URI_SPOT_DETAIL, id)).buildUpon();
        String uri= uriBuilder.build().toString();
        GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
                addGlobalParameters(uri), JsonObject.class, null, listener, errorListener);
        req.setTag(subject);
        RequestManager.getRequestQueue().add(req);
    }

	/**
	 *
	 * @param subject - used as request identifier.
	 * @param listener - Response.Listener<JsonObject>
	 * @param errorListener Response.ErrorListener
	 */
	public void getBookingsToReview(String subject, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// Sends a GET to the per-user list of bookings to review, with no params map.
		Uri.Builder uriBuilder = Uri.parse(getUriBase()+URI_BOOKING_TO_REVIEW).buildUpon();
		String uri= uriBuilder.build().toString();
		GsonRequest<JsonObject> req = new GsonRequest<>(Request.Method.GET,
				addGlobalParameters(uri), JsonObject.class, null, listener, errorListener);
		req.setTag(subject);
		RequestManager.getRequestQueue().add(req);
	}

	/**
	 *
	 * @param subject - the subject to be canceled
	 */
	public void cancelRequest(String subject) {
		// Volley's cancelAll(Object) matches tags by reference (==), so callers must pass the same
		// String instance used when the request was queued. Cancelled requests do not reach their
		// listeners, and the untagged registerEmailForCity request is never matched.
		RequestManager.getRequestQueue().cancelAll(subject);
	}

	/**
	 * Receives upload progress from the multipart request built in updateUser; the values are not
	 * used here.
	 */
	@Override
	public void transferred(long transferred, int progress) {

	}
}
