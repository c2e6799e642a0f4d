/*
 * Entry screen that decides whether to go straight to HomeTabActivity, stop for a required update,
 * register with Google Cloud Messaging, or let the user log in by email and password. On create it
 * reads any link data from the launching intent and restores the saved profile into the Settings
 * singleton. If a token and user are then present it goes straight to performAutoLogin; otherwise
 * it runs checkForUpdate. Paths that don't stop at the update screen or a Play Services dialog run
 * checkPlayServices, then performCheckGcmRegistration, and end in performAutoLogin. A manual login
 * stores the returned token and user in Settings and then calls performAutoLogin as well. The
 * shared progressDialog is shown and hidden around each network task.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.AuthModel;
import com.sylazo.mobile.android.qgroups.models.UpdateModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.LinkClickableSpan;
import com.sylazo.mobile.android.qgroups.utils.OnLinkSpanClickedListener;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.sylazo.mobile.android.qgroups.utils.Validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StartActivity extends Activity implements OnLinkSpanClickedListener {

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices, so a result from
	 * that dialog can be told apart from other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Intent Filter message.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Properties.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Preference key for the versionCode saved next to the registration id; getRegistrationId
	 * discards the cached id when this differs from the running versionCode.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Extra key to pass the code received from the intent data.
	 */
	public static final String CODE_KEY = "code_key";

	/**
	 * Extra key under which register() passes the current GCM registration id to RegisterActivity;
	 * that id may still be null or empty.
	 */
	public static final String REGISTRATION_ID_KEY = "registration_id_key";

	/**
	 * Application Id (Gcm Sender Id).
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Gcm Google cloud messaging manager.
	 */
	private GoogleCloudMessaging gcm;

	/**
	 * Registration Id.
	 */
	private String regid;

	/**
	 * Set by login() only after validation passes, and read by logIn() to build the request.
	 */
	private String mEmail;
	private String mPassword;
	/**
	 * Text after "code=" in a launching link; performAutoLogin forwards it once to HomeTabActivity
	 * under CODE_KEY and then clears it.
	 */
	private String mCode;

	private ProgressDialog progressDialog;

	private static String TAG = "StartActivity";

	/**
	 * Set when checkPlayServices shows a recoverable-error dialog; while true, checkForUpdate does
	 * not fall back to performAutoLogin, so the screen stays with the dialog on top.
	 */
	private boolean isGcmDialogShown = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		parseIntentData(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		TextView termsTV = (TextView) findViewById(R.id.termsTV);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
		termsTV.setText(this.createClickableSpans(getString(R.string.terms_of_use_and_privacy_policy)));
		termsTV.setMovementMethod(LinkMovementMethod.getInstance());

		// Parsing runs before the profile is loaded, so a recovery link clears the stored profile
		// first and then no saved session leads on to auto login.
		parseIntentData(getIntent());

		Utils.loadCurrentUserProfileSettings(this);
		// A restored token and user skip both the update check and GCM registration.
		if (Settings.getInstance().getAccessToken() != null &&
				Settings.getInstance().getUser() != null) {
			Log.e(TAG, "onCreate settings token !=null");
			this.performAutoLogin();
		}else{
			checkForUpdate();
		}
	}

	/**
	 * Asks the server whether this versionName needs an update, sending its first two
	 * dot-separated parts; for example, "2.3.1" sends 2 and 3. A required update opens
	 * UpdateActivity and finishes this one. Any other result, including a failed request after its
	 * toast, moves on to the Play Services check and GCM registration.
	 */
	private void checkForUpdate() {
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

			boolean googlePlayServicesEnabled = this.checkPlayServices();
			if (googlePlayServicesEnabled)
				this.performCheckGcmRegistration(googlePlayServicesEnabled);
			else{
				// Skip auto login while the Play Services error dialog is showing
				if (!isGcmDialogShown){
					Log.e(TAG, "checkForUpdate Exception");
					this.performAutoLogin();
				}
			}
			return;
		}

		Log.i("", "version: " + version);
		// split takes a regular expression, so the dot is escaped to split on a literal period.
		String[] versions = version.split("\\.");

		String url = String.format(Consts.BASE_URL + Consts.CHECK_FOR_UPDATE, versions[0], versions[1]);
		HttpRequestAsyncTask<UpdateModel> task = new HttpRequestAsyncTask<UpdateModel>(url, HttpRequestAsyncTask.RequestType.GET, UpdateModel.class, false) {

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<UpdateModel> result) {

				if (progressDialog != null)
					progressDialog.cancel();

				if (result.isSuccessful()) {
					if (result.getResponse().isRequireUpdate()) {
						Intent intent = new Intent(StartActivity.this, UpdateActivity.class);
						// The model travels as an Intent extra, so it must be Serializable or
						// Parcelable.
						intent.putExtra("update_object", result.getResponse());
						StartActivity.this.startActivity(intent);
						// Finishing here means Back from UpdateActivity does not return to this
						// screen to carry on.
						StartActivity.this.finish();
						return;
					}
				} else {
					Toast.makeText(StartActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}

				boolean googlePlayServicesEnabled = StartActivity.this.checkPlayServices();
				if (googlePlayServicesEnabled) {
					StartActivity.this.performCheckGcmRegistration(googlePlayServicesEnabled);
				} else {
					// Skip auto login while the Play Services error dialog is showing
					if (!isGcmDialogShown){
						Log.e(TAG, "checkForUpdate onPostExecute. googlePlayServicesEnabled FALSE");
						StartActivity.this.performAutoLogin();
					}
				}
			}
		};

		task.execute();
	}

	/**
	 * A recoverCode= link clears the saved profile and opens RecoverActivity with everything after
	 * the marker; otherwise a code= link stores its tail in mCode. The recoverCode test must come
	 * first because that text also contains "code=". Everything to the end of the string is taken,
	 * so "...?recoverCode=abc&x=1" yields "abc&x=1".
	 */
	private void parseIntentData(Intent startIntent) {
		if (startIntent != null) {
			String uriString = startIntent.getDataString();
			if (uriString != null) {

				if (uriString.contains("recoverCode=")) {

					Utils.clearCurrentUserProfileSettings(StartActivity.this);

					int index = uriString.indexOf("recoverCode=");
					String recoverCode = uriString.substring((index + "recoverCode=".length()));

					Intent intent = new Intent(this, RecoverActivity.class);
					intent.putExtra("recover_code_key", recoverCode);
					startActivityForResult(intent, 0);
				} else if (uriString.contains("code=")) {

					int index = uriString.indexOf("code=");
					mCode = uriString.substring((index + "code=".length()));
				}
			}
		}
	}


	/**
	 * Proceeds only when Settings holds both a token and a user; otherwise it returns silently and
	 * the login form stays. It opens HomeTabActivity, forwards any push notification text from
	 * this activity's own intent and any pending link code, then finishes so Back won't return
	 * here.
	 */
	private void performAutoLogin() {
		Log.d(TAG, "performAutoLogin");

		if (Settings.getInstance().getAccessToken() != null &&
				Settings.getInstance().getUser() != null) {

			Log.d(TAG, "performAutoLogin token present");
			Log.d(TAG, "performAutoLogin user: " + Settings.getInstance().getUser());

			Intent intent = new Intent(this, HomeTabActivity.class);

			if (this.getIntent().hasExtra("push_notification_message_text")) {
				String message = getIntent().getStringExtra("push_notification_message_text");
				intent.putExtra("push_notification_message_text", message);
			}

			if (mCode != null) {
				// The code is handed over once and then cleared, so a later call does not send it
				// again.
				intent.putExtra(CODE_KEY, new String(mCode));
				mCode = null;
			}

			this.startActivity(intent);
			this.finish();
		}
	}

	/**
	 * A cached id that matches the current versionCode leads straight to auto login. An empty one
	 * starts registerInBackground, which itself calls performAutoLogin when it is done.
	 */
	private void performCheckGcmRegistration(boolean googlePlayServicesEnabled) {
		Log.d(TAG, "performCheckGcmRegistration");


		if (googlePlayServicesEnabled) {

			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(this);

			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				Log.d(TAG, "performCheckGcmRegistration: regId ready. perform login");
				this.performAutoLogin();
			}
		} else {
			Log.d(TAG, "performCheckGcmRegistration: Google service not enabled");
			this.performAutoLogin();
		}
	}

	/**
	 * Registers with GCM off the UI thread and caches the id together with the current
	 * versionCode. On an IOException only an error message is produced, and regid keeps the empty
	 * string it got from getRegistrationId. onPostExecute hides the dialog and tries auto login
	 * whatever the outcome.
	 */
	private void registerInBackground() {
		Log.d(TAG, "registerInBackground");
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// performCheckGcmRegistration normally sets gcm first; this falls back to the
					// application context if it has not.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Save regId at shared preferences.
					storeRegistrationId(StartActivity.this, regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// regid is non-null here because registration only starts after getRegistrationId
				// has returned a string.
				Log.e(TAG, msg + " " + regid.length());
				progressDialog.dismiss();

				Log.e(TAG, "registerInBackground");
				performAutoLogin();


			}

		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context Application's context.
	 * @param regId   Registration Id.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable because this runs on the background
		// thread of registerInBackground.
		editor.commit();
	}

	/**
	 * Returns the integer versionCode, not the versionName used by checkForUpdate; if the app's
	 * own package can't be found, the error becomes an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * One private preferences file named after this class holds the registration id and the app
	 * version it was saved under.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(StartActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when no id is cached, or when it was saved under another versionCode, which
	 * forces a new registration; for example, an id saved at 5 while running 6 is dropped. The
	 * MIN_VALUE default makes a missing version count as changed.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * True only when Play Services report SUCCESS. A recoverable error shows the library's dialog
	 * and sets isGcmDialogShown, while any other error only logs; both return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				isGcmDialogShown = true;
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {
				Log.i("GOOGLEPLAYSERVICES", "This device is not supported.");

			}
			return false;
		}
		return true;
	}

	/**
	 * Register Button Event.
	 *
	 * @param v View.
	 */
	public void register(View v) {
		// regid may be null or empty when registration has not run or has failed.
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra(REGISTRATION_ID_KEY, regid);
		this.startActivity(intent);
	}

	/**
	 * The dialog is built with null button listeners, and the Reset handler is attached in onShow
	 * because getButton returns a button only after show. A handler set this way leaves the dialog
	 * open on invalid input, whereas a builder listener would dismiss it.
	 */
	public void forgotPassword(View v) {
		LayoutInflater inflater = this.getLayoutInflater();

		final AlertDialog forgotPasswordDialog = new AlertDialog.Builder(this).setCancelable(true).setMessage("Please insert your email")
				.setTitle(R.string.forgot_password_title).setView(inflater.inflate(R.layout.dialog_forgot_password, null))
				.setNegativeButton(R.string.cancel_button, null).setPositiveButton(R.string.reset_button, null).create();

		forgotPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				Button button = forgotPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String email = ((EditText) forgotPasswordDialog.findViewById(R.id.forgotEmailET)).getText().toString();

						if (email == null || email.trim().equals(""))
							Toast.makeText(getBaseContext(), "Email  is required.", Toast.LENGTH_SHORT).show();
						else if (!Validation.isEmailValid(email))
							Toast.makeText(getBaseContext(), "Email  is invalid.", Toast.LENGTH_SHORT).show();
						else {

							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("email", email));

							HttpRequestAsyncTask<AuthModel> task = new HttpRequestAsyncTask<AuthModel>(
									Consts.BASE_URL + Consts.FORGOT_PASSWORD_SUFFIX, HttpRequestAsyncTask.RequestType.GET, AuthModel.class, true) {

								@Override
								protected void onPreExecute() {
									progressDialog.show();
								}

								@Override
								protected void onPostExecute(ApiResponse<AuthModel> result) {

									if (progressDialog != null)
										progressDialog.cancel();

									if (result.isSuccessful()) {
										Toast.makeText(StartActivity.this.getBaseContext(), "Reset email successfully sent!", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(StartActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
									}
								}
							};

							task.execute(params);

							// The dialog closes as soon as the request starts; its result arrives
							// later as a toast.
							forgotPasswordDialog.dismiss();
						}
					}
				});
			}
		});

		forgotPasswordDialog.show();
	}

	/**
	 * Collects one message per missing field, each followed by a newline, then adds an
	 * invalid-email message, and shows them all in a single toast. trim removes the trailing
	 * newline when only required-field messages are present.
	 */
	public void login(View v) {

		String email = ((EditText) findViewById(R.id.emailET)).getText().toString();
		String password = ((EditText) findViewById(R.id.passET)).getText().toString();

		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Email", email);
		toBeValidated.put("Password", password);

		List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
		StringBuilder errorMessage = new StringBuilder();

		for (String field : invalidFields)
			errorMessage.append(field).append(" is required.").append("\n");

		if (!Validation.isEmailValid(email))
			errorMessage.append("Email").append(" is invalid.");

		if (errorMessage.length() > 0)
			Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
		else {
			mEmail = email;
			mPassword = password;
			logIn();
		}
	}

    /*
     * Interface methods
     */

	@Override
	public void OnLinkClicked(String text) {
		// Turns the link text into a page key by lowercasing it and replacing spaces with
		// underscores; for example, "Terms of Use" becomes "terms_of_use".
		Intent webPageIntent = new Intent(this, WebPageActivity.class);
		webPageIntent.putExtra("page_key", text.toLowerCase().replaceAll(" ", "_"));
		this.startActivity(webPageIntent);
	}

    /*
	 * Private methods
	 */

	private Spannable createClickableSpans(String content) {
		Spannable s = (Spannable) Html.fromHtml(content);
		StyleSpan[] spans = s.getSpans(0, s.length(), StyleSpan.class);
		for (StyleSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);

			LinkClickableSpan clickableSpan = new LinkClickableSpan(s.toString().substring(start, end));
			clickableSpan.setListener(this);

			s.setSpan(clickableSpan, start, end, 0);
		}
		return s;
	}

	/**
	 * Posts email, password and platform, plus the telephony device id and GCM id when they are
	 * present. On success the token and user go into Settings and the saved profile, and
	 * performAutoLogin, which now finds both, opens the home screen. On failure the server error
	 * is shown as a toast.
	 */
	public void logIn() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", mEmail));
		params.add(new BasicNameValuePair("password", mPassword));
		params.add(new BasicNameValuePair("platform", "android"));

		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A null value cannot go in a POST part, so a missing id is left out
		if (tm.getDeviceId() != null)
			params.add(new BasicNameValuePair("deviceToken", tm.getDeviceId()));
		if (regid != null)
			params.add(new BasicNameValuePair("registrationId", regid));

		Log.i(getLocalClassName(), "testloogin: registrationId: "+regid + " deviceToken(deviceId)" +  tm.getDeviceId()+ " platform: android" );

		HttpRequestAsyncTask<AuthModel> task = new HttpRequestAsyncTask<AuthModel>(Consts.BASE_URL + Consts.LOGIN_SUFFIX,
				HttpRequestAsyncTask.RequestType.POST, AuthModel.class) {

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<AuthModel> result) {

				if (progressDialog != null)
					progressDialog.cancel();

				if (result.isSuccessful()) {
					Settings.getInstance().setAccessToken(result.getResponse().getAccessToken());
					Settings.getInstance().setUser(result.getResponse().getUser());

					Utils.saveCurrentUserProfileSettings(Settings.getInstance().getUser(), Settings.getInstance().getAccessToken(),
							StartActivity.this);

					Log.d("", "access token received");
					Log.d("", result.getResponse().getUser().toString());

					Log.e(TAG, "login success");
					performAutoLogin();
				} else {
					Toast.makeText(StartActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(params);
	}
}
