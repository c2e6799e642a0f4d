/*
 * Takes the reset code from the "recover_code_key" extra and checks the two password fields
 * locally before any network call. If a check fails, the collected messages are shown in one
 * toast. Otherwise the code and new password are POSTed to the recover endpoint, and a success
 * finishes the activity. A single progress dialog is built in onCreate, shown in onPreExecute and
 * cancelled when the answer arrives.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.ChangePassword;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sets a new password with the code from a password-reset link, then goes back to the login
 * screen.
 */
public class RecoverActivity extends Activity {

	/**
	 * Not cancelable, so the user cannot dismiss it while the request runs.
	 */
	private ProgressDialog progressDialog;
	private String mRecoverCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover);
		mRecoverCode = getIntent().getStringExtra("recover_code_key");
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
	}

	public void doneClicked(View v) {
		// The password fields are read without trimming, so leading and trailing spaces count as
		// part of the password.
		String password = ((EditText) findViewById(R.id.passwordET)).getText().toString();
		String repeatPassword = ((EditText) findViewById(R.id.repeatPasswordET)).getText().toString();

		// A HashMap has no set iteration order, so the order of the "is required" lines is not
		// fixed.
		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Password", password);
		toBeValidated.put("Repeat password", repeatPassword);
		StringBuilder errorMessage = new StringBuilder();
		for (String field : Validation.validateNotEmpty(toBeValidated)) {
			errorMessage.append(field).append(" is required.").append("\n");
		}
		if (!Validation.arePasswordEquals(password, repeatPassword)) {
			errorMessage.append("Password and repeat password doens't match");
		}
		// Any collected message blocks the request. Trimming removes the newline left after the
		// last "is required." line.
		if (errorMessage.length() > 0) {
			Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("recoverCode", mRecoverCode));
		params.add(new BasicNameValuePair("password", password));

		HttpRequestAsyncTask<ChangePassword> task = new HttpRequestAsyncTask<ChangePassword>(
				Consts.BASE_URL + Consts.RECOVER_PASSWORD_SUFFIX, HttpRequestAsyncTask.RequestType.POST,
				ChangePassword.class, true) {

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<ChangePassword> result) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				if (result.isSuccessful()) {
					Toast.makeText(RecoverActivity.this, "Password changed, please log in", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(RecoverActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The two form values go to the task through execute as the POST parameters.
		task.execute(params);
	}
}
