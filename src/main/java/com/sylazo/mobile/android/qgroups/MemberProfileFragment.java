/*
 * Shows one group member's profile (photo, phone, email, name, an admin checkbox and the member's
 * group fields) and lets an admin grant or revoke that member's admin rights. onCreateView reads
 * the User and Group from the arguments and calls initView, which fills the header views and then
 * either fetches the group fields through load or redraws them from the cached user. A successful
 * fetch draws the fields into fieldsContainer and hands the user to the hosting
 * MemberFragmentActivity; reload clears the fields and fetches again, then re-runs initView.
 * Toggling the checkbox asks for confirmation and posts the change, and a cancel or a failed
 * request flips the box back with its listener detached. The static flags firstTimeCreation and
 * mainUserIsAdmin are shared by every instance and set from outside through the static setters.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.models.UserModel;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MemberProfileFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	public static final String USER_KEY = "user_key";
	public static final String GROUP_KEY = "group_key";
	/**
	 * Shared by all instances: while true, initView fetches and then clears it, so later views
	 * reuse the cached user; resetFirstTime sets it back so the next initView fetches again.
	 */
	private static boolean firstTimeCreation = true;
	
	private ViewGroup rootView;
	private LinearLayout fieldsContainer;
	private ProgressDialog mProgressDialog;

	private User mUser;
	private Group mGroup;
	private CheckBox isAdminCheckbox;
	
	/**
	 * Read only in initView, so a change through setMainUserAdmin shows up at the next initView,
	 * not on a view already built.
	 */
	private static boolean mainUserIsAdmin = false;
	
	/**
	 * Runs from onCreateView and again after a reload's fetch; it must not add field rows twice,
	 * which the child-count checks below prevent.
	 */
	public void initView() {
		ImageView image = (ImageView) rootView.findViewById(R.id.memberImage);
		ImageLoader.getInstance().displayImage(mUser.getPhoto(), image, 
				new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageForEmptyUri(R.drawable.placeholder).build());		
		((TextView)rootView.findViewById(R.id.memberPhone)).setText(mUser.getPhone());
		rootView.findViewById(R.id.memberPhone).setClickable(true);
		rootView.findViewById(R.id.memberPhone).setOnClickListener(phoneClickedListener);
		rootView.findViewById(R.id.memberEmail).setClickable(true);
		rootView.findViewById(R.id.memberEmail).setOnClickListener(emailClickedListener);
		isAdminCheckbox = (CheckBox) rootView.findViewById(R.id.memberIsAdminCheckbox);
		isAdminCheckbox.setOnCheckedChangeListener(null);
		isAdminCheckbox.setChecked(mUser.isAdmin());
		// Only a signed-in admin may toggle this; the value comes from the static flag set through
		// setMainUserAdmin().
		isAdminCheckbox.setEnabled(mainUserIsAdmin);
		// The listener is detached before setChecked and attached after it, so neither the initial
		// state nor a reload's refetched state opens the confirmation dialog.
		isAdminCheckbox.setOnCheckedChangeListener(this);
		((TextView)rootView.findViewById(R.id.memberEmail)).setText(mUser.getEmail());
		((TextView)rootView.findViewById(R.id.memberName)).setText(mUser.getFirstName() + " " + mUser.getLastName());
		fieldsContainer = ((LinearLayout)rootView.findViewById(R.id.memberFieldsContainer));
		// After the first creation, fields are rebuilt from the cached user only when some exist
		// and nothing is drawn yet, so a second initView on the same view leaves the existing rows
		// alone.
		if (firstTimeCreation) {
			load();
			firstTimeCreation = false;
		} else {
			if (mUser.getGroupFields() != null && mUser.getGroupFields().length != 0 && fieldsContainer.getChildCount() == 0) {
				createGroupFields(mUser);
			}
		}
		
		ViewGroup editContainer = (ViewGroup) rootView.findViewById(R.id.editTab);
		// The edit tab shows only when the displayed member's id equals the signed-in user's id.
		editContainer.setVisibility(mUser.getId() == Settings.getInstance().getUser().getId() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before initView because initView may call load, whose onPreExecute shows this
		// dialog.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(false);
		
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_member_info, container, false);
		mUser = (User)getArguments().getSerializable(MemberProfileFragment.USER_KEY);
		mGroup = (Group)getArguments().getSerializable(MemberProfileFragment.GROUP_KEY);
		initView();
				
		return rootView;
	}

	/**
	 * Builds a tel: URI from the displayed number and starts a direct call; on a device without
	 * telephony a tap does nothing.
	 */
	private View.OnClickListener phoneClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PackageManager packageManager = getActivity().getPackageManager();
			boolean isPhone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			if (isPhone) {
				String phoneNumber = "tel:" + ((TextView)v).getText().toString();
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(phoneNumber));
				startActivity(callIntent);
			}
		}
	};
	
	/**
	 * Opens a chooser for a plain-text message addressed to the displayed email, with an empty
	 * subject.
	 */
	private View.OnClickListener emailClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent prepareEmailIntent = new Intent(Intent.ACTION_SEND);
			prepareEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			prepareEmailIntent.setType("text/plain");
			prepareEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{((TextView)v).getText().toString()});
			startActivity(Intent.createChooser(prepareEmailIntent, "Send Email"));
		}
	};
	
	public static void resetFirstTime() {
		firstTimeCreation = true;
	}
	
	public static void setMainUserAdmin(boolean isAdmin) {
		mainUserIsAdmin = isAdmin;
	}
	
	public void load() {
		load(false);
	}
	
	/**
	 * Fetches only when the user has no group fields (null); if fields exist but none are drawn it
	 * draws them from mUser, and an empty field array or already drawn rows leave it doing
	 * nothing. shouldInit is true only from reload.
	 */
	private void load(final boolean shouldInit) {
		if (mUser.getGroupFields() == null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();	
			params.add(new BasicNameValuePair("groupID", mGroup.getId() + ""));
			HttpRequestAsyncTask<UserModel> getUserProfileRequestTask = new HttpRequestAsyncTask<UserModel>(
					String.format(Consts.BASE_URL + Consts.GET_MEMBER_FIELDS_SUFFIX, mUser.getId()), HttpRequestAsyncTask.RequestType.GET, UserModel.class) {
				
				protected void onPreExecute() {
					super.onPreExecute();
					mProgressDialog.show();
				}
				
				@Override
				protected void onPostExecute(ApiResponse<UserModel> result) {
					super.onPostExecute(result);
					// The dialog is cancelled before the activity check, so it is closed even when
					// the result is dropped.
					if (mProgressDialog != null) mProgressDialog.cancel();
					// A page taken down meanwhile (e.g. the screen turned) has no activity to show it in.
					if (getActivity() == null) return;
					if (result.isSuccessful()) {
						Log.d("", result.getResponse().toString());
						// createGroupFields also replaces mUser, so the initView below reads the
						// refetched values, and because rows now exist it does not draw them
						// again.
						createGroupFields(result.getResponse().getUser());
						((MemberFragmentActivity)getActivity()).updateUser(result.getResponse().getUser());
						if (shouldInit) {
							initView();
						}
					} else {
						Toast.makeText(getActivity(), result.getHttpError(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			getUserProfileRequestTask.execute(params);
		} else if (mUser.getGroupFields() != null && mUser.getGroupFields().length != 0 && fieldsContainer.getChildCount() == 0) {
			createGroupFields(mUser);
		}
	}
	
	/**
	 * For each field adds a label view, then one or more value views below it; a null value is
	 * shown as empty text with the "n/a" hint.
	 */
	private void createGroupFields(User user) {
		mUser = user;
		GroupField[] fields = user.getGroupFields();
		if (fields != null && fields.length != 0) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for (GroupField groupField : fields) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = getResources().getDimensionPixelOffset(R.dimen.vertical_section_margin);
				TextView titleTV = (TextView) inflater.inflate(R.layout.member_group_field_title, null, false);
				titleTV.setText(groupField.getLabel());
				fieldsContainer.addView(titleTV, params);
				String value = "";
				if (groupField.getValue() != null) {
					value = groupField.getValue();
				}
				// Example "Red;Green;Blue" gives three rows: top background with margin 0, then
				// middle and bottom with margin -2, so the rows overlap into one rounded block.
				// String.split drops trailing empty parts, so "Red;" and "Red" both take the
				// single-row branch, and an empty value yields one empty row showing the hint.
				if (groupField.getType().equals(Consts.GROUP_FIELD_TYPE.Checkbox.toString())) {
					// checkbox values come as a semicolon-separated list
					String[] split = value.split(";");
					if (split.length == 1) {
						LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						valueParams.topMargin = 0;
						TextView fieldValueTV = (TextView) inflater.inflate(R.layout.member_group_field_value, null, false);
						fieldValueTV.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
						fieldValueTV.setHint("n/a");
						fieldValueTV.setText(split[0]);
						fieldValueTV.setFocusable(false);
						fieldsContainer.addView(fieldValueTV, valueParams);
					} else {
						for (int i = 0; i < split.length; i++) {
							LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							TextView fieldValueTV = (TextView) inflater.inflate(R.layout.member_group_field_value, null, false);
							fieldValueTV.setText(split[i]);
							fieldValueTV.setFocusable(false);
							fieldValueTV.setHint("n/a");
							
							if (i == 0) {
								fieldValueTV.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
								valueParams.topMargin = 0;
							} else if(i == split.length - 1){
								fieldValueTV.setBackgroundResource(R.drawable.rounded_input_field_bkg_bottom);
								valueParams.topMargin = -2;
							} else {
								fieldValueTV.setBackgroundResource(R.drawable.rounded_input_field_bkg_middle);
								valueParams.topMargin =  -2;
							}
							fieldsContainer.addView(fieldValueTV, valueParams);
						}
					}
				} else {
					// Any other type gets one row added with the container's default layout
					// params, and unlike checkbox rows it is left focusable.
					TextView fieldValueTV = (TextView) inflater.inflate(R.layout.member_group_field_value, null, false);
					fieldValueTV.setText(value);
					fieldValueTV.setHint("n/a");
					fieldsContainer.addView(fieldValueTV);
				}
			}
		}
	}
	
	/**
	 * Posts the member's id to the assign or revoke path formatted with the group id. On success
	 * it records the new flag on mUser, passes the user to the activity and marks the group's
	 * cached users unfetched so they are loaded again; on failure it flips the box back.
	 */
	private void assignOrRevokeAdminRights(final boolean assign) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
		params.add(new BasicNameValuePair("memberID", mUser.getId() + ""));
		
		String action = assign ? Consts.ASSIGN_ADMIN_RIGHTS_SUFFIX : Consts.REVOKE_ADMIN_RIGHTS_SUFFIX;
		HttpRequestAsyncTask<NullNode> adminRightsRequestTask = new HttpRequestAsyncTask<NullNode>(
				String.format(Consts.BASE_URL + action, mGroup.getId()), HttpRequestAsyncTask.RequestType.POST, NullNode.class, true) {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();
			}
			
			@Override
			protected void onPostExecute(ApiResponse<NullNode> result) {
				super.onPostExecute(result);
				// A page taken down meanwhile (e.g. the screen turned) has no activity to show it in.
				if (getActivity() == null) return;
				if (result.isSuccessful()) {
					Log.d("", result.getResponse().toString());
					mUser.setAdmin(assign);
					((MemberFragmentActivity)getActivity()).updateUser(mUser);
					((MemberFragmentActivity)getActivity()).createDatabaseHelper().setUnfetchedUsers(mGroup.getId());
				} else {
					// The box still holds the state the user chose, so inverting it restores the
					// state from before the toggle, with the listener off so no new dialog opens.
					if (isAdminCheckbox != null) {
						isAdminCheckbox.setOnCheckedChangeListener(null);
						isAdminCheckbox.setChecked(!isAdminCheckbox.isChecked());
						isAdminCheckbox.setOnCheckedChangeListener(MemberProfileFragment.this);
					}
					Toast.makeText(getActivity(), result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
				if (mProgressDialog != null) mProgressDialog.cancel();
			}
		};
		
		adminRightsRequestTask.execute(params);
	}
	
	/**
	 * Nulling the fields forces load into its fetch branch, and emptying the container lets the
	 * fetched fields be drawn without duplicates.
	 */
	public void reload() {
		fieldsContainer.removeAllViews();
		mUser.setGroupFields(null);
		load(true);
	}
	
	@Override
	public void onDestroyView() {
		// A load or admin change still running when the page goes must not leave its dialog on a
		// dead window.
		mProgressDialog.dismiss();
		super.onDestroyView();
	}
	
	/**
	 * isChecked is the state the user just picked; it chooses the assign or revoke wording and is
	 * the value sent if confirmed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(isChecked ? "Are you sure you want to assign admin rights to " : "Are you sure you want to revoke admin rights from ")
		.append(mUser.getFirstName()).append(" ").append(mUser.getLastName()).append("?");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Admin Rights")
				.setMessage(msgBuilder.toString())
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Declining, back or an outside tap restores the previous state with the
						// listener detached so the revert does not ask again.
						isAdminCheckbox.setOnCheckedChangeListener(null);
						isAdminCheckbox.setChecked(!isChecked);
						isAdminCheckbox.setOnCheckedChangeListener(MemberProfileFragment.this);
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The box keeps the new state while the request runs;
						// assignOrRevokeAdminRights reverts it if the server refuses.
						isAdminCheckbox.setOnCheckedChangeListener(MemberProfileFragment.this);
						assignOrRevokeAdminRights(isChecked);
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
