/*
 * Changes the user's password. doneClicked reads the old password, the new one and its repetition.
 * It builds one error line per empty field, plus one if the two new entries differ, and shows them
 * together in a toast. Only when there are no errors does it POST the old and new passwords, with
 * a non-cancelable progress dialog until the reply arrives; success toasts and closes the screen,
 * and failure toasts the HTTP error.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.ChangePasswordModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordActivity extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
	}

	public void doneClicked(View v) {
		String oldPassword = ((EditText) findViewById(R.id.oldPassword)).getText().toString();
		String password = ((EditText) findViewById(R.id.passwordET)).getText().toString();
		String repeatPassword = ((EditText) findViewById(R.id.repeatPasswordET)).getText().toString();

		// The keys are the labels shown in the error toast, e.g. an empty first box gives "Old
		// password is required."
		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Old password", oldPassword);
		toBeValidated.put("Password", password);
		toBeValidated.put("Repeat password", repeatPassword);
		List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
		StringBuilder errorMessage = new StringBuilder();
		for (String field : invalidFields) {
			errorMessage.append(field).append(" is required.").append("\n");
		}
		// This check runs regardless of the empty-field results, and its line is appended after
		// theirs.
		if (!Validation.arePasswordEquals(password, repeatPassword)) {
			errorMessage.append("Password and repeat password doens't match");
		}
		if (errorMessage.length() > 0) {
			// Trimming removes the trailing newline left by the last required-field line.
			Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// The repeated password is only compared locally and is not sent.
			params.add(new BasicNameValuePair("oldPassword", oldPassword));
			params.add(new BasicNameValuePair("password", password));

			HttpRequestAsyncTask<ChangePasswordModel> task = new HttpRequestAsyncTask<ChangePasswordModel>(
					Consts.BASE_URL + Consts.CHANGE_PASSWORD_SUFFIX,
					HttpRequestAsyncTask.RequestType.POST, ChangePasswordModel.class, true) {

				@Override
				protected void onPreExecute() {
					progressDialog.show();
				}

				@Override
				protected void onPostExecute(ApiResponse<ChangePasswordModel> result) {
					// The dialog is closed before branching, so both outcomes leave it hidden.
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					if (result.isSuccessful()) {
						Toast.makeText(ChangePasswordActivity.this, "Password changed",
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(ChangePasswordActivity.this, result.getHttpError(),
								Toast.LENGTH_SHORT).show();
					}
				}

			};

			task.execute(params);
		}

	}

}
