/*
 * A base activity for the app's screens. It hosts a ResideMenu side panel whose layout switches
 * between a logged-in and a logged-out version depending on the shared MPUser. It also drives the
 * three login paths (email and password, a Facebook session, a Google+ PlusClient), and all of
 * them end in MPApiClient.logUser, whose listeners save the credentials and rebuild the menu.
 * Lifecycle pairing matters: onStart connects the PlusClient and onStop disconnects it; onResume
 * registers the review receiver and onPause unregisters it. Subclass-specific behaviour is chosen
 * with instanceof checks on mContext, which always holds this activity.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.special.ResideMenu.ResideMenu;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Implements OnClickListener only for the Google sign-in buttons; every other view routed here
 * just closes the menu. The connection and revoke callbacks receive PlusClient events.
 */
public class MPUserManager extends SherlockFragmentActivity implements OnClickListener,GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,PlusClient.OnAccessRevokedListener{


	/**
	 * Resolved at runtime, so it holds the subclass name. It is also the tag passed to logUser.
	 */
	public final String TAG = getClass().getSimpleName();
	private UiLifecycleHelper uiHelper;
	private MPUserManager mContext;
	private ResideMenu resideMenu;
	/**
	 * Tracks which menu layout was last built: 2 means not yet tracked, 1 means logged-in, 0 means
	 * logged-out. Because 2 matches neither test in openMenu, resetting to 2 forces the next menu
	 * opening to rebuild.
	 */
	private int menuState=2;
	/**
	 * Set only when the custom Facebook button is tapped. An already-open session replayed from
	 * onResume therefore does not start a backend login by itself.
	 */
	protected boolean fbsessionAction=false;
	/**
	 * Holds the method of the last login attempt ("email_pwd", "facebook" or "google"). It is
	 * saved as the "provider" preference and reported in trackLogin.
	 */
	public String logMode="email_pwd";
	/**
	 * For email logins aLogin and aPwd hold the email and password; for social logins they hold
	 * the provider name and the provider uid. They are written to preferences only on a successful
	 * response.
	 */
	public String aLogin;
	public String aPwd;
	
	
	// Google 
	private static final int REQUEST_CODE_SIGN_IN = 1;
	/**
	 * Request code of the Play services error dialog. A RESULT_OK coming back with it makes
	 * onActivityResult reconnect the PlusClient.
	 */
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;

	private SignInButton mSignInButton;
	private PlusClient mPlusClient;
	/**
	 * The last failure reported by onConnectionFailed. A later tap on the Google button starts its
	 * resolution; while it is null the tap only connects.
	 */
	private ConnectionResult mConnectionResult;
	private static final String USERINFO_SCOPE =	"https://www.googleapis.com/auth/userinfo.profile";
	private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me"; 
	/**
	 * Both scopes joined by one space into a single package-visible string.
	 */
	static final String SCOPES = G_PLUS_SCOPE + " " +		USERINFO_SCOPE;
	/**
	 * Guard that lets at most one login request run at a time. It is set before sending and
	 * cleared by either the success listener or the error listener.
	 */
	private boolean reqInProcess;
	
	
	
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Pairs with the connect in onStart, so the PlusClient only stays connected while the
	    // screen is visible.
	    mPlusClient.disconnect();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Connecting here means onConnected runs on every start once an account is available, and
	    // that path logs in and then clears the default account.
	    mPlusClient.connect();    
}
		
	/**
	 * Order matters: the PlusClient and uiHelper must exist before lifecycle callbacks use them.
	 * `me` must be set before setUpMenu, which reads me.isLoggedIn.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		// Window features must be requested before any content is set, so this comes before
		// subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mPlusClient = new PlusClient.Builder(this, this, this)
                .setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
                .build();

		// The Facebook UiLifecycleHelper gets every lifecycle call below and reports session
		// changes through `callback`.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		// Sets the default font used for views inflated through the Calligraphy-wrapped context
		// from attachBaseContext.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
		.setDefaultFontPath("fonts/Raleway-Regular.ttf")
		.setFontAttrId(R.attr.fontPath)
		.build());
		me =  MPUser.getInstance();
		mContext=this;
		setTheme(R.style.Theme_Styled);
		// Requires a string resource named "<SimpleClassName>_title" for every subclass; getString
		// fails for a name with no resource.
		custumizeTitle();
		setUpMenu();
	
	}

	
	
    /**
     * Replays the current Facebook session state, so a login that finished while paused is picked
     * up. onSessionStateChange still ignores it unless fbsessionAction is set.
     */
    @Override
    public void onResume() {
        super.onResume();
		 Session session = Session.getActiveSession();

        if (session != null && (session.isOpened() || session.isClosed()) ) {
		            onSessionStateChange(session, session.getState(), null);
		 }
        uiHelper.onResume();
        trackScreen();
        // Registering only while resumed means only the foreground screen reacts to
        // "show-form-review".
        LocalBroadcastManager.getInstance(this).registerReceiver(reviewReceiver, new IntentFilter("show-form-review"));
        // The review check is skipped on the detail, booking, completion, webview, login and phone
        // screens, so the review form cannot interrupt those flows.
        if(me.isLoggedIn())
        	if (!(mContext instanceof MPDetailParkingActivity) &&  // don't check if we are on detail / checkout / 3ds
    			!(mContext instanceof MPBookingActivity) && !(mContext instanceof MPBookingCompleteActivity) && !(mContext instanceof MPWebviewActivity) && !(mContext instanceof MPLoginActivity) && !(mContext instanceof MPPhoneActivity))
    	        me.checkBookingNeedToBeReviewed();
    }
    
    /**
     * Looks up the subclass's "<SimpleClassName>_title" resource id. A missing resource gives id
     * 0, which maps to "no screen name". Any exception is swallowed, so an analytics failure never
     * breaks onResume.
     */
    private void trackScreen(){

		String packageName = getPackageName();

		// check for screen name
		try {
			int nameID = getResources().getIdentifier(getClass().getSimpleName()+"_title", "string", packageName);
			Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

			// Set screen name.
			t.setScreenName(transformScreenName(nameID));

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
			if (MyApplication.inTestMode() ){
				Log.e("TRACKGA","screen : "+transformScreenName(nameID));	
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Sends one analytics event: category R.string.source, action the full data text, label
	 * "success" or "failure". In test mode the text is also logged.
	 */
	public void trackEvent(Boolean success, String data){
		if (MyApplication.inTestMode() ){
			Log.e("TRACKGA",data);	
		}
		Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.source))
		.setAction(data)
		.setLabel(success ? "success":"failure")
		.build());
	}

	/**
	 * Builds a key:value text for the contact and phone actions. The user id and email are
	 * appended only when someone is logged in, and the event is always reported as successful.
	 */
	private void trackPhoneCallContact(String action){
		StringBuilder str = new StringBuilder();
		str.append("source=").append(getString(R.string.source));
		str.append("\nsuccess:1");
		str.append("attempt:").append(MPFilterSearch.getInstance().getWSDateTime(new Date()));
		str.append("\naction:").append(action);
		// Skipped for anonymous users, so the event then carries only the source, time and action.
		if(me.isLoggedIn()){
			str.append("\nuser id:").append(me.getId());
			str.append("\nuser email:").append(me.getEmail());
		}
		trackEvent(true, str.toString());
	}

	/**
	 * The user id and email stay empty unless the attempt succeeded and MPUser reports a logged-in
	 * user. Every failure is therefore tracked anonymously, with `why` holding the error text.
	 */
	public void trackLogin(Boolean success, String why){
		String user_id="";
		String user_email="";
		if(success && me.isLoggedIn()){
			user_id = me.getId();
			user_email = me.getEmail();
		}
		 // Produces one event text per attempt, e.g. a failed email login gives "success:0",
		 // "action:login", empty user fields and "logmode:email_pwd", with `why` on the last line.
		 String ga = String.format("source=%s\nsuccess:%s\nattempt:%s\naction:login\nuser_id:%s\nuser_email:%s\nlogmode:%s\nwhy:%s",
				 getString(R.string.source),success?"1":"0",MPFilterSearch.getInstance().getWSDateTime(new Date()),user_id,user_email,logMode,why);
		 trackEvent(success, ga);
	}
	
	
	/**
	 * Maps a title resource id to a fixed analytics screen label prefixed by the source string and
	 * " - ", e.g. the login screen's id gives "<source> - Login".
	 */
	private String transformScreenName(int id){
		StringBuilder res = new StringBuilder();
		res.append(getResources().getString(R.string.source)).append(" - ");
		switch (id) {
		case R.string.MPResetPwdActivity_title:
			res.append("Reset-password");
			break;
		case R.string.MPCreateUserActivity_title:
			res.append("User-create");
			break;
		case R.string.MPLoginActivity_title:
			res.append("Login");
			break;
		case R.string.MPPhoneActivity_title:
			res.append("Phone");
			break;
		case R.string.MPHowToActivity_title:
			res.append("How-to");
			break;
		case R.string.MPTermsActivity_title:
			res.append("Terms-conditions");
			break;
		case R.string.MPNoResultActivity_title:
			res.append("No-result");
			break;
		case R.string.MPDatePicker_title:
			res.append("Date-selection");
			break;
		case R.string.MPPreSearchActivity_title:
			res.append("Home");
			break;
		case R.string.MPSearchActivity_title:
			res.append("Spot list-map");
			break;
		case R.string.MPDetailParkingActivity_title:
			res.append("Spot detail");
			break;
		case R.string.MPReviewsActivity_title:
			res.append("List-of-reviews");
			break;
		case R.string.MPMapActivity_title:
			res.append("Show-map");
			break;
		case R.string.MPBookingActivity_title:
			res.append("Book");
			break;
		case R.string.MPWebviewActivity_title:
			res.append("Add-credit-card");
			break;
		case R.string.MPBookingCompleteActivity_title:
			res.append("Booking-complete");
			break;
		case R.string.MPUpdateUserActivity_title:
			res.append("User-update");
			break;
		case R.string.MPBookingListActivity_title:
			res.append("List-of-bookings");
			break;
		case R.string.MPDetailBookingActivity_title:
			res.append("Booking-detail");
			break;
		case R.string.MPAddSpotActivity_title:
			res.append("Add-a-spot");
			break;
		case R.string.MPPaymentsActivity_title:
			res.append("List-of-credit-cards");
			break;
		case R.string.MPNotificationListActivity_title:
			res.append("list-of-notifications");
			break;
		case R.string.MPReviewActivity_title:
			res.append("Add-review");
			break;
		case R.string.MPPendingBookingActivity_title:
			res.append("list-of-bookingto-confirm");
			break;
			// Add here new activity, else send other
		default:
			// Reached for id 0 (no title resource found) and for any screen not listed above, so
			// new screens must be added here to get their own label.
			res.append("no screen name");
			break;
		}
		return res.toString();
	}

	/**
	 * Results are forwarded to the Facebook helper first so a Facebook login can complete.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Reconnects after a successful Google sign-in resolution or a Play services repair. The
		// connecting check avoids starting a second connection attempt.
		if ((requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) && resultCode == RESULT_OK 
                && !mPlusClient.isConnected() && !mPlusClient.isConnecting()) {
			mPlusClient.connect();
        } 
		
		// UPDATE_PROFILE comes from the profile entry of the logged-in menu, and the new profile
		// data must appear in the rebuilt menu.
		if (requestCode == UPDATE_PROFILE && resultCode == RESULT_OK) { // account has been updated
			menuState = 2; // force to reload navigation menu
		
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Mirrors the registration in onResume; a receiver left registered would keep opening the
		// review form from a paused screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reviewReceiver);
	}

	// Bookings await a review: the screen showing opens the review form
	private BroadcastReceiver reviewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Opens the review form from whichever screen is in the foreground, started from the
			// base context.
			startActivity(new Intent(getBaseContext(), MPReviewActivity.class));
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Wraps the base context before onCreate, so layouts this activity inflates get Calligraphy's
	 * font handling.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}



	/**
	 * Routes every Facebook session change from uiHelper to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Sets the action bar title to the subclass's title string, drawn entirely in the regular
	 * Raleway face. If setting the span fails, the title is still set without it.
	 */
	private void custumizeTitle(){
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();
		sBuilder.append(getStringResourceByName(getClass().getSimpleName()+"_title"));
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
				TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Regular.ttf"));
		try {
			sBuilder.setSpan(typefaceSpan,0,sBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {}
		setTitle(sBuilder);
		
	}
	
	
	
	
	  /**
	   * Adds one "menu" action item. onOptionsItemSelected ignores which item was chosen, so any
	   * action item opens the side menu.
	   */
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        menu.add("menu")
	                .setIcon(R.drawable.menuicon)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Always opens the right-hand side, the only side that ever gets a menu layout.
	        resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
	        return super.onOptionsItemSelected(item);
	    }
	    
	    /**
	     * Creates the ResideMenu and attaches it to this activity. With menuState still at its
	     * initial 2 it builds the layout matching the current login state, but leaves menuState at
	     * 2, so the first menu opening rebuilds once more and records 1 or 0.
	     */
	    private void setUpMenu(){

	        // attach to current activity;
	        resideMenu = new ResideMenu(this);
	        resideMenu.setBackground(R.drawable.background_menu);
	        resideMenu.attachToActivity(this);
	        resideMenu.setMenuListener(menuListener);
	        // Disabling the left swipe means the menu is only reachable from the right.
	        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
	        resideMenu.setScaleValue(0.6f);
	     
	        if (menuState==2){
	        if(me.isLoggedIn())
	        	   login();
	        else
	        	logout();
	        }
	    }
	    
	    /**
	     * Rebuilds the panel on opening only when the login state no longer matches the last built
	     * layout. E.g. logged in with menuState 1 returns at once; after a logout the state is 1
	     * but the user is out, so it sets 0 and builds the logged-out layout.
	     */
	    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
	        @Override
	        public void openMenu() {
	        	if( (me.isLoggedIn() && menuState==1) || (!me.isLoggedIn() && menuState==0)){
	        		return;
	        	}
	        		
	        	if(me.isLoggedIn())
	        	   {
	        		menuState=1;
	        		login();
		       	   }
	        	else{
	        		menuState=0;
	        		logout();
	        	}
	        }
	        @Override
	        public void closeMenu() {

	        }
	    };

	    /**
	     * Every touch goes to ResideMenu instead of super, so the menu can follow swipes across
	     * the whole screen.
	     */
	    @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        return resideMenu.dispatchTouchEvent(ev);
	    }
	
	/**
	 * A single-button dialog for login and other error messages. The title always comes from
	 * alert_form_3ds_limit_title, whatever the message is.
	 */
	public void alertMessage(String txt){
		 AlertDialog.Builder ab = new AlertDialog.Builder(this);
		 ab.setTitle(getResources().getString(R.string.alert_form_3ds_limit_title))
			 .setMessage(txt)
			 .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});
				AlertDialog alertDialog = ab.create();
				alertDialog.show();
	}
	    
	   public ResideMenu getResideMenu(){return resideMenu;};
	   
	   /**
	    * Resolves a string by resource name at runtime. getIdentifier returns 0 for an unknown
	    * name, and getString then fails.
	    */
	   private String getStringResourceByName(String aString)
       {
       	String packageName = getPackageName();
       	int resId = getResources()
       			.getIdentifier(aString, "string", packageName);
       	return getString(resId);
       }
	   
	   /**
	    * Only stores the flag; the dialog is handled separately by createLoader.
	    */
	   public void setReqInProcess(boolean inProcess){
		
		   reqInProcess=inProcess;
	   }
	   
	   ProgressDialog pdialog;
	   /**
	    * In test mode only the flag changes and no dialog is shown. Otherwise a single
	    * non-cancelable ProgressDialog is created lazily and then shown or dismissed to match
	    * inProcess.
	    */
	   public void createLoader(int id,boolean inProcess){
		   if(MyApplication.inTestMode())
				setReqInProcess(inProcess);
			
			else
			{
			if (pdialog==null){
				// Created once and reused for the activity's lifetime, so later calls only show or
				// dismiss it.
				pdialog= new ProgressDialog(this);
				// Showing first lets ProgressDialog build its own layout, which the following
				// setContentView then replaces with R.layout.progressdialog.
				try {
					pdialog.show();
				} catch (WindowManager.BadTokenException e) { // do not show dialog when binding is not created with context on other thread
				}
				pdialog.setContentView(R.layout.progressdialog);
				pdialog.setCancelable(false);
			}
			setReqInProcess(inProcess);
			// The flag is updated before the dialog, so getReqInProcess is correct even when show
			// throws BadTokenException and nothing appears.
			if(inProcess) {
				try {
					pdialog.show();
				} catch (WindowManager.BadTokenException e) { // as above: no window to show it in
				}
			}
			else
				pdialog.dismiss();
		}
	   }
	   
	   public boolean getReqInProcess(){return reqInProcess;};
	   
	   /**
	    * Refreshes the greeting and avatar in the logged-in menu after profile data changes. The
	    * greeting is "<ML_hoi> <name>!" with "<name>!" drawn in heavy Raleway and pink.
	    */
	   public void updateUserName(){
		   // init greatings
		   String pseudo;
		   pseudo=me.getFirstName();
		   // An empty or missing first name falls back to the ML_you string, so the greeting
		   // always has a highlighted part.
		   if(pseudo==null || pseudo.length()==0)
			   pseudo=getResources().getString(R.string.ML_you);
		   pseudo+="!";
			spanColorTypo((TextView) findViewById(R.id.ml_hoi),getResources().getString(R.string.ML_hoi)+" "+pseudo,pseudo,Color.rgb(235,91,118),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
		   String url_avatar=me.getAvatar();
		   if(!TextUtils.isEmpty(url_avatar)){
	            ImageView avatar=(ImageView)findViewById(R.id.menu_avatar);
	            Picasso.with(this)
	            .load(url_avatar.replace("http://", "https://"))
	            .placeholder(R.drawable.ph_avatar)
	            .error(R.drawable.ph_avatar)
	            .into(avatar);
	        }
	   }
	   
	   

	    /**
	     * Binds the logged-in menu layout. The null check on ml_not_you makes it do nothing when
	     * that layout is not the one inflated.
	     */
	    private void custumizeLog(){
            TextView ml_log_out=(TextView)findViewById(R.id.ml_not_you);
            // Each row below gets a click listener that closes the menu and opens its screen with
            // CLEAR_TOP, plus a touch listener that tints its label while pressed.
            if(ml_log_out!=null){
            	ml_log_out.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					// Logging out clears MPUser and removes the saved login, pwd and provider
    					// preferences. It then shows the logged-out menu, calls the onLogout hook
    					// and closes the panel.
    					me.logOut();
    		    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		    	    SharedPreferences.Editor prefEditor = preferences.edit();
    		    	    prefEditor.remove("login");
    		    	    prefEditor.remove("pwd");
    		    	    prefEditor.remove("provider");
    		    	    prefEditor.commit();
    					logout();
    					onLogout();
    					resideMenu.closeMenu();
    				}});
            	
            	 LinearLayout ml_ct_booking=(LinearLayout)findViewById(R.id.ml_ct_booking);
            	 ml_ct_booking.setOnClickListener(new OnClickListener(){
     				@Override
     				public void onClick(View v) {
     					resideMenu.closeMenu();

    	        		Intent myIntent = new Intent(getBaseContext(), MPBookingListActivity.class);
    	        		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        		startActivity(myIntent); 
     				}});
            	 TextView tv_booking=(TextView)findViewById(R.id.ml_my_bookings);
            	 // Turns the label green on press and white on release. Returning false lets the
            	 // click listener still fire.
            	 ml_ct_booking.setOnTouchListener(new OnTouchListener() {

             		@Override
             		public boolean onTouch(View view, MotionEvent event) {
             			   if(event.getAction() == MotionEvent.ACTION_DOWN){
             				  tv_booking.setTextColor(getResources().getColor(R.color.bgGreen)); }
             			  else if(event.getAction() == MotionEvent.ACTION_UP){
             				  tv_booking.setTextColor(getResources().getColor(R.color.white)); }
             			return false;
             		}});
            	 
            	 LinearLayout ml_ct_profile=(LinearLayout)findViewById(R.id.ml_ct_profile);
            	 ml_ct_profile.setOnClickListener(new OnClickListener(){
      				@Override
      				public void onClick(View v) {
      					resideMenu.closeMenu(); 		
      					Intent myIntent = new Intent(getBaseContext(), MPUpdateUserActivity.class);
      	        		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	        		// Started for a result so onActivityResult can reset menuState and the
      	        		// menu is rebuilt with the updated profile.
      	        		startActivityForResult(myIntent,UPDATE_PROFILE); 
      				}});
            	 TextView tv_profile=(TextView)findViewById(R.id.ml_my_profile);
            	 ml_ct_profile.setOnTouchListener(new OnTouchListener() {

             		@Override
             		public boolean onTouch(View view, MotionEvent event) {
             			   if(event.getAction() == MotionEvent.ACTION_DOWN){
             				  tv_profile.setTextColor(getResources().getColor(R.color.bgGreen)); }
             			  else if(event.getAction() == MotionEvent.ACTION_UP){
             				  tv_profile.setTextColor(getResources().getColor(R.color.white)); }
             			return false;
             		}});
            	 
            	 
            	 LinearLayout ml_ct_payment=(LinearLayout)findViewById(R.id.ml_ct_payment);
            	 ml_ct_payment.setOnClickListener(new OnClickListener(){
     				@Override
     				public void onClick(View v) {
     					resideMenu.closeMenu(); 
    	        		Intent myIntent = new Intent(getBaseContext(), MPPaymentsActivity.class);
    	        		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        		startActivity(myIntent); 
     				}});
            	 TextView tv_payment=(TextView)findViewById(R.id.ml_my_payments);
            	 ml_ct_payment.setOnTouchListener(new OnTouchListener() {

             		@Override
             		public boolean onTouch(View view, MotionEvent event) {
             			   if(event.getAction() == MotionEvent.ACTION_DOWN){
             				  tv_payment.setTextColor(getResources().getColor(R.color.bgGreen)); }
             			  else if(event.getAction() == MotionEvent.ACTION_UP){
             				  tv_payment.setTextColor(getResources().getColor(R.color.white)); }
             			return false;
             		}});
            	 
            	 LinearLayout ml_ct_spot=(LinearLayout)findViewById(R.id.ml_ct_spot);
            	 ml_ct_spot.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					resideMenu.closeMenu(); 
	        			Intent myIntent = new Intent(getBaseContext(), MPAddSpotActivity.class);
			        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	// The add-spot page URL is the API base URI followed by
			        	// R.string.uri_add_spot, passed as the "url" extra.
			        	String url = String.format("%s%s", MPApiClient.getInstance().getUriBase(), getResources().getString(R.string.uri_add_spot));
			 		  	myIntent.putExtra("url", url);
			 		  	startActivity(myIntent); 
    				}});
            	 TextView tv_spot=(TextView)findViewById(R.id.ml_spot);
            	 // Unlike the other rows, this touch listener sits on the label itself rather than
            	 // on its container.
            	 tv_spot.setOnTouchListener(new OnTouchListener() {

             		@Override
             		public boolean onTouch(View view, MotionEvent event) {
             			   if(event.getAction() == MotionEvent.ACTION_DOWN){
             				  tv_spot.setTextColor(getResources().getColor(R.color.bgGreen)); }
             			  else if(event.getAction() == MotionEvent.ACTION_UP){
             				  tv_spot.setTextColor(getResources().getColor(R.color.white)); }
             			return false;
             		}});
            	 
            	 LinearLayout ml_ct_pending=(LinearLayout)findViewById(R.id.ml_ct_pending);
            	 ml_ct_pending.setOnClickListener(new OnClickListener(){
      				@Override
      				public void onClick(View v) {
      					resideMenu.closeMenu(); 
    	        		Intent myIntent = new Intent(getBaseContext(), MPPendingBookingActivity.class);
    	        		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        		startActivity(myIntent); 
      				}});
            	 TextView tv_pending=(TextView)findViewById(R.id.ml_my_pending);
            	 ml_ct_pending.setOnTouchListener(new OnTouchListener() {

             		@Override
             		public boolean onTouch(View view, MotionEvent event) {
             			   if(event.getAction() == MotionEvent.ACTION_DOWN){
             				  tv_pending.setTextColor(getResources().getColor(R.color.bgGreen)); }
             			  else if(event.getAction() == MotionEvent.ACTION_UP){
             				  tv_pending.setTextColor(getResources().getColor(R.color.white)); }
             			return false;
             		}});
            	 
            	 LinearLayout ml_ct_notification=(LinearLayout)findViewById(R.id.ml_ct_notification);
            	 ml_ct_notification.setOnClickListener(new OnClickListener(){
         				@Override
         				public void onClick(View v) {
         					resideMenu.closeMenu(); 
        	        		Intent myIntent = new Intent(getBaseContext(), MPNotificationListActivity.class);
        	        		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	        		startActivity(myIntent); 
         				}});
            	 TextView tv_notification=(TextView)findViewById(R.id.ml_notifications);
            	 ml_ct_notification.setOnTouchListener(new OnTouchListener() {

                		@Override
                		public boolean onTouch(View view, MotionEvent event) {
                			   if(event.getAction() == MotionEvent.ACTION_DOWN){
                				  tv_notification.setTextColor(getResources().getColor(R.color.bgGreen)); }
                			  else if(event.getAction() == MotionEvent.ACTION_UP){
                				  tv_notification.setTextColor(getResources().getColor(R.color.white)); }
                			return false;
                		}});
            	 
            	 
            	 String url_avatar=me.getAvatar();
   		      if(!TextUtils.isEmpty(url_avatar)){
   	            ImageView avatar=(ImageView)findViewById(R.id.menu_avatar);
   	            
   	            Picasso.with(this)
   	            .load(url_avatar.replace("http://", "https://"))
   	            .placeholder(R.drawable.ph_avatar)
   	            .error(R.drawable.ph_avatar)
   	            .into(avatar);
   	        }
   	   
   		   // init greatings
      		   String pseudo;
      		   pseudo=me.getFirstName();
      		   if(pseudo==null || pseudo.length()==0)
      			   pseudo=getResources().getString(R.string.ML_you);
      		 pseudo+="!";
      			// Greeting with the name highlighted, as in updateUserName.
      			spanColorTypo((TextView) findViewById(R.id.ml_hoi),getResources().getString(R.string.ML_hoi)+" "+pseudo,pseudo,Color.rgb(235,91,118),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
      			// Each menu label gets its "my" or "add" word in heavy Raleway, found
      			// case-insensitively by spanTypo.
      			spanTypo((TextView) findViewById(R.id.ml_my_bookings),getResources().getString(R.string.ML_bookings),getResources().getString(R.string.ML_my),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
      			spanTypo((TextView) findViewById(R.id.ml_my_profile),getResources().getString(R.string.ML_profile),getResources().getString(R.string.ML_my),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
      			spanTypo((TextView) findViewById(R.id.ml_my_payments),getResources().getString(R.string.ML_payments),getResources().getString(R.string.ML_my),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
      			spanTypo((TextView) findViewById(R.id.ml_spot),getResources().getString(R.string.ML_spot),getResources().getString(R.string.ML_add),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
            	 
            }
	    }
	    
	    
	    
	    /**
	     * Binds the logged-out menu layout: social buttons, the email form, password reset and
	     * account creation. The null check on mnl_logme skips it when another layout is inflated.
	     */
	    private void custumizeNotLog(){
	    	 Button  mnl_logme=(Button)findViewById(R.id.mnl_logme);
	          if(mnl_logme!=null){
	        	  spanColor((TextView) findViewById(R.id.mnl_already),getResources().getString(R.string.MNL_already),getResources().getString(R.string.MNL_family),Color.rgb(0,146,153));
	        	  spanTypo((TextView) findViewById(R.id.mnl_logme),getResources().getString(R.string.MNL_log).toUpperCase()+" "+getResources().getString(R.string.MNL_me).toUpperCase(),getResources().getString(R.string.MNL_log).toUpperCase(),TypefaceUtils.load(this.getAssets(),"fonts/Raleway-Heavy.ttf"));
	        	  // custom facebook / google
	        	  // facebook
	        	  final LoginButton authButton = (LoginButton) findViewById(R.id.mnl_fb_bt);
	        	  // Read permissions must be set before the hidden LoginButton is clicked, because
	        	  // its click starts the Facebook login.
	        	  authButton.setReadPermissions(Arrays.asList("user_likes", "email","user_location","user_birthday"));
	        	  ImageButton fb = (ImageButton)findViewById(R.id.mnl_fb);
	        	  // The visible Facebook image only flags the action as user-initiated and
	        	  // forwards the click to the hidden LoginButton. The resulting session arrives in
	        	  // onSessionStateChange.
	        	  fb.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							fbsessionAction=true;
							authButton.performClick();
							
						}
					});
	        	  
	        	  // google
	        	  ImageButton gplus = (ImageButton)findViewById(R.id.mnl_google);
	        	  gplus.setOnClickListener(this);
	        	  
	        	  // custom me button
	        	  mnl_logme.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// log me !
							EditText t = (EditText) findViewById(R.id.mnl_pwd);
							aLogin = ((EditText)findViewById(R.id.mnl_login)).getText().toString();
							aPwd = t.getText().toString();
							
								// Both fields must be non-empty; the keyboard is hidden before the
								// request. Otherwise a dialog asks for the missing credentials and
								// nothing is sent.
								if (!TextUtils.isEmpty(aLogin) && !TextUtils.isEmpty(aPwd))
								{
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(t.getWindowToken(), 0);
									logMeWithEmailPassword(aLogin, aPwd);
								}
								else
								{
									AlertDialog.Builder ab = new AlertDialog.Builder(MPUserManager.this);
									 ab.setTitle(getResources().getString(R.string.alert_login_title))
										 .setMessage(getResources().getString(R.string.alert_login_description))
										 .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											    public void onClick(DialogInterface dialog, int id) {
											        dialog.cancel();
											    }
											});
											AlertDialog alertDialog = ab.create();
											alertDialog.show();
								}
						
							   
							   
						}
					});// end me button
	        	   
	        	  TextView mnl_pwd_forgotten=(TextView)findViewById(R.id.mnl_pwd_forgotten);
	        	  mnl_pwd_forgotten.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					resideMenu.closeMenu(); 
	        			Intent myIntent = new Intent(getBaseContext(), MPResetPwdActivity.class);
			        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		  startActivity(myIntent); 
    				}});
	        	  
	        	  TextView mnl_create=(TextView)findViewById(R.id.mnl_create);
	        	  mnl_create.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					resideMenu.closeMenu(); 
	        			Intent myIntent = new Intent(getBaseContext(), MPCreateUserActivity.class);
			        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		  	startActivity(myIntent); 
    				}});
	          }
	    }
	    
	    /**
	     * Binds the entries shared by both menu layouts (contact, how-to, terms, phone). It is
	     * called after either layout is inflated.
	     */
	    private void custumizeOther(){
	    	 TextView mnl_contact=(TextView)findViewById(R.id.mnl_contact);
	          if(mnl_contact!=null){
	        	  mnl_contact.setOnClickListener(new OnClickListener(){
	        	  	@Override
	  			public void onClick(View v) {	
	  					 AlertDialog.Builder ab = new AlertDialog.Builder(MPUserManager.this);
	  					 ab.setTitle(getResources().getString(R.string.alert_contact_title))
	  						 .setMessage(getResources().getString(R.string.alert_contact_description))
	  						 .setPositiveButton(getResources().getString(R.string.alert_contact_email),  new DialogInterface.OnClickListener() {
	  							    public void onClick(DialogInterface dialog, int id) {
	  							    	// Tracked before the mail chooser opens, so the event is
	  							    	// sent even if the user then cancels the chooser.
	  							    	trackPhoneCallContact("contact");
  									    final Intent intent = new Intent(Intent.ACTION_SEND);
  									    final String[] recipients = new String[]{getResources().getString(R.string.mail_contact),};
  									    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
  									    intent.putExtra(Intent.EXTRA_SUBJECT, 
  									    		getResources().getString(R.string.alert_contact_subject));
  									    intent.setType("text/html");
  									    startActivity(Intent.createChooser(intent, "Send mail"));
  							    		dialog.cancel();
	  							    }
	  							})
	  						 .setNegativeButton(getResources().getString(R.string.alert_contact_no), new DialogInterface.OnClickListener() {
	  							    public void onClick(DialogInterface dialog, int id) {
	  							        dialog.cancel();
	  							    }
	  							});
	  							AlertDialog alertDialog = ab.create();
	  							alertDialog.show();		
	  				}});
	        	  
	        	  TextView mnl_how=(TextView)findViewById(R.id.mnl_how);
	        	  mnl_how.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
						resideMenu.closeMenu(); 
	        			Intent myIntent = new Intent(getBaseContext(), MPHowToActivity.class);
			        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		  	startActivity(myIntent); 
    				}});
	        	  
	        	  TextView mnl_terms=(TextView)findViewById(R.id.mnl_terms);
	        	  mnl_terms.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
	    				resideMenu.closeMenu(); 
	        			Intent myIntent = new Intent(getBaseContext(), MPTermsActivity.class);
			        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		  	startActivity(myIntent); 
    				}});
	        	  
	        	  TextView mnl_phone=(TextView)findViewById(R.id.mnl_phone);
	        	  mnl_phone.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					 AlertDialog.Builder ab = new AlertDialog.Builder(MPUserManager.this);
		 				 ab.setTitle(getResources().getString(R.string.alert_call_title))
		 					 .setMessage(getResources().getString(R.string.alert_call_description))
		 					 .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		 						    public void onClick(DialogInterface dialog, int id) {
		 						        dialog.cancel();
		 						    }
		 						})
		 				     .setPositiveButton(getResources().getString(R.string.yes),  new DialogInterface.OnClickListener() {
		 					   public void onClick(DialogInterface dialog, int id) {
		 						   trackPhoneCallContact("phone");
		 						  	String phone = getResources().getString(R.string.phone_contact);
								    // Spaces are stripped from the phone resource before building
								    // the tel: URI, e.g. "12 34 56" dials "123456". ACTION_DIAL
								    // only opens the dialer and does not place the call.
								    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.replace(" ", ""), null));
								    startActivity(intent);
		 						   dialog.cancel();
		 					   	}
		 					});
		 					AlertDialog alertDialog = ab.create();
		 					alertDialog.show();
    				}});
	        	  
	        	  
	          }
	    }
	   
	   /**
	    * Colours the first exact match of toFind inside txt. E.g. "Already a member" with "member"
	    * gives start 10 and a span over 10..16. With no match or an empty toFind the span
	    * collapses to 0..0 and nothing is coloured.
	    */
	   private void spanColor(TextView aTv,String txt,String toFind,int aColor){
		   if(aTv!=null){
		SpannableStringBuilder sb = new SpannableStringBuilder();
	    sb.append(txt);
	    int start = txt.indexOf(toFind);
	    int length=toFind.length();
	    if(start<0 || length==0){
	    	start=0;
	    	length=0;
	    }
		try {
			sb.setSpan(new ForegroundColorSpan(aColor),start,start+length,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		} catch (Exception e) {
		}
	    aTv.setText(sb);
	   }
		   }
	   
	   /**
	    * Same as spanColor but applies a typeface and matches case-insensitively. E.g. "LOG ME"
	    * with "LOG" spans 0..3, and "My bookings" with "my" spans 0..2.
	    */
	   private void spanTypo(TextView aTv,String txt,String toFind,Typeface aTypeFace){
		   if(aTv!=null){
				SpannableStringBuilder sb = new SpannableStringBuilder();
			    sb.append(txt);
			    int start = txt.toLowerCase().indexOf(toFind.toLowerCase());
			    int length=toFind.length();
			    if(start<0 || length==0){
			    	start=0;
			    	length=0;
			    }
			    CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(aTypeFace);
				try {
					sb.setSpan(typefaceSpan,start,start+length,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} catch (Exception e) {}
			    aTv.setText(sb);
			   }
	   }
	   
	   /**
	    * Applies both a typeface span and a colour span over the first exact match, used for the
	    * greeting.
	    */
	   private void spanColorTypo(TextView aTv,String txt,String toFind,int aColor,Typeface aTypeFace){
		   if(aTv!=null){
				SpannableStringBuilder sb = new SpannableStringBuilder();
			    sb.append(txt);
			    int start = txt.indexOf(toFind);
			    int length=toFind.length();
			    if(start<0 || length==0){
			    	start=0;
			    	length=0;
			    }
			    CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(aTypeFace);
				try {
					 sb.setSpan(typefaceSpan,start,toFind.length()+start,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			    sb.setSpan(new ForegroundColorSpan(aColor),start,start+length,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} catch (Exception e) {}
			    aTv.setText(sb);
			   }
	   }
	   
	
	    /**
	     * Only swaps the menu to the logged-out layout and binds it; the user's session is not
	     * touched here.
	     */
	    private void logout() {
	        RelativeLayout headerView = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_not_log, null);
	        resideMenu.addMenuWithLayout(headerView,ResideMenu.DIRECTION_RIGHT);
	         custumizeNotLog();
	         custumizeOther();
	    }
	    
	    /**
	     * Swaps the menu to the logged-in layout and binds it. It then checks the application's
	     * pending flag and may open the pending bookings list.
	     */
	    private void login() {
	        RelativeLayout headerView = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_log, null);
	        resideMenu.addMenuWithLayout(headerView,ResideMenu.DIRECTION_RIGHT);
		     custumizeLog();
		     custumizeOther();	     
		 
		   // Open the pending bookings screen when flagged, except on detail / checkout / 3ds screens
		   MyApplication app = (MyApplication)getApplication();
		   if (app.getPending() == 1) {
			   if (!(mContext instanceof MPDetailParkingActivity) &&
		    			!(mContext instanceof MPBookingActivity) && !(mContext instanceof MPBookingCompleteActivity) && !(mContext instanceof MPWebviewActivity) && !(mContext instanceof MPLoginActivity) && !(mContext instanceof MPPhoneActivity)){
				   // The flag is cleared before launching so later login() calls, such as menu
				   // rebuilds, do not open the list again.
				   app.setPending(0);
				   Intent myIntent = new Intent(getBaseContext(), MPPendingBookingActivity.class);
		    	   myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	   startActivity(myIntent);   
			   }
		   }

	    }
	    	   
	   /**
	    * Closes the Facebook session and clears its token. It also clears the Google default
	    * account and reconnects, so a later Google sign-in starts without a remembered account.
	    */
	   public void socialDisconnect(Session aSession)
	   {
		   if (aSession != null)
			   aSession.closeAndClearTokenInformation();
			   
		   // Only a connected client can clear its default account; the disconnect and connect
		   // restart it without one.
		   if(mPlusClient != null && mPlusClient.isConnected()){
				mPlusClient.clearDefaultAccount();
				mPlusClient.disconnect();
				mPlusClient.connect();
			}
	   }
	   
	   /**
	    * Empty hook called after a logout from the menu; subclasses can override it to react.
	    */
	   public void onLogout(){
		   
	   }
	   
	   public void finishActivity()
	   {
		   finish();
	   }
	   
	   /**
	    * The shared MPUser instance, assigned in onCreate before the menu is set up.
	    */
	   protected MPUser me;
	   
	   static final int AUTH_REQUEST_CODE = 4;
	   static final int UPDATE_PROFILE = 5;
	   /**
	    * Saved for createUser, which needs the Google person and account name once a token is
	    * available.
	    */
	   private Person googleMe;
	   private String google_email;
	   
	   
   /**
    * On the create-user screen it stores the person and account name and starts GetToken for that
    * account. Every other screen logs in right away with provider "google" and the person's id as
    * uid.
    */
   private void getMyInfo(final Person me)
   {
	   
	   if (mContext instanceof MPCreateUserActivity)
	   {
		   	this.googleMe = me;
		   	google_email = mPlusClient.getAccountName();
		   new GetToken(this).execute(google_email);
		   
	   }
	   else
	   {
		   logMeWithProvider("google", me.getId());
	   }
   }

   /**
    * Acts only on an opened session that the user started with the Facebook button. The flag is
    * cleared first so repeated state callbacks do not send a second request.
    */
   private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	if (state.isOpened() && fbsessionAction) { // action catched first by FB, then use backend instead
    		fbsessionAction=false;
    		final Session aSession=session;
			// Asynchronously fetches the Facebook user. A null user means the request failed, and
			// then nothing happens and the session stays open.
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser fbuser, Response response) {
					if (fbuser != null){
						if (mContext instanceof MPCreateUserActivity)
					 		   ((MPCreateUserActivity)mContext).createWithFacebook(fbuser,aSession.getAccessToken());
					 	   else
					 		 logMeWithProvider("facebook", fbuser.getId());
						// Runs after the token has been handed to createWithFacebook or the login
						// has been sent. It closes the session so the next tap starts a fresh
						// Facebook login.
						socialDisconnect(aSession);

					}
				}
			}).executeAsync();
    		}
    	
    }
   
   /**
    * Ignored while another login is in flight. The credentials are kept so the success listener
    * can save them.
    */
   public void logMeWithEmailPassword(String email,String pwd)
   {
	   if(!getReqInProcess()){
		   setReqInProcess(true);
		   aLogin=email;
		   aPwd=pwd;
		   HashMap<String, String> params = new HashMap<String, String>();
		   params.put("email", aLogin);
		   params.put("password", aPwd);
		   logMode="email_pwd";
		   MPApiClient.getInstance().logUser(TAG, params, logUserSuccessListener(), logUserErrorListener());
	   }

   }
   
   /**
    * Social logins send uid and provider. The saved "login" and "pwd" preferences then hold the
    * provider name and the uid instead of an email and password.
    */
   public void logMeWithProvider(String provider, String uid)
   { 
	   if(!getReqInProcess()){
		   setReqInProcess(true);
		   HashMap<String, String> params = new HashMap<String, String>();
		   aLogin=provider;
		   aPwd=uid;
		   params.put("uid", uid);
		   params.put("provider", provider);
		   logMode=provider;
		   MPApiClient.getInstance().logUser(TAG, params, logUserSuccessListener(), logUserErrorListener());
	   }

   }

   /**
    * Shorthand for reading a string resource by id.
    */
   public String S(int key)
   {
	   return getResources().getString(key);
   }
   
   /**
    * Handles the backend answer for every login path. On success it stores the user from "result",
    * saves the credentials and provider, tracks the login, rebuilds the logged-in menu, closes the
    * panel and finishes MPLoginActivity so the previous screen resumes. On failure it shows and
    * tracks ws_success_false followed by the optional "error" text.
    */
   private com.android.volley.Response.Listener<JsonObject> logUserSuccessListener() {
		return new com.android.volley.Response.Listener<JsonObject>() {
			
		    @Override
			public void onResponse(JsonObject response) {
		    
				// Cleared before anything else so a new attempt is possible whatever the response
				// says.
				setReqInProcess(false);
		    	if (response.get("success").getAsBoolean()){
		    		me.setMe(response.get("result").getAsJsonObject());
		    		
		    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    	SharedPreferences.Editor prefEditor = preferences.edit();
			    	prefEditor.putString("login", aLogin);
			    	prefEditor.putString("pwd", aPwd);
			    	prefEditor.putString("provider", logMode);
	                prefEditor.commit();
			    	
			    	trackLogin(true, "");
					login();
					if(resideMenu.isOpened())
						resideMenu.closeMenu();  
					
					// Only the dedicated login screen closes; other screens stay open with the
					// refreshed menu.
					if (mContext instanceof MPLoginActivity) // close activity in order to resume from prev
						finish();
					
				  }
				  else{
					  // E.g. a response without "error" gives only the ws_success_false text, and
					  // one with it appends a space and the error.
					  StringBuilder str = new StringBuilder();
					  str.append(getResources().getString(R.string.ws_success_false));
					  if (response.has("error")){ 
						  String error = response.get("error").getAsString();
						  str.append(" "+error);
					  }
					trackLogin(false, str.toString());
					alertMessage(str.toString());
				  }
				
			}
		};
	}
	
	// Error listeners
	
	private com.android.volley.Response.ErrorListener logUserErrorListener() {
		// Network or server failures clear the in-process flag, then show and track the message
		// built by MPTools.
		return new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try{
					setReqInProcess(false);
					alertMessage(MPTools.getErrorMessage(error));
					trackLogin(false, MPTools.getErrorMessage(error));
					}catch(IllegalStateException e){ // do not show dialog when binding is not created with context on other thread
					Log.e("MYDEBUG","IllegalStateException");
					}
				}
			};
		}

	/**
	 * For the Google buttons it first checks Play services and shows the repair dialog if needed.
	 * Without a stored failure it just connects, and onConnected or onConnectionFailed follows.
	 * With a stored failure it starts that failure's resolution, whose result comes back through
	 * onActivityResult.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.mnl_google || view.getId()==R.id.bt_google){ // for MPLoginActivity & MPCreateUserActivity
		   int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		   if (available != ConnectionResult.SUCCESS) {
			   showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
		   } else if (mConnectionResult == null) {
			   // The first tap only connects; if that fails, onConnectionFailed stores the result
			   // and the next tap resolves it.
			   mPlusClient.connect();
		   } else {
			   try {
				   mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
			   } catch (IntentSender.SendIntentException e) {
				   // If the resolution cannot start, reconnecting yields a fresh connection result
				   // for the next tap.
				   mPlusClient.connect();
			   }
		   }
		}
		else
			resideMenu.closeMenu();
	}
	
	private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;
	/**
	 * Builds the Play services dialog. It returns null if services became available meanwhile,
	 * Play services' own repair dialog for recoverable errors, and otherwise a plain cancelable
	 * message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
	   case DIALOG_GET_GOOGLE_PLAY_SERVICES:
	      int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	         if (available == ConnectionResult.SUCCESS) {
	            return null;
	         }
	         // The repair dialog reports back with REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES, which
	         // onActivityResult turns into a reconnect.
	         if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
	            return GooglePlayServicesUtil.getErrorDialog(available,
	                  this,
	                  REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES);
	         }
	         return new AlertDialog.Builder(this)
	            .setMessage("Sign in with Google is not available.")
	            .setCancelable(true)
	            .create();
	   }
	   return super.onCreateDialog(id);
	}

	/**
	 * On a failed revoke the client is disconnected first; in both cases it reconnects.
	 */
	@Override
	public void onAccessRevoked(ConnectionResult status) {
		if (!status.isSuccess()) {
	      mPlusClient.disconnect();
	   }
	   mPlusClient.connect();
	}

	/**
	 * Uses the connected account's person to log in or create a user, then clears the account via
	 * socialDisconnect.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Person p = mPlusClient.getCurrentPerson();
	   if (p != null) {
	      getMyInfo(p);
	   }
	   
	   socialDisconnect(null); // disconnect the user otherwise it stayed in memory and prevent from 'disconnecting' by the user button
	}

	/**
	 * Reconnects at once, so the client keeps trying to stay connected while the screen is
	 * started.
	 */
	@Override
	public void onDisconnected() {
		mPlusClient.connect();
	}

	/**
	 * Only stores the failure; the user's next tap on a Google button resolves it.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mConnectionResult = result;
	}
	
	/**
	 * Takes the Google token for the person saved by getMyInfo. A null or empty token is ignored,
	 * and only the create-user and login screens act on it, passing the saved person and account
	 * name.
	 */
	public void createUser(String token)
	{
		if(!TextUtils.isEmpty(token))
		 if (mContext instanceof MPCreateUserActivity)
		 		   ((MPCreateUserActivity)mContext).createWithGoogle(googleMe,google_email,token);
		 	   else if (mContext instanceof MPLoginActivity)
		 		  ((MPLoginActivity)mContext).logWithGoogle(googleMe,google_email,token);
	}
}
