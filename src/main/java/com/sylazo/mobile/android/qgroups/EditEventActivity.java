/*
 * Creates a new group event, or edits the one passed in the intent, and posts it to the server.
 * The returned event is stored in a local database for the user and can then be copied into a
 * device calendar. onCreate sets up the date fields, the repeat spinner and the all-day switch,
 * requests the group's members for invitations, and fills the form from an existing event.
 * doneClicked validates the form and builds form parameters, with dates as epoch seconds and an
 * optional JPEG photo, then calls the edit or add endpoint. When doneSyncClicked has set mSync
 * first, a successful post goes on through calendar loading, calendarsCallback and performSync
 * before the activity finishes.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.CalendarObject;
import com.sylazo.mobile.android.qgroups.database.CalendarUtils;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.database.SyncEventAsyncTask;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.NewsItemModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask.ByteArrayPair;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask.RequestType;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.sylazo.mobile.android.qgroups.utils.Validation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditEventActivity extends GroupSearchableActivityBase {
	
	private EditText mTitleET;
	private EditText mInfoET;
	private Switch allDaySwitch;
	private Spinner mRepeatSpinner;
	private TextView mStartDateTV;
	private TextView mEndDateTV;
	private TextView mEndRepeatTV;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSyncDialog;
	private Group mGroup;
	private Event mEvent;
	private TextView mInvitedMembers;
	private ViewGroup mInviteContainer;
	/**
	 * Group members used for invitations, first filled by the member request and then replaced by
	 * the list the member chooser returns; inviteClicked copies it into the chooser intent.
	 */
	private User[] mMembers;
	public static final String MEMBERS_KEY = "members";
	public static final int REQUEST_CODE_SELECT_MEMBERS = 11; 
	private AlertDialog mPhotoDialog;
	/**
	 * Comma-separated user ids sent as joinMembers; for example, selected users 4 and 9 give
	 * "4,9". After the member request it holds every member's id.
	 */
	private String mSelectedMembers;
	private static final int REQUEST_CODE_SELECT_PHOTO = 2;
	private static final int REQUEST_CODE_TAKE_PHOTO = 3;
	/**
	 * For the camera this is the file URI chosen before capture, because the capture result does
	 * not carry it; for the picker it is taken from the result data.
	 */
	private Uri mImageUri;
	/**
	 * Downsampled bitmap that is compressed to JPEG at quality 75 on submit; null means no new
	 * photo is uploaded.
	 */
	private Bitmap mPhoto;
	/**
	 * Set when the edited event already had a photo. Together with mHasPhoto it decides whether
	 * the edit request asks the server to delete the photo.
	 */
	private boolean mHasInitialPhoto = false;
	private boolean mHasPhoto = false;
	/**
	 * Set by doneSyncClicked. It is cleared when validation fails or when a save request finishes,
	 * so a later plain Done does not sync.
	 */
	private boolean mSync = false;
	/**
	 * Target size of the upload bitmap, passed both to the sampled decode and to
	 * ImageUtils.processBitmap.
	 */
	private static final int PHOTO_WIDTH = 480;
	private static final int PHOTO_HEIGHT = 320;
	
	/**
	 * The database file name is the user's first name followed by the user id and ".db", so each
	 * signed-in user gets a separate file. The save tasks call this on their background thread;
	 * the edit task catches a NullPointerException from here, as when no user is set, and then
	 * skips the local write.
	 */
	private DatabaseHelper createDatabaseHelper() {
		String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: " + dbName);
		return new DatabaseHelper(getApplicationContext(), dbName);		
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_event);
		allDaySwitch = (Switch) findViewById(R.id.allDaySwitch);
		// prepareDatefield captures the switch state when it attaches a listener, so each date
		// field must get a fresh listener whenever the switch flips. After that, the existing
		// texts are rewritten in the new format.
		allDaySwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prepareDatefield(mStartDateTV);
				prepareDatefield(mEndDateTV);
				prepareDatefield(mEndRepeatTV);
				// For an existing event, the texts are rebuilt from the event's stored dates
				// rather than parsed from the fields.
				if (mEvent != null) {
					if (allDaySwitch.isChecked() && mEvent.getDate() != null)
						mStartDateTV.setText(Utils.formatAllDayDate(mEvent.getDate()));
					else
						mStartDateTV.setText(Utils.formatFullDate(mEvent.getDate()));
					// A repeating event shows its repeat end and a one-off event shows its end
					// date, the same split that populateFields uses.
					if (mEvent.getRecurring() != null && !mEvent.getRecurring().toLowerCase().equals("never")) {
						if (allDaySwitch.isChecked())
							mEndRepeatTV.setText(Utils.formatAllDayDate(mEvent.getRecurringEnd()));
						else
							mEndRepeatTV.setText(Utils.formatFullDate(mEvent.getRecurringEnd()));
					} else {
						if (allDaySwitch.isChecked())
							mEndDateTV.setText(Utils.formatAllDayDate(mEvent.getEndDate()));
						else
							mEndDateTV.setText(Utils.formatFullDate(mEvent.getEndDate()));
						
					}
				} else {
					// A new event's non-empty texts are still in the other mode's format.
					for (TextView tv : new TextView[] {mStartDateTV, mEndDateTV, mEndRepeatTV})
						if (tv.getText().length() > 0)
							tv.setText(isChecked ? Utils.formatAllDayDate(Utils.parseFullDate(tv.getText().toString())) : Utils.formatFullDate(Utils.parseAllDayDate(tv.getText().toString())));
				}
			}
		});
		// A single non-cancelable dialog serves both calendar loading and the sync itself; its
		// message is changed for each step.
		mSyncDialog = new ProgressDialog(this);
		mSyncDialog.setCancelable(false);
		mSyncDialog.setMessage("Syncing Event...");
		mInviteContainer = (ViewGroup) findViewById(R.id.inviteContainer);
		mInvitedMembers = (TextView) findViewById(R.id.invitedMembersTV);
		mRepeatSpinner = (Spinner) findViewById(R.id.eventRepeatSpinner);
		// The end-repeat row is shown only when the selected entry is not "never", compared
		// case-insensitively with the displayed text.
		mRepeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (((TextView)view).getText().toString().toLowerCase().equals("never"))
					findViewById(R.id.endRepeatContainer).setVisibility(View.GONE);
				else
					findViewById(R.id.endRepeatContainer).setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		mStartDateTV = (TextView) findViewById(R.id.startDateTV);
		mEndDateTV = (TextView) findViewById(R.id.endDateTV);
		mEndRepeatTV = (TextView) findViewById(R.id.endRepeatTV);
		mTitleET = (EditText) findViewById(R.id.eventTitleET);
		mInfoET = (EditText) findViewById(R.id.eventInfoET);
		// The group extra is required, because its settings and name are read straight away. The
		// title is the group's nickname when it is set and not blank, and the group name
		// otherwise.
		mGroup = (Group) getIntent().getSerializableExtra("group_key");
		String nickname = null;
		if (mGroup.getSettings() != null) {
			nickname = mGroup.getSettings().getNickname();
		}
		if (nickname == null || nickname.trim().equals("")) {
			nickname = mGroup.getName();
		}
		setTitle(nickname);
		// The loading dialog is created before initInviteSpinner, which shows it at once.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		// The member request runs as soon as the activity opens. It shows the loading dialog,
		// which closes when the member request ends.
		initInviteSpinner();
		prepareDatefield(mStartDateTV);
		prepareDatefield(mEndDateTV);
		prepareDatefield(mEndRepeatTV);
		// When there is no "news_item" extra, the screen creates a new event; otherwise it edits
		// this one.
		mEvent = (Event) getIntent().getSerializableExtra("news_item");
		// The repeat end defaults to now in full-date format; populateFields overwrites it for a
		// repeating event.
		mEndRepeatTV.setText(Utils.formatFullDate(new Date()));
		if (mEvent != null) {
			populateFields();
		}
	}
	
	/**
	 * Attaches a click listener that opens a date and time picker dialog for the field. allDay is
	 * read once, here, so the picker mode and text format stay fixed until this is called again.
	 * In all-day mode the time picker is hidden and the hour and minute are taken as zero.
	 */
	protected void prepareDatefield(TextView fieldView) {
		final boolean allDay = allDaySwitch.isChecked();
		fieldView.setOnClickListener(null);
		
		View.OnClickListener listener = new View.OnClickListener() {
			private TimePicker timePicker;
			private DatePicker datePicker;
			private AlertDialog dialog;
			
			// Builds the date from the pickers and shows it as the dialog title. Both picker
			// callbacks and the Set button use it, so the title and the written text always agree.
			private Date refreshTitle() {
				Calendar c = Calendar.getInstance();
				c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), allDay ? 0 : timePicker.getCurrentHour(), !allDay ? timePicker.getCurrentMinute() : 0);
				Date currentDate = c.getTime();
				dialog.setTitle(allDay ? Utils.formatAllDayDate(currentDate) : Utils.formatPickerTitleDate(currentDate));
				return currentDate;
			}
			
			@Override
			public void onClick(View v) {				
				View view = getLayoutInflater().inflate(R.layout.date_time_picker, null);
				
				datePicker = (DatePicker) view.findViewById(R.id.datePicker);
				timePicker = (TimePicker) view.findViewById(R.id.timePicker);
				timePicker.setIs24HourView(true);
				if (allDay) {
					timePicker.setVisibility(View.GONE);
				}
				final TextView text = (TextView) v;

				Date date = new Date();
				//first its initialized to current date and time. If the dialog has a date, that will be parsed here
				
				if (text.getText() != null && !text.getText().toString().trim().equals("")) {
					// The text is parsed with the format for the captured mode; the switch
					// listener reformats the texts on every toggle so that they match.
					if (allDay) {
						date = Utils.parseAllDayDate(text.getText().toString());
					} else {
						date = Utils.parseFullDate(text.getText().toString());
					}
				}
		
				// Set writes the picker's date back in the mode's format through refreshTitle;
				// Cancel leaves the text unchanged.
				dialog = new AlertDialog.Builder(EditEventActivity.this)
				.setView(view)
				.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (allDay) {
							text.setText(Utils.formatAllDayDate(refreshTitle()));
						} else {
							text.setText(Utils.formatFullDate(refreshTitle()));
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.setTitle(Utils.formatPickerTitleDate(date))
				.create();
				dialog.show();

				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// The change listeners are attached only after dialog has been assigned, because
				// refreshTitle sets the title on it. Calendar months are zero-based, as DatePicker
				// expects.
				datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						refreshTitle();
					}
				});
				// The time picker is filled even in all-day mode; refreshTitle then ignores its
				// values.
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
				timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
					
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						refreshTitle();
					}
				});
				
			}
		};
		fieldView.setOnClickListener(listener);
	}
	
	/**
	 * setChecked fires the switch listener when the value changes, and that listener already
	 * reformats from mEvent; the texts are then set again here. Only one of the repeat end and the
	 * end date is filled, depending on whether the event repeats.
	 */
	private void populateFields() {
		allDaySwitch.setChecked(mEvent.getAllDay() == 1);
		if (allDaySwitch.isChecked()) {
			mStartDateTV.setText(Utils.formatAllDayDate(mEvent.getDate()));
		} else {
			mStartDateTV.setText(Utils.formatFullDate(mEvent.getDate()));
		}
		if (!mEvent.getRecurring().toLowerCase().equals("never")) {
			if (allDaySwitch.isChecked()) {
				mEndRepeatTV.setText(Utils.formatAllDayDate(mEvent.getRecurringEnd()));
			} else {
				mEndRepeatTV.setText(Utils.formatFullDate(mEvent.getRecurringEnd()));
			}
		} else {
			if (allDaySwitch.isChecked()) {
				mEndDateTV.setText(Utils.formatAllDayDate(mEvent.getEndDate()));
			} else {
				mEndDateTV.setText(Utils.formatFullDate(mEvent.getEndDate()));
			}
		}
		mTitleET.setText(mEvent.getName());
		mInfoET.setText(mEvent.getDescription());
		mRepeatSpinner.setSelection(Utils.getRecurringKeyPosition(mEvent.getRecurring()));

		// A non-empty photo URL is loaded into the image button, and both flags are set. Deleting
		// that photo later therefore makes the edit request send deletePhoto.
		if (mEvent.getPhoto() != null && !mEvent.getPhoto().equals("")) {
			mHasInitialPhoto = true;
			mHasPhoto = true;
			ImageLoader.getInstance().displayImage(mEvent.getPhoto(), (ImageButton)findViewById(R.id.photoImageButton));
		}
	}
	
	/**
	 * Validates the form and builds one message holding every problem found. Any problem gives a
	 * toast and clears mSync; otherwise the edit path runs when mEvent is set and the add path
	 * runs when it is not.
	 */
	public void doneClicked(View v) {
		String startDate = mStartDateTV.getText().toString();
		String endDate = mEndDateTV.getText().toString();
		String name = mTitleET.getText().toString();
		String description = mInfoET.getText().toString();
		int allDay = allDaySwitch.isChecked() ? 1 : 0;
		String recurring = (String)mRepeatSpinner.getSelectedItem();
		String endRecurringDate = mEndRepeatTV.getText().toString();

		Map<String, String> toBeValidated = new HashMap<String, String>();
		toBeValidated.put("Event title", name);
		toBeValidated.put("Event start date", startDate);
		
		// Returns the labels of the empty fields. For example, a blank title adds "Event title is
		// required." on its own line.
		List<String> invalidFields = Validation.validateNotEmpty(toBeValidated);
		StringBuilder errorMessage = new StringBuilder();
		for (String field : invalidFields) {
			errorMessage.append(field).append(" is required.").append("\n");
		}
		// The end date must not be earlier than the start date, compared with the parser for the
		// current mode. Equal dates pass, since only compareTo > 0 is rejected.
		if (startDate != null && !startDate.equals("") && endDate != null && !endDate.equals("")) {
			if (allDay == 1) {
				if (Utils.parseAllDayDate(startDate).compareTo(Utils.parseAllDayDate(endDate)) > 0) {
					errorMessage.append("End date should be after start date");
				} 
			} else {
				if (Utils.parseFullDate(startDate).compareTo(Utils.parseFullDate(endDate)) > 0) {
					errorMessage.append("End date should be after start date");
				} 
			}
		}
		// A repeating event is checked against its repeat end. A one-off event instead must have
		// an end date.
		if (!(recurring.toLowerCase().equals("never"))) {
			if (startDate != null && !startDate.equals("") && endRecurringDate != null && !endRecurringDate.equals("")) {
				if (allDay == 1) {
					if (Utils.parseAllDayDate(startDate).compareTo(Utils.parseAllDayDate(endRecurringDate)) == 1) {
						errorMessage.append("End repeat date should be after start date");
					} 
				} else {
					if (Utils.parseFullDate(startDate).compareTo(Utils.parseFullDate(endRecurringDate)) == 1) {
						errorMessage.append("End repeat date should be after start date");
					} 
				}
			}
		} else {
			if (endDate == null || endDate.equals("")) {
				errorMessage.append("End date").append(" is required.").append("\n");
			}
		}
		if (errorMessage.length() > 0) {
			Toast.makeText(this, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
			mSync = false;
		} else {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// Stays null unless there is a photo to upload, in which case it holds the JPEG bytes
			// under the part name "photo".
			List<ByteArrayPair> byteParams = null;
			
			if (mEvent != null) {
				// If the event had a photo and now shows none, deletion is requested. Otherwise a
				// newly chosen bitmap is uploaded, and an unchanged photo sends neither.
				if (mHasInitialPhoto && !mHasPhoto) {
					params.add(new BasicNameValuePair("deletePhoto", "true"));
				} else {
					if (mPhoto != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						mPhoto.compress(CompressFormat.JPEG, 75, baos);
						byte[] photoBytes = baos.toByteArray();
						byteParams  = new ArrayList<ByteArrayPair>();
						byteParams.add(new ByteArrayPair(photoBytes,"photo"));
					}
				}
				params.add(new BasicNameValuePair("name", name));
				if (description != null && !description.equals("")) {
					params.add(new BasicNameValuePair("description", description));
				}
				if (mSelectedMembers != null && !mSelectedMembers.equals("")) {
					Log.d("selected mem", mSelectedMembers);
					params.add(new BasicNameValuePair("joinMembers", mSelectedMembers));
				}
				// Dates go to the server as Unix seconds; for example, 1,700,000,000,000 ms
				// becomes "1700000000". recurringEnd is added only for events that repeat.
				if (allDay == 1) {
					params.add(new BasicNameValuePair("date", String.valueOf(Utils.parseAllDayDate(startDate).getTime()/1000)));
					if (endDate != null && !endDate.trim().equals("")) {
						params.add(new BasicNameValuePair("endDate", String.valueOf(Utils.parseAllDayDate(endDate).getTime()/1000)));
					}
					if (!recurring.equals("never")) {
						params.add(new BasicNameValuePair("recurringEnd", String.valueOf(Utils.parseAllDayDate(endRecurringDate).getTime()/1000)));
					}
				} else {
					params.add(new BasicNameValuePair("date", String.valueOf(Utils.parseFullDate(startDate).getTime()/1000)));
					if (endDate != null && !endDate.trim().equals("")) {
						params.add(new BasicNameValuePair("endDate", String.valueOf(Utils.parseFullDate(endDate).getTime()/1000)));
					}
					if (!recurring.equals("never")) {
						params.add(new BasicNameValuePair("recurringEnd", String.valueOf(Utils.parseFullDate(endRecurringDate).getTime()/1000)));
					}
				}
				
				// recurring is sent in lower case and allDay as "1" or "0".
				params.add(new BasicNameValuePair("recurring", recurring.toLowerCase()));
				params.add(new BasicNameValuePair("allDay", "" + allDay));
				
				// The event id is formatted into the edit URL.
				HttpRequestAsyncTask<NewsItemModel> task = new HttpRequestAsyncTask<NewsItemModel>(String.format(Consts.BASE_URL + Consts.EDIT_EVENT_SUFFIX, mEvent.getId()), RequestType.POST, NewsItemModel.class,byteParams) {

					@Override
					protected void onPreExecute() {
						mProgressDialog.show();
					}

					@Override
					protected ApiResponse<NewsItemModel> doInBackground(
							List<NameValuePair>... params) {
						
						// The superclass performs the request. On success the returned event is
						// written to the local database on the background thread, before
						// onPostExecute runs.
						ApiResponse<NewsItemModel> result = super.doInBackground(params);
						
						if (result.isSuccessful()) {
							DatabaseHelper dbHelper;
							try {
								dbHelper = createDatabaseHelper();
							} catch (NullPointerException e) {
								e.printStackTrace();
								return result;
							}
							if (mEvent != null) {
								dbHelper.updateEvent(result.getResponse().getEvent(), mGroup.getId());
							} else {
								dbHelper.addEvent(result.getResponse().getEvent(), mGroup.getId());
							}
							
							
							
						}
						return result;
					}
					
					@Override
					protected void onPostExecute(ApiResponse<NewsItemModel> result) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						
						if (result.isSuccessful()) {
							if (mProgressDialog != null)
								mProgressDialog.dismiss();
							final Event newEvent = result.getResponse().getEvent();
							// RESULT_OK is set before syncing or finishing, so the caller sees
							// success even if the sync is cancelled. With mSync set, calendars are
							// read off the UI thread and the user then picks one; otherwise the
							// screen closes at once.
							setResult(RESULT_OK);
							if (mSync) {
								new AsyncTask<Void, Void, ArrayList<CalendarObject>>() {
									
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										mSyncDialog.setMessage("Loading Calendars...");
										mSyncDialog.show();
									}
									
									@Override
									protected void onPostExecute(ArrayList<CalendarObject> result) {
										super.onPostExecute(result);
										if (mSyncDialog != null) {
											mSyncDialog.setMessage("Syncing...");
											mSyncDialog.dismiss();
										}
										calendarsCallback(newEvent, result);
									}

									@Override
									protected ArrayList<CalendarObject> doInBackground(Void... params) {
										return CalendarUtils.getInstance(getContentResolver(), getBaseContext()).getCalendars();
									}
									
								}.execute();
							} else
								finish();
						} else {
							// On failure the server error is shown and the activity stays open, so
							// the user can retry.
							Toast.makeText(EditEventActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
						}
						mSync = false;
					}
					
				};
				task.execute(params);
			} else {
				// A new event sends its dates in the format the all-day switch selects, as the
				// edit path does. The group id and, when known, the last location are included.
				params.add(new BasicNameValuePair("groupID", String.valueOf(mGroup.getId())));
				params.add(new BasicNameValuePair("name", name));
				if (description != null && !description.equals("")) {
					params.add(new BasicNameValuePair("description", description));
				}
				if (mSelectedMembers != null && !mSelectedMembers.equals("")) {
					params.add(new BasicNameValuePair("joinMembers", mSelectedMembers));
				}
				params.add(new BasicNameValuePair("date", String.valueOf((allDay == 1 ? Utils.parseAllDayDate(startDate) : Utils.parseFullDate(startDate)).getTime()/1000)));
				params.add(new BasicNameValuePair("recurring", recurring.toLowerCase()));
				params.add(new BasicNameValuePair("allDay", "" + allDay));
				if (endDate != null && !endDate.trim().equals("")) {
					params.add(new BasicNameValuePair("endDate", String.valueOf((allDay == 1 ? Utils.parseAllDayDate(endDate) : Utils.parseFullDate(endDate)).getTime()/1000)));
				}
				if (!recurring.equals("never")) {
					params.add(new BasicNameValuePair("recurringEnd", String.valueOf((allDay == 1 ? Utils.parseAllDayDate(endRecurringDate) : Utils.parseFullDate(endRecurringDate)).getTime()/1000)));
				}
				// The latitude and longitude come from HomeTabActivity's last known location and
				// are sent only when one exists.
				if (HomeTabActivity.getLastKnownLocation()!= null) {
					params.add(new BasicNameValuePair("latitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLatitude())));
					params.add(new BasicNameValuePair("longitude", String.valueOf(HomeTabActivity.getLastKnownLocation().getLongitude())));
				}
				
				
				if (mPhoto != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					mPhoto.compress(CompressFormat.JPEG, 75, baos);
					byte[] photoBytes = baos.toByteArray();
					byteParams  = new ArrayList<ByteArrayPair>();
					byteParams.add(new ByteArrayPair(photoBytes,"photo"));
				}
				
				// Same flow as the edit task, posting to the add endpoint without an event id.
				HttpRequestAsyncTask<NewsItemModel> task = new HttpRequestAsyncTask<NewsItemModel>(Consts.BASE_URL + Consts.ADD_EVENT_SUFFIX, RequestType.POST, NewsItemModel.class, byteParams) {

					@Override
					protected void onPreExecute() {
						mProgressDialog.show();
					}

					@Override
					protected ApiResponse<NewsItemModel> doInBackground(
							List<NameValuePair>... params) {
						// The new event is written to the local database off the UI thread, as
						// the edit task does for updates.
						ApiResponse<NewsItemModel> result = super.doInBackground(params);
						if (result.isSuccessful())
							createDatabaseHelper().addEvent(result.getResponse().getEvent(), mGroup.getId());
						return result;
					}
					
					@Override
					protected void onPostExecute(ApiResponse<NewsItemModel> result) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						if (result.isSuccessful()) {
							if (mProgressDialog != null)
								mProgressDialog.dismiss();
							setResult(RESULT_OK);
							final Event newEvent = result.getResponse().getEvent();
							if (mSync) {
								new AsyncTask<Void, Void, ArrayList<CalendarObject>>() {
									
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										mSyncDialog.setMessage("Loading Calendars...");
										mSyncDialog.show();
									}
									
									@Override
									protected void onPostExecute(ArrayList<CalendarObject> result) {
										super.onPostExecute(result);
										if (mSyncDialog != null) {
											mSyncDialog.setMessage("Syncing...");
											mSyncDialog.dismiss();
										}
										calendarsCallback(newEvent, result);
									}

									@Override
									protected ArrayList<CalendarObject> doInBackground(Void... params) {
										return CalendarUtils.getInstance(getContentResolver(), getBaseContext()).getCalendars();
									}
									
								}.execute();
							} else 
								finish();
						} else {
							Log.d("", "EVENT CREATION FAILED: " + result.getHttpError());
							Toast.makeText(EditEventActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
						}
						mSync = false;
					}
					
				};
				task.execute(params);
			}
			
		}
	}
	
	/**
	 * When there are no calendars, only a toast is shown and the activity stays open with its
	 * result already OK. Otherwise the names are listed in the same order as calendars, so the
	 * chosen index picks the matching CalendarObject. Cancel dismisses the list without finishing.
	 */
	private void calendarsCallback(final Event newEvent, final ArrayList<CalendarObject> calendars) {
		if (calendars == null || calendars.isEmpty()) {
			Toast.makeText(this, "You don't have a calendar. Please create a calendar befor syncing", Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(EditEventActivity.this);
			builderSingle.setTitle("Select Calendar");
	        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(EditEventActivity.this, android.R.layout.select_dialog_singlechoice);
	        for (CalendarObject calendar : calendars) {
	        	arrayAdapter.add(calendar.getName());
	        }
	        builderSingle.setNegativeButton(
	                "cancel",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	
	        builderSingle.setAdapter(
	                arrayAdapter,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        performSync(newEvent, calendars.get(which));                        
	                    }
	                });
	        builderSingle.show();
		}
	}
	/**
	 * Sends the saved event, in a one-element array, to SyncEventAsyncTask for the chosen
	 * calendar. The sync dialog is shown meanwhile, and the activity finishes when the task ends.
	 */
	private void performSync(Event event, CalendarObject calendar) {
		Event[] events = {event};
		
		
		(new SyncEventAsyncTask(getContentResolver(), getBaseContext(), calendar) {
			
			@Override
			protected void onPreExecute() {
				mSyncDialog.show();
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (mSyncDialog != null) {
					mSyncDialog.dismiss();
				}
				EditEventActivity.this.finish();
			}
			
		}).execute(events);
		
	}
	/**
	 * The flag is set before doneClicked so that a successful save goes on to sync; a validation
	 * failure clears it again.
	 */
	public void doneSyncClicked(View v) {
		mSync = true;
		doneClicked(v);
	}

	/**
	 * The loading dialog is dismissed before the activity leaves.
	 */
	@Override
	public void onBackPressed() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onBackPressed();
	}
	
	/**
	 * Requests the group's members by group id. A non-null list invites everyone: ids are joined
	 * with commas and the trailing comma is removed, so ids 3 and 7 give "3,7", and the label
	 * reads "All". A null list hides the invite row.
	 */
	private void initInviteSpinner() {
		mProgressDialog.show();
		HttpRequestAsyncTask<MembersModel> task = new HttpRequestAsyncTask<MembersModel>(String.format(Consts.BASE_URL + Consts.GET_MEMBERS_SUFFIX, mGroup.getId()),
				RequestType.GET, MembersModel.class) {
			
			@Override
			protected void onPostExecute(ApiResponse<MembersModel> result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// The loading dialog is closed whether or not the request succeeds.
					mProgressDialog.cancel();
				}
				if (result.isSuccessful()) {
					mMembers = result.getResponse().getUsers();
					
					if (mMembers != null) {
						StringBuilder builder = new StringBuilder();
						for (User member : mMembers) {
							builder.append(member.getId()).append(",");
						}
						builder.deleteCharAt(builder.length() - 1);
						Log.d("members", builder.toString());
						mSelectedMembers = builder.toString();
						mInvitedMembers.setText("All");
					} else
						mInviteContainer.setVisibility(View.GONE);
					
				} else {
					Log.e("", result.getHttpError());
					Toast.makeText(EditEventActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
					// With no members to choose from, the invite row goes, as for a null list.
					mInviteContainer.setVisibility(View.GONE);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Builds the photo options dialog and keeps it in mPhotoDialog so that the option handlers can
	 * dismiss it. The delete option is shown only while a photo is present.
	 */
	public void photoClicked(View v) {
		AlertDialog.Builder builder = new Builder(this);
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		View view = getLayoutInflater().inflate(R.layout.layout_photo_dialog, null);
		view.findViewById(R.id.deletePhoto).setVisibility(mHasPhoto ? View.VISIBLE : View.GONE);
		builder.setView(view);
		
		mPhotoDialog = builder.create();
		mPhotoDialog.show();
	}
	
	/**
	 * A temporary file is created and then deleted, leaving a free path for the camera to write
	 * to. Its URI is kept in mImageUri for onActivityResult. If the file cannot be created, a
	 * toast is shown and no capture starts.
	 */
	public void takePhotoClicked(View view) {
		mPhotoDialog.dismiss();
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo;
		try
		{
		    photo = this.createTemporaryFile("picture", ".jpg");
		    photo.delete();
		}
		catch(Exception e)
		{
		    Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();

		    return;
		}
		mImageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}
	
	/**
	 * Clears the new bitmap and the photo flag, and restores the camera icon. When editing an
	 * event that had a photo, the next save then requests deletion.
	 */
	public void deletePhotoClicked(View view) {
		mPhoto = null;
		mHasPhoto = false;
		((ImageButton)findViewById(R.id.photoImageButton)).setImageResource(R.drawable.ic_camera);
		mPhotoDialog.dismiss();
	}
	
	public void choosePhotoClicked(View view) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);
		mPhotoDialog.dismiss();
	}
	
	/**
	 * Its result is used only to open the image file for EXIF reading.
	 */
	private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null); 
        String ret = "";
        // With no content provider row, as for a file URI, the URI path is used directly.
        // Otherwise the first row's DATA column gives the file path; a provider without the DATA
        // column, or with no row, gives no path.
        if( cursor == null ) {
            ret = contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
            ret = idx != -1 && cursor.moveToFirst() ? cursor.getString(idx) : null; 
            cursor.close();
        }
        return ret;
    }
	
	  /**
	   * Files go in a ".temp" directory under external storage, which is created when missing.
	   * File.createTempFile adds a unique part between the prefix and the suffix, for example
	   * "picture" + digits + ".jpg", and throws if the directory is unusable; takePhotoClicked
	   * catches that.
	   */
	  private  File createTemporaryFile(String part, String ext) throws Exception
	  {
	      File tempDir= Environment.getExternalStorageDirectory();
	      tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
	      if(!tempDir.exists())
	      {
	          tempDir.mkdir();
	      }
	      return File.createTempFile(part, ext, tempDir);
	  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("", "imagescaledbefore w,h: " +data);
		// Results other than RESULT_OK, such as a cancelled chooser or camera, change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_MEMBERS) {
				// The chooser returns the whole member list with a checked flag on each user, and
				// mMembers is replaced with it so that reopening the chooser keeps those choices.
				// Only checked users are joined: ids with "," and names with ", ". For example,
				// checked users 5 and 8 give "5,8". When none are checked, both texts are empty.
				ArrayList<User> selectedMembers = (ArrayList<User>) data.getSerializableExtra(MEMBERS_KEY);
				mMembers = selectedMembers.toArray(new User[selectedMembers.size()]);
				mSelectedMembers = "";
				mInvitedMembers.setText("");
				
				StringBuilder builder = new StringBuilder();
				StringBuilder idsBuilder = new StringBuilder();
				
				boolean first = true;
				
				for (User user : selectedMembers) {
					if (user.isChecked()) {
						if (!first) {
							idsBuilder.append(",");
							builder.append(", ");
						} else
							first = false;
						idsBuilder.append(user.getId());
						builder.append(user.getFirstName() + " " + user.getLastName());
					}
				}
				mSelectedMembers = idsBuilder.toString();
				Log.d("SELECTED MEMBERS IDS", mSelectedMembers);
				mInvitedMembers.setText(builder.toString());
			} else if (requestCode == REQUEST_CODE_SELECT_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO) {
				
				// The picker returns its URI in the result data, while the camera result relies on
				// the URI stored before capture.
				if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
					mImageUri =data.getData();
				} 
				
				ExifInterface exif = null;
		    	getRealPathFromURI(mImageUri);
				try {
					String photoPath = getRealPathFromURI(mImageUri);
					exif = photoPath != null ? new ExifInterface(photoPath) : null;	
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				
				// No path, or one that could not be read for EXIF, leaves exif null; the photo is
				// then taken as unrotated.
				int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// The image is decoded twice from the URI, once at the upload size and once as a
				// square thumbnail for the button. Both decodes pass through
				// ImageUtils.processBitmap with the same EXIF orientation.
				mPhoto = decodeSampledBitmapFromResource(mImageUri, PHOTO_WIDTH, PHOTO_HEIGHT);
				mPhoto = ImageUtils.processBitmap(mPhoto, true, orientation,PHOTO_WIDTH, PHOTO_HEIGHT);
				
				int thumbSize = getResources().getDimensionPixelOffset(R.dimen.image_sample_size);
				
				Bitmap thumb = decodeSampledBitmapFromResource(mImageUri, thumbSize, thumbSize);
				thumb = ImageUtils.processBitmap(thumb, true, orientation,thumbSize, thumbSize);
				((ImageButton)findViewById(R.id.photoImageButton)).setImageBitmap(thumb);
				mHasPhoto = true;
			}
		}
	}
	
	/**
	 * Copies the members into an ArrayList, the serializable list type the chooser reads back
	 * under MEMBERS_KEY.
	 */
	public void inviteClicked(View v) {
		Intent intent = new Intent(this, ChooseMembersActivity.class);
		ArrayList<User> members= new ArrayList<User>();
		for (User member : mMembers) {
			members.add(member);
		}
		intent.putExtra(MEMBERS_KEY, members);
		startActivityForResult(intent, REQUEST_CODE_SELECT_MEMBERS);
	}
	
	/**
	 * Decodes in two passes. The first reads only the image bounds, and
	 * ImageUtils.calculateInSampleSize turns them into a sample size for the requested width and
	 * height. The second decodes with that size. The stream has to be reopened in between because
	 * the first pass has consumed it.
	 */
	public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth,
	        int reqHeight) {
	    
	    // First decode with inJustDecodeBounds=true to check dimensions
	    InputStream imageStream = null;
		Log.e("", "URI: " + uri);
		try {
			imageStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(imageStream, null, options);
	    IoUtils.closeSilently(imageStream);
	    
	    // Reopen the stream and calculate inSampleSize
	    imageStream = null;
	    Log.e("", "URI: " + uri);
		try {
			imageStream = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
	    IoUtils.closeSilently(imageStream);
	    return bitmap;
	}

}
