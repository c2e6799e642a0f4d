/*
 * Collects app-wide constants: the API base URL, external links, endpoint path suffixes, option
 * keys, shared date formats, sort codes and two enums whose toString gives a lowercase text form.
 * Callers append the suffixes to BASE_URL, and any suffix with a %d or %s slot must go through
 * String.format first. All values, including the formats' locale, are fixed once when the class
 * loads.
 */
package com.sylazo.mobile.android.qgroups.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Consts {
	
	/**
	 * This is a compile-time constant, so code guarded by if (DEBUG) is always compiled in while
	 * it stays true.
	 */
	public static final boolean DEBUG=true;
	
	/**
	 * This is read once at class load from a system property, falling back to the built-in
	 * address, and every constant below built from it keeps that value. The URL needs a trailing
	 * slash, because suffixes are concatenated directly and the page constants replace that slash.
	 */
	public static final String BASE_URL = System.getProperty("qgroups.baseUrl", "https://api.teamhub.example/api/");
	public static final String APP_STORE_LINK = "https://itunes.apple.com/us/app/q-groups/id735224853?ls=1&mt=8";
	public static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=com.sylazo.mobile.android.qgroups";
	public static final String HTML_DOWNLOAD_GOOGLE_LINK = "<a href=\"https://play.google.com/store/apps/details?id=com.sylazo.mobile.android.qgroups\">Google Play</a>";
	public static final String HTML_DOWNLOAD_APP_STORE_LINK = "<a href=\"https://itunes.apple.com/us/app/q-groups/id735224853?ls=1&mt=8\">App Store</a>";
	/**
	 * The %s slot takes the join code through String.format.
	 */
	public static final String HTML_JOIN_LINK = "<a href=\"" + BASE_URL + "redirect?code=%s\">Join</a>";
	
	/**
	 * replaceAll swaps only the final slash for the page name, so a base ending in "/api/" gives
	 * one ending in "/api_terms.html". With no trailing slash the pattern matches nothing and the
	 * constant equals BASE_URL.
	 */
	public static final String PAGE_TERMS_OF_USE = BASE_URL.replaceAll("/$", "_terms.html");
	public static final String PAGE_PRIVACY_POLICY = BASE_URL.replaceAll("/$", "_privacyPolicy.html");
	public static final String PAGE_FAQ = BASE_URL.replaceAll("/$", "_faq.html");
	
	public static final String LOGIN_SUFFIX = "members/login";
	public static final String GET_GROUPS_SUFFIX = "members/self/groups";
	public static final String GET_BADGES_SUFFIX = "members/self/badges";
	/**
	 * Each %d slot takes a numeric id, so String.format(GET_MEMBERS_SUFFIX, 42) yields
	 * "groups/42/members".
	 */
	public static final String GET_MEMBERS_SUFFIX = "groups/%d/members";
	public static final String GET_INVITATION_SUFFIX = "groups/%d/getInvitation";
	public static final String GET_MEMBER_FIELDS_SUFFIX = "members/%d";
	public static final String REGISTER_SUFFIX = "members/register";
	public static final String CHECK_CODE_SUFFIX = "groups/checkCode";
	public static final String JOIN_GROUP_SUFFIX = "groups/join";
	public static final String LEAVE_GROUP_SUFFIX = "groups/%d/leave";
	public static final String UPDATE_SELF_PROFILE_SUFFIX = "members/self/update";
	public static final String CHANGE_PASSWORD_SUFFIX = "members/self/changePassword";
	public static final String FORGOT_PASSWORD_SUFFIX = "members/forgotPassword";
	public static final String RECOVER_PASSWORD_SUFFIX = "members/changePassword";
	public static final String GET_MINIGROUPS_SUFFIX = "groups/%d/miniGroups";
	public static final String GET_GROUP_NOTES_SUFFIX = "groups/%d/notes";
	public static final String GET_GROUP_EVENTS_SUFFIX = "groups/%d/events";
	public static final String CREATE_GROUP_SUFFIX = "groups/add";
	public static final String EDIT_GROUP_SUFFIX = "groups/%d/edit";
	public static final String SET_GROUP_FIELD_VALUE_SUFFIX = "groups/%d/setFieldValue";
	public static final String ADD_GROUP_FIELD_SUFFIX = "groups/%d/addField";
	public static final String DELETE_GROUP_FIELD_SUFFIX = "groups/%d/deleteField";
	public static final String UPDATE_GROUP_FIELD_SUFFIX = "groups/%d/updateField";
	public static final String SEARCH_GROUPS_SUFFIX = "groups/search";
	public static final String APPROVE_MEMBER_SUFFIX = "groups/%d/approveMember";
	public static final String DENY_MEMBER_SUFFIX = "groups/%d/denyMember";
	public static final String ASSIGN_ADMIN_RIGHTS_SUFFIX = "groups/%d/assignAdminRights";
	public static final String REVOKE_ADMIN_RIGHTS_SUFFIX = "groups/%d/revokeAdminRights";
	public static final String DELETE_MEMBER_SUFFIX = "groups/%d/deleteMember";
	public static final String UPDATE_GROUP_SETTINGS_SUFFIX = "groups/%d/updateSettings";
	public static final String ADD_MINIGROUP_SUFFIX = "miniGroups/add";
	public static final String DELETE_MINIGROUP_SUFFIX = "miniGroups/%d/delete";
	public static final String EDIT_MINIGROUP_SUFFIX = "miniGroups/%d/edit";
	
	public static final String ADD_NOTE_SUFFIX = "notes/add";
	public static final String DELETE_NOTE_SUFFIX = "notes/%d/delete";
	public static final String VIEW_NOTE_SUFFIX = "notes/%d";
	public static final String EDIT_NOTE_SUFFIX = "notes/%d/edit";
	public static final String ADD_NOTE_COMMENT_SUFFIX = "notes/%d/addComment";
	public static final String DELETE_NOTE_COMMENT_SUFFIX = "notes/%d/deleteComment";
	public static final String EDIT_NOTE_COMMENT_SUFFIX = "notes/%d/editComment";
	
	public static final String ADD_EVENT_SUFFIX = "events/add";
	public static final String DELETE_EVENT_SUFFIX = "events/%d/delete";
	public static final String VIEW_EVENT_SUFFIX = "events/%d";
	public static final String EDIT_EVENT_SUFFIX = "events/%d/edit";
	public static final String ADD_EVENT_COMMENT_SUFFIX = "events/%d/addComment";
	public static final String DELETE_EVENT_COMMENT_SUFFIX = "events/%d/deleteComment";
	public static final String EDIT_EVENT_COMMENT_SUFFIX = "events/%d/editComment";
	public static final String GET_MEMBERS_FOR_EVENT_SUFFIX = "events/%d/members";
	public static final String UPDATE_STATUS_SUFFIX = "events/%d/updateStatus";
	
	/**
	 * The two %s slots are filled in order by String.format.
	 */
	public static final String CHECK_FOR_UPDATE = "check-version/%s/%s";
	
	public static final String OPTIONS_KEY = "options";
	public static final String CHECKED_OPTIONS_KEY = "checked_options";
	
	public static final String DATE_DELIMITER = "/";
	
	/**
	 * Locale.getDefault() is read when the class loads, so day and month names follow the locale
	 * active then and ignore later changes.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM. yyyy HH:mm", Locale.getDefault());
	public static final SimpleDateFormat DATE_ONLY_FORMAT = new SimpleDateFormat("dd MMM. yyyy", Locale.getDefault());
	public static final SimpleDateFormat SMS_DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
	public static final SimpleDateFormat EVENT_HEADER_FORMAT = new SimpleDateFormat("dd MMM. yyyy", Locale.getDefault());
	public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat ("EEEE dd. MMMM yyyy HH:mm", Locale.getDefault());
	public static final SimpleDateFormat PICKER_TITLE_DATE_FORMAT = new SimpleDateFormat("E dd. MMM. yyyy HH:mm", Locale.getDefault());
	/**
	 * No locale is passed here or to DATE_RFC_FORMAT, so the constructor uses the default format
	 * locale, also fixed at class load.
	 */
	public static final SimpleDateFormat EVENT_VIEW_DATE_FORMAT = new SimpleDateFormat("HH.mm EE dd MMM. yyyy");
	public static final SimpleDateFormat ALLDAY_DATE_FORMAT = new SimpleDateFormat("EEEE dd. MMMM yyyy", Locale.getDefault());
	/**
	 * T and Z are quoted literals, so the output is eight date digits, a T, six time digits and a
	 * plain Z, with the digits taken from the formatter's own time zone.
	 */
	public static final SimpleDateFormat DATE_RFC_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	
	public static final int SORT_DATE = 1;
	public static final int SORT_TITLE = 2;
	
	/**
	 * Each constant overrides toString to give lowercase text, so Event prints "event". valueOf
	 * still expects the constant name, so valueOf("event") throws IllegalArgumentException.
	 */
	public static enum NEWS_TYPE
	{
	  Event { 
		  	@Override
		  	public String toString() {
		  		return "event";
		  	}
		  },
	  Note {
		  	@Override
		  	public String toString() {
		  		return "note";
		  	}
	  	};
	}//end enum
	
	/**
	 * Text and Date map to "textfield" and "datefield", not to their lowercased names. Turning
	 * such text back into a constant therefore means comparing toString() of each value, since
	 * valueOf("textfield") throws IllegalArgumentException.
	 */
	public static enum GROUP_FIELD_TYPE
	{
	  Checkbox {
		  	@Override
		  	public String toString() {
		  		return "checkbox";
		  	}
		  },
	  Text {
		  	@Override
		  	public String toString() {
		  		return "textfield";
		  	}
		  },
	  Date {
		  	@Override
		  	public String toString() {
		  		return "datefield";
		  	}
	  	};
	}//end enum
}
