/*
 * Builds a membership form from the group's field definitions and submits it. onCreate reads the
 * group and the has-code and approved flags from the intent, then adds one view per field to a
 * container, tagging each with its field name, value and required flag. Without a code, submitting
 * validates required fields and joins the group; with a code, it only sends the field values. Each
 * value goes out as its own request, and a shared counter waits for all of them before the group
 * is cached (if approved) and Home is opened. Checkbox fields are edited in CheckboxActivity and
 * date fields through a date picker.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupFieldModel;
import com.sylazo.mobile.android.qgroups.models.JoinModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.sylazo.mobile.android.qgroups.utils.Validation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApplyForMembershipActivity extends CustomActionBarActivityBase {

	private Group group;
	/**
	 * Counts finished field-value requests. sendDataFields resets it, and fieldUpdatedCallback
	 * compares it against totalFieldTaskCount.
	 */
	private int currentFieldTaskFinished;
	private int totalFieldTaskCount;
	private ProgressDialog progressDialog;
	private LinearLayout mGroupFieldsContainer;
	public static final String HAS_CODE_KEY = "has_code_key";
	public static final String IS_APPROVED_KEY = "is_approved_key";
	/**
	 * Read from the intent. When true, applyForMembership skips both validation and the join
	 * request.
	 */
	private boolean mHasCode = false;
	/**
	 * Starts from the intent and is replaced by the join response's approval flag. It decides
	 * whether the group is cached locally and is passed on to Home.
	 */
	private boolean mIsApproved = false;
	public static final int REQUEST_SELECT_OPTIONS=0;
	/**
	 * The checkbox container and field whose options screen was opened last. onActivityResult
	 * rebuilds only this container, so only the most recent one is tracked.
	 */
	protected LinearLayout mLastLinearLayout;
	protected GroupField mLastGroupField;
    /**
     * Today's date, captured once when the activity object is constructed. It is the date picker's
     * starting point when a date field is still empty.
     */
    private final int year,month,day;

	public ApplyForMembershipActivity(){
		 final Calendar c = Calendar.getInstance();
		 year  = c.get(Calendar.YEAR);
         month = c.get(Calendar.MONTH);
         day   = c.get(Calendar.DAY_OF_MONTH);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_membership);
		// The group extra is required, since the title and every field below are built from it.
		group = (Group) getIntent().getSerializableExtra("group_key");
		mHasCode = getIntent().getBooleanExtra(HAS_CODE_KEY, false);
		mIsApproved = getIntent().getBooleanExtra(IS_APPROVED_KEY, false);
		mGroupFieldsContainer = (LinearLayout) findViewById(R.id.groupFieldsContainer);
		setTitle("Join " + group.getName());
		String groupName = group.getName();
		SpannableStringBuilder sb = new SpannableStringBuilder(
				groupName
						+ " requires the following info from all members");
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.orange_button_colo));
		// The span end is exclusive and set one past the name, so the name and the space after it
		// are colored. For a 5-letter name the end is 6, covering indices 0 to 5.
		sb.setSpan(fcs, 0, groupName.length()+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		((TextView) findViewById(R.id.joinTitle)).setText(sb);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
		initGroupFields();
	}

	protected void initGroupFields() {
		// A group with no field list gets an empty container, which applyForMembership and
		// sendDataFields then handle as zero fields.
		if (group.getGroupFields() != null) {
			for (GroupField groupField : group.getGroupFields()) {
				String value = groupField.getValue();
				if(value == null) value = "";
				// A checkbox field becomes a vertical container of rows. It starts with an empty
				// selection, so it shows one row with the label as hint.
				if (groupField.getType().equals(
						Consts.GROUP_FIELD_TYPE.Checkbox.toString())) {
					LinearLayout checkboxLayout = new LinearLayout(this);
					checkboxLayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.topMargin = getResources()
							.getDimensionPixelOffset(R.dimen.home_gridview_padding);
					populateCheckBoxContainer(checkboxLayout, groupField, "");
					mGroupFieldsContainer.addView(checkboxLayout, layoutParams);
				} else {

					// Text fields are swapped for an EditText. Date and any other type stay a
					// plain TextView that cannot be typed into, and only dates get a click
					// listener.
					TextView fieldView = new TextView(this);
					if (groupField.getType().equals(
							Consts.GROUP_FIELD_TYPE.Text.toString())) {
						fieldView = new EditText(this);
					}else if (groupField.getType().equals(
							Consts.GROUP_FIELD_TYPE.Date.toString())) {
						prepareDatefield(fieldView);
					} 
					fieldView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
					fieldView.setHint(groupField.getLabel());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = getResources()
							.getDimensionPixelOffset(R.dimen.home_gridview_padding);
					fieldView.setPadding(
							getResources().getDimensionPixelOffset(
									R.dimen.standard_input_field_padding), 0,
							getResources().getDimensionPixelOffset(
									R.dimen.standard_input_field_padding), 0);
					fieldView.setGravity(Gravity.CENTER_VERTICAL);
					fieldView.setSingleLine();
					fieldView.setLayoutParams(params);
					// Submission reads these three tags back. For these views, though, the
					// submitted value comes from the text rather than the value tag.
					fieldView.setTag(R.id.group_field_name, groupField.getName());
					fieldView.setTag(R.id.group_field_value, value);
					fieldView.setTag(R.id.is_required, groupField.getIsRequired());
					mGroupFieldsContainer.addView(fieldView);
				}
			}
		}
	}
	/**
	 * Rebuilds a checkbox container from a semicolon-joined selection string: the old rows are
	 * removed, the string becomes the value tag, and each selected option becomes a row. An empty
	 * string splits into one empty piece, so a single row shows the label as hint; "a;b;c" gives
	 * top, middle and bottom rows.
	 */
	@SuppressWarnings("deprecation")
	private void populateCheckBoxContainer(final LinearLayout layout , final GroupField field, final String value) {
		layout.removeAllViews();
		String[] values = value.split(";");
		if (values != null) {
			layout.setTag(R.id.group_field_name, field.getName());
			layout.setTag(R.id.group_field_value, value);
			layout.setTag(R.id.is_required, field.getIsRequired());
			// Several selections are shown as a stacked list: the first row gets the top
			// background, the last the bottom one, and any between get the middle one.
			if(values.length !=1){
				for(int i = 0; i < values.length;i++){
					LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					TextView fieldView = new TextView(this);
					fieldView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					fieldView.setText(values[i]);
					fieldView.setFocusable(false);
					fieldView.setPadding(getResources().getDimensionPixelOffset(
							R.dimen.standard_input_field_padding), 0, getResources()
							.getDimensionPixelOffset(
									R.dimen.standard_input_field_padding), 0);
					fieldView.setGravity(Gravity.CENTER_VERTICAL);
					fieldView.setSingleLine();

					if (i == 0) {
						fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
						viewParams.topMargin = 0;
					} else if (i == values.length - 1) {
						fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_bottom);
						// A margin of -2 pulls each later row up two pixels, so its border
						// overlaps the row above.
						viewParams.topMargin = -2;
					} else {
						fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_middle);
						viewParams.topMargin = -2;
					}
					// Every row opens the same options screen, carrying the full current selection
					// string.
					prepareCheckbox(fieldView,field.getOptions(),layout,value,field);
					fieldView.setTag(layout);
					layout.addView(fieldView, viewParams);
				}
				layout.setTag(value);
			}else{
				LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				viewParams.topMargin = 0;
				TextView fieldView = new TextView(ApplyForMembershipActivity.this);
				fieldView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
				fieldView.setPadding(getResources().getDimensionPixelOffset(
						R.dimen.standard_input_field_padding), 0, getResources()
						.getDimensionPixelOffset(
								R.dimen.standard_input_field_padding), 0);
				fieldView.setGravity(Gravity.CENTER_VERTICAL);
				fieldView.setSingleLine();
				fieldView.setHint(field.getLabel());
				fieldView.setText(values[0]);
				fieldView.setFocusable(false);
				layout.addView(fieldView, viewParams);
				prepareCheckbox(fieldView,field.getOptions(),layout,value,field);
				layout.setTag(value);
			}
		}
	}
	
	
	/**
	 * A click launches CheckboxActivity with all options and the current selection string. It
	 * remembers which container and field to rebuild when the result returns.
	 */
	protected void prepareCheckbox(TextView fieldView, final String[] options, final LinearLayout layout, final String value, final GroupField field) {
		fieldView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApplyForMembershipActivity.this,CheckboxActivity.class);
				intent.putExtra(Consts.OPTIONS_KEY, options);
				intent.putExtra(Consts.CHECKED_OPTIONS_KEY, value);
				mLastLinearLayout = layout;
				mLastGroupField = field;
				startActivityForResult(intent, REQUEST_SELECT_OPTIONS);
			}
		});		
	}
	
	/**
	 * A click opens a date picker starting at the date already in the field, or at the captured
	 * date if the field is empty. The text stores day, month and year joined by
	 * Consts.DATE_DELIMITER with a 1-based month, while the picker uses 0-based months. So text
	 * month 3 becomes picker month 2, and picker month 2 is written back as 3.
	 */
	@SuppressWarnings("deprecation")
	protected void prepareDatefield(final TextView fieldView) {
		
		fieldView.setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View v) {
                // Process to get Current Date
                     int currentYear = year;
                    int currentMonth = month;
                    int currentDay = day;

                    if (fieldView.getText().length() > 0) {
                        String[] dateChunks = fieldView.getText()
                                .toString().split(Consts.DATE_DELIMITER);
                        // Parsing assumes the text was written by the listener below, in day,
                        // month, year order.
                        currentDay = Integer.valueOf(dateChunks[0]);
                        currentMonth = Integer.valueOf(dateChunks[1]) - 1;
                        currentYear = Integer.valueOf(dateChunks[2]);

                    }

                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                		ApplyForMembershipActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            // Inside this listener, year is the picked year, which shadows the
                            // field holding the captured year.
                            @Override
                            public void onDateSet(DatePicker view,
                                    int year, int monthOfYear,
                                    int dayOfMonth) {
                                
                                fieldView.setText(new StringBuilder().append(Utils.padDate(dayOfMonth)).append(Consts.DATE_DELIMITER)
                                        .append(Utils.padDate(monthOfYear + 1)).append(Consts.DATE_DELIMITER).append(year));
                            }
                        }, currentYear, currentMonth, currentDay);
                datePickerDialog.show();
            }
        });
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The container is rebuilt only for an OK result from the options screen with a container
		// remembered; a missing selection is treated as none.
		if(requestCode == REQUEST_SELECT_OPTIONS && resultCode == Activity.RESULT_OK && mLastLinearLayout != null){
			String dataString = data.getStringExtra(Consts.CHECKED_OPTIONS_KEY);
			if(dataString == null) dataString ="";
			populateCheckBoxContainer(mLastLinearLayout, mLastGroupField, dataString);
		}
		
	}

	public void applyForMembership(final View v) {
		// Without a code, required fields are checked and the group is joined first; with a code,
		// the field values are sent as they are.
		if (!mHasCode) {
			Map<String, String> toBeValidated = new HashMap<String, String>();
			for (int i = 0; i < mGroupFieldsContainer.getChildCount(); i++) {
				View fieldView = mGroupFieldsContainer.getChildAt(i);
				// Every child carries this tag, since both kinds of field view set it at creation.
				// Checkbox containers supply their selection string and other views their text.
				if((Boolean)fieldView.getTag(R.id.is_required)){
					String fieldValue;
					if (fieldView instanceof LinearLayout) {
						fieldValue = (String) fieldView.getTag(R.id.group_field_value);
					} else {
						fieldValue = ((TextView) fieldView).getText().toString();
					}
					// Values are keyed by field name and trimmed before validation. Each name the
					// validator returns becomes one line of the error toast, and the final trim
					// drops the last newline.
					toBeValidated.put(fieldView
						.getTag(R.id.group_field_name).toString(), fieldValue.trim());
				}
			}
			List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
			StringBuilder errorMessage = new StringBuilder();
			for (String field : invalidFields) {
				errorMessage.append(field).append(" is required.").append("\n");	
			}
			if(errorMessage.length() > 0){
				Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
			}else{
				joinGroup();
			}
		} else {
			// With no fields the dialog is not shown, because sendDataFields finishes immediately
			// in that case.
			if(mGroupFieldsContainer.getChildCount() > 0){
				progressDialog.show();
			}
			sendDataFields();
		}
	}

	private void joinGroup() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("groupID", String.valueOf(group
				.getId())));

		HttpRequestAsyncTask<JoinModel> task = new HttpRequestAsyncTask<JoinModel>(
				Consts.BASE_URL + Consts.JOIN_GROUP_SUFFIX,
				HttpRequestAsyncTask.RequestType.POST,
				JoinModel.class) {

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<JoinModel> result) {
				// On success, the dialog opened above stays up through the field requests until
				// fieldUpdatedCallback dismisses it; on failure it is closed here.
				if (result.isSuccessful()) {
					mIsApproved = result.getResponse().isApproved();
					sendDataFields();
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(ApplyForMembershipActivity.this, result.getHttpError(),
							Toast.LENGTH_SHORT).show();

				}
			}

		};

		task.execute(params);
	}

	private void sendDataFields() {
		// The counter and total are reset on each call, so a repeated submit starts a fresh count.
		currentFieldTaskFinished = 0;
		totalFieldTaskCount = mGroupFieldsContainer.getChildCount();
		if (mGroupFieldsContainer.getChildCount() == 0) {
			// no fields to send: the callback's increment brings the counter to the total of 0
			currentFieldTaskFinished = -1;
			fieldUpdatedCallback();
		} else {
			// Sends one POST per field with the field's name and value. The requests are started
			// without waiting for one another.
			for (int i = 0; i < mGroupFieldsContainer.getChildCount(); i++) {
				View fieldView = mGroupFieldsContainer.getChildAt(i);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("name", fieldView.getTag(
						R.id.group_field_name).toString()));                
                Log.d("group_field_name", "" + fieldView.getTag(
                        R.id.group_field_name).toString());
				
				String value;
				
				if(fieldView instanceof LinearLayout){
					value = (String) fieldView.getTag(R.id.group_field_value);
				}else{
					value = ((TextView) fieldView).getText().toString().trim();
				}
				
				Log.d("R.id.group_field_value", "name:"+fieldView.getTag(
						R.id.group_field_name).toString() + " value:"+value);
				params.add(new BasicNameValuePair("value",value));

				HttpRequestAsyncTask<GroupFieldModel> task = new HttpRequestAsyncTask<GroupFieldModel>(
						String.format(Consts.BASE_URL + Consts.SET_GROUP_FIELD_VALUE_SUFFIX,
										group.getId()),
						HttpRequestAsyncTask.RequestType.POST, GroupFieldModel.class, false) {

					// Completion is counted whether or not the request succeeded, so a failed
					// field value does not stop the screen from finishing.
					@Override
					protected void onPostExecute(
							ApiResponse<GroupFieldModel> result) {
						fieldUpdatedCallback();
					}

				};

				task.execute(params);
			}
		}
	}

	/**
	 * Runs once per finished field request, from onPostExecute on the main thread. When the count
	 * reaches the total (e.g. the third call for three fields), it closes the dialog, caches the
	 * group if approved and returns to Home.
	 */
	private void fieldUpdatedCallback() {
		currentFieldTaskFinished++;
		Log.d("TAG2", ""+ currentFieldTaskFinished);
		if (totalFieldTaskCount == currentFieldTaskFinished) {
			progressDialog.dismiss();
			if (mIsApproved) { // Home shows its tiles from the cache
				// Uses the same per-user database name as the approve/deny screens: the first name
				// followed by the id, plus .db.
				new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName()
						+ Settings.getInstance().getUser().getId() + ".db").addGroup(group);
			}
			Intent intent = new Intent(ApplyForMembershipActivity.this,HomeTabActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing Home in this task and closes the
			// screens above it. The intent is delivered to that instance instead of creating a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(IS_APPROVED_KEY, mIsApproved);
			intent.putExtra(HomeTabActivity.NOTIFICATION, getString(R.string.applied_for_membership));
			startActivity(intent);
			finish();
		}
	}

}
