package com.sylazo.mobile.android.qgroups.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylazo.mobile.android.qgroups.R;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.models.User;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

	/**
	 * This preferences file holds only the token and the user JSON.
	 * clearCurrentUserProfileSettings wipes the whole file.
	 */
	private static final String PROFILE_PREFS = "user_profile";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String USER_KEY = "user";

	/**
	 * The stored user is written and read through its fields, so the JSON keeps every value
	 * whatever its getters and setters are called.
	 */
	private static final ObjectMapper sMapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The repeat spinner's entries, lower-cased, in its order; they are the server's "recurring"
	 * values. Each has an RRULE and a step between occurrences in milliseconds.
	 */
	private static final String[] RECURRING_KEYS = { "never", "daily", "weekly" };
	/**
	 * Indexed in step with RECURRING_KEYS. All three arrays must keep the same order and length.
	 */
	private static final String[] RECURRING_RRULES = { null, "FREQ=DAILY", "FREQ=WEEKLY" };
	/**
	 * 86,400,000 ms, which fits in an int. 7 * DAY = 604,800,000 also fits.
	 */
	private static final int DAY = 24 * 60 * 60 * 1000;
	/**
	 * "never" also gets a one-day step, at index 0.
	 */
	private static final int[] RECURRING_STEPS = { DAY, DAY, 7 * DAY };

	/**
	 * Puts the stored token and user into Settings; both are null when nothing is stored.
	 */
	public static void loadCurrentUserProfileSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
		String userJson = prefs.getString(USER_KEY, null);
		User user = null;
		if (userJson != null) {
			try {
				// sMapper skips unknown keys, so extra stored fields do not fail the load. Any
				// other parse error is logged and leaves user null.
				user = sMapper.readValue(userJson, User.class);
			} catch (IOException e) {
				Log.e("Utils", "stored user unreadable", e);
			}
		}
		// The token loads even when the user could not be read.
		Settings.getInstance().setAccessToken(prefs.getString(ACCESS_TOKEN_KEY, null));
		Settings.getInstance().setUser(user);
	}

	public static void saveCurrentUserProfileSettings(User user, String accessToken, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit();
		// The token is stored even when the user fails to serialize. In that case the old user
		// JSON stays in place.
		editor.putString(ACCESS_TOKEN_KEY, accessToken);
		try {
			editor.putString(USER_KEY, sMapper.writeValueAsString(user));
		} catch (IOException e) {
			Log.e("Utils", "user not stored", e);
		}
		// commit writes synchronously and blocks the calling thread until the values are stored.
		editor.commit();
	}

	/**
	 * Logs out: forgets the stored and the in-memory session.
	 */
	public static void clearCurrentUserProfileSettings(Context context) {
		// Clears every key in this preferences file, then the in-memory copy, so both agree
		// afterwards.
		context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		Settings.getInstance().setAccessToken(null);
		Settings.getInstance().setUser(null);
	}

	public static String formatDate(Date date) {
		return Consts.DATE_FORMAT.format(date);
	}

	public static String formatDateOnly(Date date) {
		return Consts.DATE_ONLY_FORMAT.format(date);
	}

	public static String formatFullDate(Date date) {
		return Consts.FULL_DATE_FORMAT.format(date);
	}

	/**
	 * The inverse of formatFullDate; null when the text does not parse.
	 */
	public static Date parseFullDate(String text) {
		try {
			return Consts.FULL_DATE_FORMAT.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatAllDayDate(Date date) {
		return Consts.ALLDAY_DATE_FORMAT.format(date);
	}

	/**
	 * The inverse of formatAllDayDate; null when the text does not parse.
	 */
	public static Date parseAllDayDate(String text) {
		try {
			return Consts.ALLDAY_DATE_FORMAT.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatPickerTitleDate(Date date) {
		return Consts.PICKER_TITLE_DATE_FORMAT.format(date);
	}

	public static String formatEventDate(Date date) {
		return Consts.EVENT_VIEW_DATE_FORMAT.format(date);
	}

	public static String formatEventHeaderDate(Date date) {
		return Consts.EVENT_HEADER_FORMAT.format(date);
	}

	/**
	 * In UTC, as the trailing Z of an RRULE UNTIL says.
	 */
	public static String formatRFCDate(Date date) {
		// Sets the zone on the shared format on every call, so any other use of DATE_RFC_FORMAT
		// also formats in UTC.
		Consts.DATE_RFC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		return Consts.DATE_RFC_FORMAT.format(date);
	}

	/**
	 * The index of the recurring value in the repeat spinner, ignoring case; 0 ("never") when
	 * unknown.
	 */
	public static int getRecurringKeyPosition(String recurring) {
		// A null or unknown value matches nothing and gives 0.
		for (int i = 0; i < RECURRING_KEYS.length; i++) {
			if (RECURRING_KEYS[i].equalsIgnoreCase(recurring)) return i;
		}
		return 0;
	}

	public static String getRRuleForRecurring(String recurring) {
		// Unknown values give null, the same as "never".
		return RECURRING_RRULES[getRecurringKeyPosition(recurring)];
	}

	public static int getStepForRecurring(String recurring) {
		// Example: "weekly" gives 604,800,000 ms. "daily" and unknown values give one day.
		return RECURRING_STEPS[getRecurringKeyPosition(recurring)];
	}

	/**
	 * Milliseconds at local midnight of the date's day.
	 */
	public static long trimDate(Date date) {
		// Uses the default time zone, so the midnight depends on the device zone.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// HOUR_OF_DAY, not HOUR, so afternoon times also go to midnight rather than noon.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static Comparator<Date> generateDateComparator() {
		return new Comparator<Date>() {
			@Override
			public int compare(Date lhs, Date rhs) {
				// Oldest first. Both dates must be non-null.
				return lhs.compareTo(rhs);
			}
		};
	}

	/**
	 * Sorts in place and returns the array: Consts.SORT_DATE puts the newest first,
	 * Consts.SORT_TITLE orders by name ignoring case. null stays null.
	 */
	public static Note[] sortNotesBy(Note[] notes, int sort) {
		if (notes == null) return null;

		// Any sort value other than SORT_TITLE sorts by date.
		if (sort == Consts.SORT_TITLE) {
			Arrays.sort(notes, new Comparator<Note>() {
				@Override
				public int compare(Note lhs, Note rhs) {
					// Every note needs a non-null name.
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
		} else {
			Arrays.sort(notes, new Comparator<Note>() {
				@Override
				public int compare(Note lhs, Note rhs) {
					// Putting rhs first gives newest first. Every note needs createdAt set.
					return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
				}
			});
		}
		return notes;
	}

	/**
	 * Asks before leaving a screen with unsaved changes; Yes finishes the activity.
	 */
	public static Dialog getTaintedDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage("Your changes are not saved. Do you want to leave?")
				.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only dismisses the dialog. The activity stays open with its
						// changes.
						activity.finish();
					}
				})
				.setNegativeButton(R.string.cancel_button, null)
				.create();
	}

	/**
	 * Two digits, for example 7 becomes "07".
	 */
	public static String padDate(int value) {
		// Values of 10 or more come back unchanged, for example 123 stays "123".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
