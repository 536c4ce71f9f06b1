/*
 * Lets the logged-in user edit their profile and send it to the server. initUI fills the form from
 * the MPUser singleton and wires the listeners, and onResume refreshes the phone field from
 * MyApplication. The avatar comes from the gallery or the camera: onActivityResult records the
 * pick in choose, filePath and the static capturedImageUri, and the validate handler reads the
 * same three fields to decide which file to upload. The birthdate is edited through a managed
 * DatePickerDialog, shown as dd/MM/yyyy and sent as yyyy-MM-dd. The validate handler checks only
 * the email, builds the POST map, and hands it to MPApiClient; its success listener stores the
 * returned user and finishes, and its failure listener shows a toast.
 */
package com.solvalia.solvalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Uses inherited members not declared here, namely getReqInProcess, createLoader, finishActivity,
 * TAG and UPDATE_PROFILE, for the request flag, the loader and closing.
 */
public class MPUpdateUserActivity extends MPUserManager
{
    /************************************************************************/
    /************************ STATIC ATTRS AND ENUM *************************/
    /************************************************************************/

    /** L'id du dialog de date et les codes de requête des photos */
    static final int DATE_DIALOG_ID = 0;
    /**
     * These request codes separate the two picture results in onActivityResult, and DATE_DIALOG_ID
     * is the id passed to showDialog and matched in onCreateDialog.
     */
    static final int PICK_IMAGE = 10;
    static final int TAKE_PHOTO_CODE = 20;


    /************************************************************************/
    /********************************* ATTRS ********************************/
    /************************************************************************/


    static Uri capturedImageUri = null;
    /**
     * Shared user instance: its values fill the form, and its id names the account to update.
     */
    MPUser me = MPUser.getInstance();
    /**
     * choose is set only when a picture comes back. Together with filePath (a gallery path) and
     * capturedImageUri (the camera's target file), it decides what the validate button uploads.
     * capturedImageUri is static, so every instance of the activity shares it.
     */
    boolean choose = false;         //profile picture choose or no ?
    String filePath = null;


    /************************************************************************/
    /****************************** LIFE CYCLE ******************************/
    /************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user);
        // initUI looks views up by id, so it must run after setContentView.
        initUI();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // finish() does not end this method, so the phone refresh below still runs on a closing
        // activity.
        if (me.isLoggedIn() == false)
            finish();

        // Initialisations
        MyApplication app = ((MyApplication) getApplication());
        // Re-reads the phone on every resume so a number changed in MPPhoneActivity, opened from
        // the phone field, shows on return; setTextToForm ignores an empty value, which leaves the
        // field as it was.
        setTextToForm(app.getFullPhone(), R.id.phone);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera saved its photo into the file that createAvatarTmpFile pointed
        // capturedImageUri at before the dialog opened.
        if(requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK)
        {
            // fromGallery applies the EXIF rotation; the upright bitmap is then written back over
            // the same file, so the uploaded file matches the preview. Example: a photo tagged
            // ROTATE_90 is turned 90 degrees before saving.
            Bitmap bmp = fromGallery(capturedImageUri);
            // A photo that can't be read leaves the file and the chosen picture as they were.
            if (bmp == null)
                return;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(capturedImageUri.getPath());
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (Exception e) {
                // A failed write is only logged; the preview and the choice below are still set.
                e.printStackTrace();
            } finally {
                // The stream is closed in finally whether compress succeeded or threw.
                try{
                    if (out != null) {
                        out.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

            avatar.setImageBitmap(bmp);
            // The camera's photo replaces an earlier gallery pick.
            filePath = null;
            choose = true;
        }
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK)
        {

            // The gallery returns a content URI, not a file path.
            capturedImageUri = data.getData();

            // The MediaStore DATA column is queried to get a file path, because the upload takes a
            // File.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(capturedImageUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            // capturedImageUri is cleared: the gallery file, not the camera temp file, is the
            // chosen picture.
            capturedImageUri = null;
            cursor.close();
            choose = true;
            // Unlike the camera branch, this decode applies no EXIF rotation.
            BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(filePath,btmapOptions);

            avatar.setImageBitmap(bitmap);
        }
    }

    /**
     * Points capturedImageUri at one fixed file on external storage, reused on every call, whether
     * the file is created now or already exists. If createNewFile throws, capturedImageUri keeps
     * its previous value. It is called on each tap of the add-photo button, before the dialog, so
     * the camera intent has an output URI.
     */
    private void createAvatarTmpFile()
    {
        File file = new File(Environment.getExternalStorageDirectory(), "mpavatar.jpeg");

        if (!file.exists()) {
            try
            {
                file.createNewFile();
                capturedImageUri = Uri.fromFile(file); // create
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        } else {
            capturedImageUri = Uri.fromFile(file); // create
        }
    }


    /************************************************************************/
    /************************************************************************/
    /************************* ACTION BANNER EVENTS *************************/
    /************************************************************************/
    /************************************************************************/

    @Override
    public void onLogout()
    {
        // On logout this screen closes through the inherited finishActivity().
        finishActivity();
    }


    /************************************************************************/
    /************************************************************************/
    /********************************* UI ***********************************/
    /************************************************************************/
    /************************************************************************/

    /** Initialise l'UI */
    private void initUI()
    {
        // Initialise les attributs avec les données de l'utilisateur
        final String aCc = me.getCountryCode();
        // The account's country code and phone are copied to MyApplication only when both are
        // non-empty, so the app-wide phone values start from the account.
        final String aPhone = me.getPhone();

        if (!TextUtils.isEmpty(aCc) && !TextUtils.isEmpty(aPhone))
        {
            MyApplication app = ((MyApplication) getApplication());
            app.cc = aCc;
            app.phone = aPhone;
        }

        // Avatar
        String url_avatar = me.getAvatar();
        avatar = (ImageView) findViewById(R.id.rlp_avatar);
        if (!TextUtils.isEmpty(url_avatar))
        {
            // The avatar URL is forced to https before loading. Picasso shows ph_avatar while
            // loading and again on error; with no URL the ImageView keeps its layout image.
            url_avatar = url_avatar.replace("http://", "https://");
            Picasso.with(this)
               .load(url_avatar)
               .placeholder(R.drawable.ph_avatar)
               .error(R.drawable.ph_avatar)
               .into(avatar);
        }

        //add photo avatar.
        ImageButton bt = (ImageButton) findViewById (R.id.bt_add_photo);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs before any choice so the camera option already has a target URI.
                createAvatarTmpFile();
                AlertDialog.Builder ab = new AlertDialog.Builder(MPUpdateUserActivity.this);
                ab.setTitle(getResources().getString(R.string.alert_add_photo_title))
                        .setMessage(getResources().getString(R.string.alert_add_photo_description))
                        .setPositiveButton(getResources().getString(R.string.library), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent();
                                // Show only images, no videos or anything else
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // Always show the chooser (if there are multiple options available)
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                            } })
                        .setNeutralButton(getResources().getString(R.string.take), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // EXTRA_OUTPUT asks the camera app to store the full photo at
                                // capturedImageUri; onActivityResult reads it back from there.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                                startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = ab.create();
                alertDialog.show();

            }
        });



        // Firstname et lastname
        ((TextView) findViewById(R.id.user_firstname)).setText(me.getFirstName());
        ((TextView) findViewById(R.id.user_lastname)).setText(me.getLastName());

        // Membre depuis
        ((TextView) findViewById(R.id.member_since)).setText(me.getMemberSinceAsString());

        // Phone valide ou non ?
        boolean phone_verified = me.isPhoneVerified();
        // A verified phone gets the verify icon; an unverified one keeps the layout icon and gets
        // red status text below.
        if (phone_verified)
        {
            ImageView iv_phone = (ImageView) findViewById(R.id.img_phone_verify);
            iv_phone.setImageDrawable(getResources().getDrawable(R.drawable.verify));
        }
        TextView tv_phone = (TextView) findViewById(R.id.user_phone_verified);
        String phoneStatus = getResources().getString((phone_verified) ? R.string.MPUpdateUserActivity_verify : R.string.MPUpdateUserActivity_not_verify);
        tv_phone.setText(phoneStatus);
        if (!phone_verified)
            tv_phone.setTextColor(getResources().getColor(R.color.txtRed));

        // Average
        ((TextView) findViewById(R.id.user_average)).setText(me.getRating());

        // Email valide ou non ?
        boolean email_verified = me.isEmailVerified();
        // Same handling as the phone: verify icon when verified, red status text otherwise.
        if (email_verified)
        {
            ImageView iv_email = (ImageView) findViewById(R.id.img_email_verify);
            iv_email.setImageDrawable(getResources().getDrawable(R.drawable.verify));
        }
        TextView tv_email = (TextView) findViewById(R.id.user_email_verified);
        String emailStatus = getResources().getString((email_verified) ? R.string.MPUpdateUserActivity_verify : R.string.MPUpdateUserActivity_not_verify);
        tv_email.setText(emailStatus);
        if (!email_verified)
            tv_email.setTextColor(getResources().getColor(R.color.txtRed));

        // Fixs la width des rows
        fixRowWidth();

        // Initialise le sexe
        sexe = me.getSexe();
        // sexe holds the account's stored value; setSexeBt checks the matching button.
        rb_mr = (RadioButton) findViewById(R.id.radio_mr);
        rb_mss = (RadioButton) findViewById(R.id.radio_mss);
        rb_ms = (RadioButton) findViewById(R.id.radio_ms);
        setSexeBt();
        // The three buttons are kept exclusive by hand: checking one sets sexe and unchecks the
        // other two. The resulting unchecked callbacks get isChecked false and do nothing, so the
        // listeners do not loop.
        rb_mr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    sexe = "mr";
                    rb_mss.setChecked(false);
                    rb_ms.setChecked(false);
                }
            }
        });
        rb_mss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    sexe = "mss";
                    rb_mr.setChecked(false);
                    rb_ms.setChecked(false);
                }
            }
        });
        rb_ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    sexe = "ms";
                    rb_mss.setChecked(false);
                    rb_mr.setChecked(false);
                }
            }
        });

        // Firstname
        setTextToForm(me.getFirstName(), R.id.firstname);

        // Lastname
        setTextToForm(me.getLastName(), R.id.lastname);

        // Email
        setTextToForm(me.getEmail(), R.id.email);

        // Phone
        final EditText phone = setTextToForm(me.getFullPhoneNumber(), R.id.phone);
        // The phone is not typed here: gaining focus opens MPPhoneActivity with CLEAR_TOP.
        // Clearing focus lets a later tap focus the field and open it again.
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && phone != null)
                {
                    Intent myIntent = new Intent(getBaseContext(), MPPhoneActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    phone.clearFocus();
                }
            }
        });

        // Date de naissance
        final EditText birth = setTextToForm(me.getBirthAsString(), R.id.birthdate);
        // Focus is cleared and the date dialog shown. Because showDialog builds the dialog once
        // through onCreateDialog and then reuses it, its initial date is computed only the first
        // time.
        birth.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && birth != null)
                {
                    birth.clearFocus();
                    showDialog(DATE_DIALOG_ID);
                }
            }
        });

        // Description
        setTextToForm(me.getDescription(), R.id.description);

        // Validate
        Button bt_validate = (Button) findViewById(R.id.bt_ok);
        bt_validate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the email is required; optional fields that are empty are left out of the
                // map.
                if (isValidForm() == true)
                {
                    MyApplication app = ((MyApplication) getApplication());

                    HashMap<String, String> lParams = new HashMap<>();

                    // The email and gender are always sent; the other profile[...] keys only when
                    // they have a value.
                    lParams.put("email", getEditTextText(R.id.email));
                    lParams.put("profile[gender]", sexe);

                    String aFirstname = getEditTextText(R.id.firstname);
                    if (!TextUtils.isEmpty(aFirstname))
                        lParams.put("profile[firstname]", aFirstname);

                    String aLastname = getEditTextText(R.id.lastname);
                    if (!TextUtils.isEmpty(aLastname))
                        lParams.put("profile[lastname]", aLastname);

                    String aBirth = getEditTextText(R.id.birthdate);
                    if (!TextUtils.isEmpty(aBirth))
                    {
                        // Reorders the displayed dd/MM/yyyy into yyyy-MM-dd, e.g. "07/03/1990"
                        // becomes "1990-03-07"; text that does not split into three parts is not
                        // sent.
                        String[] tab = aBirth.split("/");
                        if (tab.length == 3)
                            lParams.put("profile[birthdate]", String.format("%s-%s-%s", tab[2], tab[1], tab[0]));
                    }

                    // The phone comes from MyApplication, not the field, since the field only
                    // displays what MPPhoneActivity set.
                    if (!TextUtils.isEmpty(app.getWSPhone()))
                        lParams.put("profile[phoneNumber]", app.getWSPhone());


                    String aDesc = getEditTextText(R.id.description);
                    if (!TextUtils.isEmpty(aDesc))
                        lParams.put("profile[description]", aDesc);

                    File imageAvatar = null;
                    if (choose) {
                        // filePath, set by a gallery pick and cleared by a camera photo, takes
                        // precedence over capturedImageUri, which every opening of the photo
                        // dialog sets. Nothing is uploaded unless choose was set by a returned
                        // picture.
                        if (filePath != null)
                            imageAvatar = new File(filePath);
                        else
                        if (capturedImageUri != null)
                            imageAvatar = new File(capturedImageUri.getPath());
                    }
                    // An IOException from the update is only logged.
                    try {
                        updateMyAccountWithDataAndPicture(lParams, imageAvatar);
                    }
                    catch(java.io.IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Hide keyboard for description only
        final EditText etDesc = (EditText) findViewById(R.id.description);

        final Button bt_hide_kb = (Button) findViewById(R.id.bt_hide_kb);
        // The button's label is upper-cased at runtime.
        bt_hide_kb.setText(bt_hide_kb.getText().toString().toUpperCase());
        // Hides both this button and the soft keyboard opened for the description field.
        bt_hide_kb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bt_hide_kb.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etDesc.getWindowToken(), 0);
            }
        });

        // Touching the description shows the button again; returning false lets the EditText still
        // handle the touch (focus, cursor).
        etDesc.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (bt_hide_kb.getVisibility() == View.INVISIBLE)
                    bt_hide_kb.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    private ImageView avatar;

    /** Set les RadioButton du sexe */
    private void setSexeBt() {
        // Compares case-insensitively on sexe, so sexe must not be null. A value other than mr,
        // mss or ms leaves all three unchecked.
        rb_mr.setChecked(sexe.equalsIgnoreCase("mr"));
        rb_mss.setChecked(sexe.equalsIgnoreCase("mss"));
        rb_ms.setChecked(sexe.equalsIgnoreCase("ms"));
    }

    /** Repart la totalité de la largeur entre les labels et les valeurs */
    private void fixRowWidth()
    {
        // Labels get at most 40% of the screen width, with the multiplication first to keep
        // integer precision: 1080 px gives 1080*40/100 = 432.
        int max = getWidth();
        max = (max * 40) / 100;

        TextView label_since = (TextView) findViewById(R.id.label_since);
        // Each view is null-checked so a layout without one of them does not crash.
        if (label_since != null)
            label_since.setMaxWidth(max);

        TextView label_phone = (TextView) findViewById(R.id.label_phone);
        if (label_phone != null)
            label_phone.setMaxWidth(max);

        TextView label_average = (TextView) findViewById(R.id.label_average);
        if (label_average != null)
            label_average.setMaxWidth(max);

        TextView label_email = (TextView) findViewById(R.id.label_email);
        if (label_email != null)
            label_email.setMaxWidth(max);

        TextView user_average = (TextView) findViewById(R.id.user_average);
        if (user_average != null)
            user_average.setMaxWidth(max);
    }

    /**
     * Returns the full display width in pixels: getRealMetrics on API 17 and up, getRawWidth
     * through reflection on API 14 to 16, and Display.getWidth otherwise or when the reflective
     * call fails. The lint suppression covers the version-guarded newer calls.
     */
    @SuppressLint("NewApi")
    private int getWidth()
    {
        int x = 0;

        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            DisplayMetrics metricsB = new DisplayMetrics();
            display.getRealMetrics(metricsB);
            x = metricsB.widthPixels;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                x = (Integer) mGetRawW.invoke(display);
            }
            catch (Exception e)
            {
                x = display.getWidth();
            }
        }
        else
            x = display.getWidth();
        return x;
    }

    /** Indique si tous les champs du formulaire sont bien remplis */
    private boolean isValidForm()
    {
        StringBuilder err = new StringBuilder();

        String email = getEditTextText(R.id.email);
        // Each failed check appends one line to err, so several errors would show in one alert.
        if (!MPTools.isValidEmail(email))
            err.append(getResources().getString(R.string.no_email) + "\n");

        // Error ?
        if (TextUtils.isEmpty(err.toString()))
            return true;

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getResources().getString(R.string.alert_update_user_title))
          .setMessage(err.toString())
          .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int id)
              {
                  dialog.cancel();
              }
          });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
        return false;
    }

    /**
     * Resolves a URI to its MediaStore DATA path through managedQuery, moving to the first row
     * before reading the column.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /** Création du DatePickerDialog pour choisir la date de naissance */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog lDialog = null;

        switch (id) {
            case DATE_DIALOG_ID:
                // Récupère la date de naissance, ou aujourd'hui à défaut, pour initialiser le dialog
                final Calendar c = Calendar.getInstance();
                // The picker starts at the stored birthdate when there is one, otherwise at today.
                // Calendar.MONTH is 0-based, as DatePickerDialog expects.
                if (!TextUtils.isEmpty(me.getBirthAsString()))
                    c.setTime(me.getBirth());

                final int year = c.get(Calendar.YEAR);
                final int month = c.get(Calendar.MONTH);
                final int day = c.get(Calendar.DAY_OF_MONTH);

                lDialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
                break;
        }
        return lDialog;
    }

    /** Lorsque le DatePickerDialog valide la date, ça lance cette méthode */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // monthOfYear is 0-based, hence +1: 7 March 1990 arrives as (1990, 2, 7) and becomes
            // "07/03/1990", the form the validate handler splits.
            String sDate = String.format("%02d/%02d/%04d", dayOfMonth, (monthOfYear + 1), year);
            setTextToForm(sDate, R.id.birthdate);
        }
    };

    /**
     * Returns the EditText even when the text was skipped, or null if no view has that id. Empty
     * text never clears the field.
     */
    public EditText setTextToForm(String aTxt, int aResId)
    {
        EditText editText = (EditText) findViewById(aResId);
        if (!TextUtils.isEmpty(aTxt) && editText != null)
            editText.setText(aTxt);
        return editText;
    }

    /**
     * Returns the field's current text, or null when no view has that id.
     */
    public String getEditTextText(int aResId)
    {
        EditText editText = (EditText) findViewById(aResId);
        if (editText != null)
            return editText.getText().toString();
        return null;
    }


    /************************************************************************/
    /************************************************************************/
    /********************************* WS ***********************************/
    /************************************************************************/
    /************************************************************************/

    /** Modifie les données d'un utilisateur */
    private void updateMyAccountWithDataAndPicture(HashMap<String, String> aParamsPost, File avatar) throws IOException {
        // Sends nothing while getReqInProcess reports a request under way, so repeated taps do not
        // send duplicates.
        if (getReqInProcess())
            return;

        // The loader is shown before the call, and both listeners hide it.
        createLoader(R.id.loader, true);
        // avatar is null when no picture was chosen; the params map and file go to MPApiClient
        // with the two listeners below.
        MPApiClient.getInstance().updateUser(me.getId(), TAG, aParamsPost, avatar, updateUserSuccessListener(), updateUserErrorListener());
    }

    private Response.Listener<JsonObject> updateUserSuccessListener()
    {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                // The response must carry a boolean "success"; on true its "result" object
                // replaces the singleton's data, so other screens see the new profile.
                if (response.get("success").getAsBoolean())
                {
                    MPUser me = MPUser.getInstance();
                    me.setMe(response.get("result").getAsJsonObject());
                    // RESULT_OK tells the calling activity the profile changed.
                    setResult(Activity.RESULT_OK);
                    // Finishes any activity started from here with request code UPDATE_PROFILE,
                    // then this one.
                    finishActivity(UPDATE_PROFILE);
                    finish();
                }
                else
                {
                    StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    // The server's error text is appended when the response has one.
                    if (response.has("error"))
                        str.append(" " + response.get("error").getAsString());
                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private Response.ErrorListener updateUserErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Hiding the loader and showing the toast sit inside a catch of
                // IllegalStateException, which is only logged.
                try
                {
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                }
                catch (IllegalStateException e)
                {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }
    private Bitmap fromGallery(  Uri selectedImageUri)
    {
        Bitmap bitmap;
        try {
        // Loads the full image through the content resolver, then reads the EXIF orientation from
        // the URI's path, as for the file URI the camera wrote.
        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

        ExifInterface ei = new ExifInterface(selectedImageUri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int angle = 0;
            // Only the three plain rotations map to an angle; normal, mirrored or missing
            // orientation gives 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    angle = 0;
                    break;
            }

        Matrix mat = new Matrix();
        mat.postRotate(angle);
        // Applies the rotation with filtering; e.g. a 4000x3000 image tagged ROTATE_90 comes out
        // 3000x4000.
        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
            return bitmap;
        } catch (IOException e) {
            // An IOException or an OutOfMemoryError gives null, and onActivityResult then returns
            // without changing the chosen picture.
            return null;
        } catch (OutOfMemoryError e) {
        }
        return  null;
    }
    /**
     * sexe is the gender code sent as profile[gender]: "mr", "mss" or "ms" once a button is
     * checked, or the account's stored value until then.
     */
    private RadioButton rb_mr, rb_mss, rb_ms;
    private String sexe;


}
