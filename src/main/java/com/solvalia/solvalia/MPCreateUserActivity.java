/*
 * Runs the sign-up screen, which builds a new account either from the typed form or from a Google
 * or Facebook profile and sends it through MPApiClient.createUser. Once creation succeeds, logMe
 * logs in with the same email and password that were kept in tmpLogin and tmpPwd. The login
 * callback saves the credentials to the default SharedPreferences and then either closes the
 * screen or, when providerId is set, links the social account first and closes only after that
 * link succeeds. The phone number is picked on MPPhoneActivity, kept in MyApplication, and shown
 * again here in onResume.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * TAG, logMode, fbsessionAction, createLoader, alertMessage and trackEvent are not declared here,
 * so they come from MPUserManager, which also handles clicks passed to super.onClick.
 */
public class MPCreateUserActivity extends MPUserManager {

	/**
	 * The three gender buttons' listeners uncheck the other two, so sexe always matches the last
	 * button that was checked.
	 */
	private RadioButton mr;
	private RadioButton mss;
	private RadioButton ms;
	private EditText firstname;
	private EditText lastname;
	private EditText email;
	private EditText password;
	private EditText conf_pwd;
	private EditText phone;
	/**
	 * Holds the credentials between the create request and the login that follows it, because
	 * logMe runs only from the create-success callback; they are also the values written to
	 * preferences for email sign-ups.
	 */
	String tmpLogin;
	String tmpPwd;

	/**
	 * Sent as profile[gender] for form sign-ups, and stays "mr" until another button is checked.
	 */
	private String sexe = "mr";
	/**
	 * Stays null for form sign-ups; createWithGoogle and createWithFacebook set it, which makes
	 * the login callback store provider credentials and call linkSocialUser instead of finishing
	 * at once.
	 */
	private String providerId = null;
	private String provider = null;
	private String providerAccessToken = null;
	private String providerNickName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_user);
		initUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The field is filled on every resume so that a number chosen on MPPhoneActivity shows up
		// when this screen returns; phone is null only if initUI has not run yet.
		if (phone !=null){
			MyApplication app = (MyApplication)getApplication();
			phone.setText(app.getFullPhone());
		}
	}
	
	private void initUI() {

		final LoginButton authButton = (LoginButton) findViewById(R.id.create_fb_bt);
		// The email permission is what lets createWithFacebook later find an "email" entry in the
		// user's map.
		authButton.setReadPermissions(Arrays.asList("public_profile", "email"));

		Button fb = (Button) findViewById(R.id.bt_fb);
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The inherited flag is set before the hidden login button is triggered, so it is
				// already true when the Facebook session flow starts.
				fbsessionAction = true;
				authButton.performClick();
			}
		});

		Button bt_google = (Button) findViewById(R.id.bt_google);
		bt_google.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		String txt = getResources().getString(R.string.MPCreateUserActivity_subtitle);
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(txt);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtYellow));
		try {
			// Colours the subtitle up to its first space, e.g. "Ab cd" gets span 0..2; with no
			// space indexOf gives -1, setSpan throws, and the catch leaves the text uncoloured.
			sBuilder.setSpan(fcs, 0, txt.indexOf(" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} catch (Exception e) {
		}
		title.setText(sBuilder);

		mr = (RadioButton) findViewById(R.id.radio_mr);
		mss = (RadioButton) findViewById(R.id.radio_mss);
		ms = (RadioButton) findViewById(R.id.radio_ms);

		mr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mss.setChecked(false);
					ms.setChecked(false);
					sexe = "mr";
				}
			}
		});

		mss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mr.setChecked(false);
					ms.setChecked(false);
					sexe = "mss";
				}
			}
		});

		ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mss.setChecked(false);
					mr.setChecked(false);
					sexe = "ms";
				}
			}
		});

		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		conf_pwd = (EditText) findViewById(R.id.conf_pwd);
		phone = (EditText) findViewById(R.id.phone);
		phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focus is dropped and the phone screen is opened instead, so the number is
					// never typed here; CLEAR_TOP brings back an existing MPPhoneActivity in the
					// task rather than stacking a new one.
					phone.clearFocus();
					Intent myIntent = new Intent(getBaseContext(), MPPhoneActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				}				
			}
		});

		
		TextView terms = (TextView) findViewById(R.id.by_signin);
		txt = getResources().getString(R.string.MPCreateUserActivity_by_signin);
		String toFind = getResources().getString(R.string.MPCreateUserActivity_by_terms);
		SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
		sBuilder1.append(txt);
		ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.txtGreenBlack));
		try {
			// Colours and underlines the first occurrence of the terms phrase, e.g. "terms" inside
			// "By signing in you accept the terms" gives span 29..34; if the phrase is missing,
			// start is -1 and both spans are skipped by the catch.
			sBuilder1.setSpan(fcs1, txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sBuilder1.setSpan(new UnderlineSpan(), txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), 0);
		} catch (Exception e) {
		}
		terms.setText(sBuilder1);

		terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getBaseContext(), MPTermsActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});

		Button bt_signup = (Button) findViewById(R.id.bt_signup);
		bt_signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A failed check has already shown its dialog, so nothing is sent.
				if (isValidForm()) {
					HashMap<String, String> params = new HashMap<String, String>();
					MyApplication app = (MyApplication) getApplication();

					params.put("profile[firstname]", firstname.getText().toString());
					params.put("profile[lastname]", lastname.getText().toString());
					params.put("profile[gender]", sexe);
					params.put("email", email.getText().toString());
					params.put("password", password.getText().toString());
					// The phone comes from MyApplication in its web-service format, not from the
					// text shown in the field.
					params.put("profile[phoneNumber]", app.getWSPhone());
					
					// logMode is later saved as the "provider" preference and reported in the
					// tracking text, so it must be set before the request is sent.
					logMode = "email_pwd";
					tmpLogin = email.getText().toString();
					tmpPwd= password.getText().toString();

					// No login happens here; createUserSuccessListener triggers it with tmpLogin
					// and tmpPwd.
					MPApiClient.getInstance().createUser(TAG, params, createUserSuccessListener(),	createUserErrorListener());

				}
			}
		});

		SpannableStringBuilder sBuilder2 = new SpannableStringBuilder();
		txt = getResources().getString(R.string.MPCreateUserActivity_signup).toUpperCase();
		sBuilder2.append(txt);
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(),"fonts/Raleway-Heavy.ttf"));
		try {
			// Upper-cases the label and gives only its first word the heavy typeface; without a
			// space the catch leaves the label in the default font.
			sBuilder2.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
		}
		bt_signup.setText(sBuilder2);
	}

	/**
	 * The Google button registered this as its listener, so its handling is whatever
	 * MPUserManager.onClick does.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	/**
	 * Runs every check instead of stopping at the first failure, so one dialog lists all problems;
	 * e.g. an empty first name plus a confirmation that differs from the password gives two lines
	 * and returns false.
	 */
	private boolean isValidForm() {
		MyApplication app = (MyApplication)getApplication();
		StringBuilder err = new StringBuilder();
		if (TextUtils.isEmpty(firstname.getText().toString())) {
			err.append(getResources().getString(R.string.no_firstname) + "\n");
		}
		if (TextUtils.isEmpty(lastname.getText().toString())) {
			err.append(getResources().getString(R.string.no_lastname) + "\n");
		}
		if (TextUtils.isEmpty(email.getText().toString()) || !MPTools.isValidEmail(email.getText().toString())) {
			err.append(getResources().getString(R.string.no_email) + "\n");
		}
		if (TextUtils.isEmpty(password.getText().toString())) {
			err.append(getResources().getString(R.string.no_password) + "\n");
		}
		// The confirmation must be non-empty and exactly equal to the password, with case counted.
		if (TextUtils.isEmpty(conf_pwd.getText().toString()) || !password.getText().toString().equals(conf_pwd.getText().toString())) {
			err.append(getResources().getString(R.string.no_conf_pwd) + "\n");
		}
		// The phone is validated through the country code and number held in MyApplication, not
		// through the read-only field.
		if (TextUtils.isEmpty(app.cc) || TextUtils.isEmpty(app.phone)) {
			err.append(getResources().getString(R.string.no_phone) + "\n");
		}
		// err is non-empty exactly when at least one check appended a message.
		if (!TextUtils.isEmpty(err.toString())) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(getResources().getString(R.string.alert_create_user_title)).setMessage(err.toString()).setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int id) {dialog.cancel();}});	
			AlertDialog alertDialog = ab.create();
			alertDialog.show();
			return false;
		}
		return true;
	}

	/**
	 * Must run after tmpLogin and tmpPwd are set; for social sign-ups it logs in with the random
	 * password generated at creation.
	 */
	private void logMe() {
	    HashMap<String,String> params = new HashMap<String, String>();	    
		params.put("email", tmpLogin);
		params.put("password", tmpPwd);

	    // The loader is shown here and hidden again by either login callback.
	    createLoader(R.id.loader,true);
	    MPApiClient.getInstance().logUser(TAG, params, logUserSuccessListener(), logUserErrorListener());
	}

	/**
	 * Maps Google gender MALE to "mr", FEMALE to "ms" and anything else to "mss"; the family name
	 * also serves as the nickname for linking. Unlike the form, no phone number is sent.
	 */
	public void createWithGoogle(Person me, String email, String token) {

		this.providerId = me.getId();
		this.provider = "google";
		this.logMode = "google";
		this.providerAccessToken = token;
		this.providerNickName = me.getName().getFamilyName();

		String first_name = me.getName().getGivenName();
		// TextUtils.isEmpty is also true for null, so no null value ever reaches the request map.
		if (TextUtils.isEmpty(first_name))
			first_name = "";
		String last_name = me.getName().getFamilyName();
		if (TextUtils.isEmpty(last_name))
			last_name = "";
		String gender = "";
		int aGender = me.getGender();
		if (aGender == Person.Gender.MALE) {
			gender = "mr";
		} else if (aGender == Person.Gender.FEMALE) {
			gender = "ms";
		} else {
			gender = "mss";
		}
		tmpLogin = email;
		// The account gets a random password: the provider's id is no secret.
		tmpPwd = UUID.randomUUID().toString();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", tmpPwd);
		params.put("profile[lastname]", last_name);
		params.put("profile[firstname]", first_name);
		params.put("profile[gender]", gender);

		MPApiClient.getInstance().createUser(TAG, params,createUserSuccessListener(), createUserErrorListener());
	}

	/**
	 * Reads names and the map fields, maps gender case-insensitively ("female" gives "ms", "male"
	 * or a missing value gives "mr", any other value gives "mss"), stores the provider state, then
	 * creates the account with a random password.
	 */
	public void createWithFacebook(GraphUser user, String token) {

		String first_name = user.getFirstName();
		if (TextUtils.isEmpty(first_name))
			first_name = "";
		String last_name = user.getLastName();
		if (TextUtils.isEmpty(last_name))
			last_name = "";
		// A declined permission or an unset field leaves its key out of the map.
		Object anEmail = user.asMap().get("email");
		// With no email key, the account is created and later logged in with an empty email.
		String email = anEmail != null ? anEmail.toString() : "";
		Object aGender = user.asMap().get("gender");
		String gender = aGender != null ? aGender.toString() : "";
		if (TextUtils.isEmpty(gender))
			gender = "male";
		if (gender.equalsIgnoreCase("male")) {
			gender = "mr";
		} else if (gender.equalsIgnoreCase("female")) {
			gender = "ms";
		} else {
			gender = "mss";
		}
		this.providerId = user.getId();
		this.provider = "facebook";
		this.logMode = "facebook";
		this.providerAccessToken = token;
		this.providerNickName = last_name;

		tmpLogin = email;
		// The account gets a random password: the provider's id is no secret.
		tmpPwd = UUID.randomUUID().toString();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", tmpPwd);
		params.put("profile[lastname]", last_name);
		params.put("profile[firstname]", first_name);
		params.put("profile[gender]", gender);

		MPApiClient.getInstance().createUser(TAG, params,createUserSuccessListener(), createUserErrorListener());
	}
	
	/**
	 * Builds newline-separated key:value text, e.g. success:1 with the current web-service
	 * timestamp as attempt and an empty why on success, and passes it to the inherited trackEvent.
	 */
	private void trackUserCreate(Boolean success, String why){
		String ga = String.format("source=%s\nsuccess:%s\nattempt:%s" +  "\naction:user_create"+ 
				"\nuser_email:%s" + "\nlogmode:%s" + "\nwhy:%s", getString(R.string.source), ((success)? "1": "0"), MPFilterSearch.getInstance().getWSDateTime(new Date()),tmpLogin, logMode, why);
		
		trackEvent(success, ga);
	}
	
	// ---------------------------------------------------------------- CALLBACKS
	
	private Response.Listener<JsonObject> registerUserSuccessListener() {
		// On success, stores the returned user in MPUser; a social account then saves provider and
		// providerId as login and pwd and starts linking, while an email account saves the typed
		// credentials and closes. On failure, the screen stays open and shows a toast.
		return new Response.Listener<JsonObject>() {			

			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader,false);
				if (response.get("success").getAsBoolean()) {

					final MPUser me = MPUser.getInstance();
					me.setMe(response.get("result").getAsJsonObject());

					if (providerId != null) {

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefEditor = preferences.edit();

						prefEditor.putString("login", provider);
						prefEditor.putString("pwd", providerId);
						prefEditor.putString("provider", logMode);
						prefEditor.commit();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("provider", provider);
						params.put("providerId", providerId);
						params.put("nickname", providerNickName);
						params.put("accessToken", providerAccessToken);

						// The loader was hidden when this callback started, so it is shown again
						// for the link request.
						createLoader(R.id.loader, true);
						MPApiClient.getInstance().linkSocialUser(TAG, params, linkSocialUserSuccessListener(), linkSocialUserErrorListener());
					}
					else {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefEditor = preferences.edit();

						prefEditor.putString("login", tmpLogin);
						prefEditor.putString("pwd", tmpPwd);
						prefEditor.putString("provider", logMode);
						prefEditor.commit();
										
						finish();
					}
				} else {
					StringBuilder str = new StringBuilder();
					str.append(getResources().getString(R.string.ws_success_false));
					// The server's error text, when present, is appended after the generic failure
					// message.
					if (response.has("error"))
						str.append(" "+response.get("error").getAsString());
					Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * An IllegalStateException from hiding the loader or showing the toast is logged, so it does
	 * not escape the network callback.
	 */
	private Response.ErrorListener registerUserErrorListener() {
		
		return new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(VolleyError error) {
				try{
					createLoader(R.id.loader,false);
					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				} catch(IllegalStateException e){
					Log.e("MYDEBUG", "IllegalStateException");
				}				
			}
		};
	}
	
	
	/**
	 * creates and then logs in the user
	 */
	private Response.Listener<JsonObject> createUserSuccessListener() {
		// Hides the loader; on success, starts the login and records a successful creation. On
		// failure, shows and tracks the generic message plus any server error, e.g.
		// "<ws_success_false> X" for "error":"X".
		return new Response.Listener<JsonObject>() {			

			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader,false);
				if (response.get("success").getAsBoolean()) {
					logMe();
					trackUserCreate(true, "");
				} else {
					StringBuilder str = new StringBuilder();
					str.append(getResources().getString(R.string.ws_success_false));
					if (response.has("error"))
						str.append(" "+response.get("error").getAsString());
					alertMessage(str.toString());
					trackUserCreate(false, str.toString());
				}
			}
		};
	}

	/**
	 * Shows the network error and records it as the why of a failed creation; both steps share the
	 * IllegalStateException guard.
	 */
	private Response.ErrorListener createUserErrorListener() {
		
		return new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(VolleyError error) {
				try{
					createLoader(R.id.loader,false);
					alertMessage(MPTools.getErrorMessage(error));
					trackUserCreate(false, MPTools.getErrorMessage(error));
				} catch(IllegalStateException e){
					Log.e("MYDEBUG", "IllegalStateException");
				}				
			}
		};
	}
	
	
	/**
	 * closes the screen once the social network is linked
	 */
	private Response.Listener<JsonObject> linkSocialUserSuccessListener() {
		// Only a successful link closes the screen; a refusal shows a toast and leaves the user on
		// this screen, already created and logged in.
		return new Response.Listener<JsonObject>() {
			

			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader,false);
				if (response.get("success").getAsBoolean()) {
					finish();
				} else {
					StringBuilder str = new StringBuilder();
					str.append(getResources().getString(R.string.ws_success_false));
					if (response.has("error"))
						str.append(" "+response.get("error").getAsString());
					Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Same guard as the other error listeners; a failed link only shows a toast and keeps the
	 * screen open.
	 */
	private Response.ErrorListener linkSocialUserErrorListener() {

		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try{
					createLoader(R.id.loader,false);
					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				} catch(IllegalStateException e){
					Log.e("MYDEBUG", "IllegalStateException");
				}				
			}
		};
	}	
	
	
	
	/**
	 * Both create methods set logMode to the same value as provider, so for social accounts the
	 * saved login is "google" or "facebook" and the saved pwd is the provider's id; the link
	 * request then uses the provider fields kept from the create call.
	 */
	private Response.Listener<JsonObject> logUserSuccessListener() {
		return new Response.Listener<JsonObject>() {
			

			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader,false);
				if (response.get("success").getAsBoolean()) {

					final MPUser me = MPUser.getInstance();

					me.setMe(response.get("result").getAsJsonObject());

					if (providerId != null) {

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefEditor = preferences.edit();
						prefEditor.putString("login", logMode);
						prefEditor.putString("pwd", providerId);
						prefEditor.putString("provider", logMode);
						prefEditor.commit();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("provider", provider);
						params.put("providerId", providerId);
						params.put("nickname", providerNickName);
						params.put("accessToken", providerAccessToken);

						createLoader(R.id.loader,true);
						MPApiClient.getInstance().linkSocialUser(TAG, params,linkSocialUserSuccessListener(), linkSocialUserErrorListener());
					}
					else {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefEditor = preferences.edit();
						prefEditor.putString("login", tmpLogin);
						prefEditor.putString("pwd", tmpPwd);
						prefEditor.putString("provider", logMode);
						prefEditor.commit();

						// Closing happens only after the credentials are committed, so the next
						// screen can read them.
						finish();
					}
				} else {
					StringBuilder str = new StringBuilder();
					str.append(getResources().getString(R.string.ws_success_false));
					if (response.has("error"))
						str.append(" "+response.get("error").getAsString());
					// A login refusal right after a successful creation only shows an alert; the
					// account stays created and the screen stays open.
					alertMessage(str.toString());
				}
			}
		};
	}

	/**
	 * Shows the network error for a failed login; unlike the create listener, it records no
	 * tracking event.
	 */
	private Response.ErrorListener logUserErrorListener() {
		
		return new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(VolleyError error) {
				try{
					createLoader(R.id.loader,false);
					alertMessage(MPTools.getErrorMessage(error));
				} catch(IllegalStateException e){
					Log.e("MYDEBUG", "IllegalStateException");
				}
			}
		};
	}
}
