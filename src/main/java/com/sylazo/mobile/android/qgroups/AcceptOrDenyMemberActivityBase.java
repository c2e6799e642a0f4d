/*
 * Shared base for screens that approve or deny a group's pending members. The onApproveAction and
 * onDenyAction callbacks each show a Yes/No confirmation, and only Yes reaches performAction.
 * performAction POSTs the member's id to an endpoint built from the action's URL suffix and
 * mGroup's id, with a progress dialog shown while the request runs. On success it flags the
 * group's cached members for refetch and lowers the badge count; on failure it toasts the HTTP
 * error. Either way it then calls actionFinished, which subclasses override.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.OnUserActionListener;
import com.sylazo.mobile.android.qgroups.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AcceptOrDenyMemberActivityBase extends GroupSearchableActivityBase implements
		OnUserActionListener {

	/**
	 * Group whose members are acted on. Its id fills the request URL and keys the cache and badge
	 * updates, so subclasses must assign it before any action is confirmed.
	 */
	protected Group mGroup;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once here and reused for every request. It is not cancelable, so the user cannot
		// dismiss it while a request is running.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
	}

	/**
	 * Empty hook called after every request with whether it succeeded, so subclasses can react to
	 * the outcome.
	 */
	protected void actionFinished(final boolean success) {

	}

	/**
	 * Opens the per-user database whose file name is the user's first name followed by their id,
	 * e.g. first name Ann and id 7 give Ann7.db. It requires Settings to hold a user.
	 */
	private DatabaseHelper createDatabaseHelper() {
		return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
	}

	private void approve(User user) {
		performAction(user, ActionType.Approve);
	}

	private void deny(User user) {
		performAction(user, ActionType.Deny);
	}

	private void performAction(final User user, ActionType actionType) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("memberID", "" + user.getId()));

		// The action's suffix is appended to the base URL, and the result is then formatted with
		// the group id.
		HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(String.format(Consts.BASE_URL + actionType.getUrl(), mGroup.getId()), HttpRequestAsyncTask.RequestType.POST,
				NullNode.class, true) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<NullNode> result) {
				super.onPostExecute(result);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				// After a successful action, the cached member list is marked for a refetch and
				// the group's pending-member badge goes down by one.
				if (result.isSuccessful()) {
					createDatabaseHelper().setUnfetchedUsers(mGroup.getId());
					Log.d("", result.getResponse().toString());
					// Groups with no badge entry skip the count update entirely.
					if (BadgesManager.getInstance().getBadgeForGroup(mGroup.getId()) != null) {
						int pendingMembers = BadgesManager.getInstance()
								.getBadgeForGroup(mGroup.getId()).getNotApprovedMembers();
						// Clamped at zero: a count of 3 becomes 2, while a count of 0 stays 0
						// instead of dropping to -1.
						BadgesManager
								.getInstance()
								.getBadgeForGroup(mGroup.getId())
								.setNotApprovedMembers(pendingMembers - 1 < 0 ? 0 : pendingMembers - 1);
						BadgesManager.getInstance().notifyBadgeUpdated(
								BadgesManager.getInstance().getBadgeForGroup(mGroup.getId()));
						BadgesManager.getInstance().refreshBadges();
					}

				} else {
					Toast.makeText(AcceptOrDenyMemberActivityBase.this, result.getHttpError(),
							Toast.LENGTH_SHORT).show();
				}
				actionFinished(result.isSuccessful());
			}

		};

		task.execute(params);
	}

	@Override
	public void onApproveAction(final User user) {
		// The No button has no listener and just closes the dialog; only Yes sends the request.
		new AlertDialog.Builder(AcceptOrDenyMemberActivityBase.this)
				.setTitle("Approve")
				.setMessage("Are you sure you want to approve this member?").setCancelable(true)
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						approve(user);

					}
				}).create().show();

	}

	@Override
	public void onDenyAction(final User user) {
		new AlertDialog.Builder(AcceptOrDenyMemberActivityBase.this)
				.setTitle("Deny")
				.setMessage("Are you sure you want to deny this member?").setCancelable(true)
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deny(user);
					}
				}).create().show();
	}

	/**
	 * Maps each action to the endpoint suffix that performAction formats into its URL.
	 */
	private enum ActionType {
		Approve(Consts.APPROVE_MEMBER_SUFFIX),
		Deny(Consts.DENY_MEMBER_SUFFIX);

		private String url;

		private ActionType(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

	}

}
