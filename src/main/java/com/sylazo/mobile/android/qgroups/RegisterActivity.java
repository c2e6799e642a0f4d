/*
 * Sign-up runs in two stages. First it trims and reads the profile fields and validates them
 * locally, collecting every problem into one message. It then POSTs the profile together with the
 * device's platform, device id and push registration id. On success it stores the returned token
 * and user in the Settings singleton, persists them through Utils, and replaces the whole task
 * with HomeTabActivity, so Back cannot return to the sign-up form.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.AuthModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.sylazo.mobile.android.qgroups.utils.Validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-up form. On success the new session is saved as a login would save it and the home screen
 * opens in a fresh task.
 */
public class RegisterActivity extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
	}

	/**
	 * Trims the text, so a name of "  " counts as empty. The password fields do not use this
	 * helper, so spaces in them are kept.
	 */
	private String getFieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	public void registerClicked(View v) {
		String firstName = getFieldText(R.id.firstNameET);
		String lastName = getFieldText(R.id.lastNameET);
		String email = getFieldText(R.id.emailET);
		// Phone is not in the validation map, so it is optional and is sent even when empty.
		String phone = getFieldText(R.id.phoneET);
		String password = ((EditText) findViewById(R.id.passwordET)).getText().toString();
		String repeatPassword = ((EditText) findViewById(R.id.repeatPasswordET)).getText().toString();

		// A LinkedHashMap keeps the order of insertion, so the checks follow the form's
		// top-to-bottom order.
		Map<String, String> toBeValidated = new LinkedHashMap<String, String>();
		toBeValidated.put("First name", firstName);
		toBeValidated.put("Last name", lastName);
		toBeValidated.put("Email", email);
		toBeValidated.put("Password", password);
		toBeValidated.put("Repeat password", repeatPassword);

		StringBuilder errorMessage = new StringBuilder();
		for (String field : Validation.validateNotEmpty(toBeValidated))
			errorMessage.append(field).append(" is required.").append("\n");
		// The format check runs only on a non-empty email, so an empty email gets only the "is
		// required" line and not a second "invalid" line.
		if (email.length() > 0 && !Validation.isEmailValid(email))
			errorMessage.append("Email is invalid.").append("\n");
		if (!Validation.arePasswordEquals(password, repeatPassword))
			errorMessage.append("Password and repeat password doens't match");

		// Any message stops the request. trim removes the trailing newline, for example from
		// "Email is invalid.\n".
		if (errorMessage.length() > 0) {
			Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("firstName", firstName));
		params.add(new BasicNameValuePair("lastName", lastName));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("password", password));
		// The device is sent as the login sends it, so push messages reach the new account. A POST
		// part cannot hold a null value, so a missing id is left out.
		params.add(new BasicNameValuePair("platform", "android"));
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceToken = tm.getDeviceId();
		// The registration id comes from the extra that StartActivity's key names. When the extra
		// is absent it is null and is left out below.
		String registrationId = getIntent().getStringExtra(StartActivity.REGISTRATION_ID_KEY);
		if (deviceToken != null)
			params.add(new BasicNameValuePair("deviceToken", deviceToken));
		if (registrationId != null)
			params.add(new BasicNameValuePair("registrationId", registrationId));

		HttpRequestAsyncTask<AuthModel> task = new HttpRequestAsyncTask<AuthModel>(Consts.BASE_URL + Consts.REGISTER_SUFFIX,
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
					// Both values must be set before the next call, because that call reads the
					// user and the token back from Settings.
					Settings.getInstance().setAccessToken(result.getResponse().getAccessToken());
					Settings.getInstance().setUser(result.getResponse().getUser());
					Utils.saveCurrentUserProfileSettings(Settings.getInstance().getUser(), Settings.getInstance().getAccessToken(),
							RegisterActivity.this);

					Intent intent = new Intent(RegisterActivity.this, HomeTabActivity.class);
					// FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK.
					// Together they remove the existing task's activities, so the home screen
					// becomes the task's root.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(RegisterActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(params);
	}
}
