/*
 * Fetches all members of the group with one GET and keeps only the unapproved ones in the adapter.
 * Approve and Deny go to the base class's onApproveAction and onDenyAction, and the base class
 * reports back through actionFinished. mActionUser links the two: it records which row's button
 * started the action, so the right row can be removed when the result comes back.
 */
package com.sylazo.mobile.android.qgroups;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;

/**
 * Lists the group's members that are not approved yet, each with Approve and Deny buttons. A row
 * is dropped once its action succeeds.
 */
public class PendingMembersActivity extends AcceptOrDenyMemberActivityBase {

	private ArrayAdapter<User> mAdapter;
	private ListView mListView;
	/**
	 * The user whose approve or deny action is in flight. It is set before the base call and
	 * cleared only after a successful removal, and a later tap overwrites it.
	 */
	private User mActionUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_members);

		mGroup = (Group) getIntent().getSerializableExtra("group_key");
		// The title falls back to the group name when there is no settings object or the nickname
		// is null, empty or only whitespace; for example, a nickname of "  " gives the group name.
		String nickname = null;
		if (mGroup.getSettings() != null)
			nickname = mGroup.getSettings().getNickname();
		if (nickname == null || nickname.trim().equals(""))
			nickname = mGroup.getName();
		setTitle(nickname);

		mAdapter = new ArrayAdapter<User>(this, R.layout.layout_listview_pending_member) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated only when no recycled view is offered. The listeners are set
				// again on every call, so a reused row acts on the user it now shows.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.layout_listview_pending_member, parent, false);
				final User user = getItem(position);
				((TextView) convertView.findViewById(R.id.memberName)).setText(user.getFirstName() + " " + user.getLastName());
				convertView.findViewById(R.id.approveButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActionUser = user;
						onApproveAction(user);
					}
				});
				convertView.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActionUser = user;
						onDenyAction(user);
					}
				});
				return convertView;
			}
		};
		mListView = (ListView) findViewById(R.id.pendingMembersLV);
		mListView.setAdapter(mAdapter);

		fetchMembers();
	}

	private void fetchMembers() {
		HttpRequestAsyncTask<MembersModel> task = new HttpRequestAsyncTask<MembersModel>(Consts.BASE_URL
				+ String.format(Consts.GET_MEMBERS_SUFFIX, mGroup.getId()), HttpRequestAsyncTask.RequestType.GET,
				MembersModel.class) {

			@Override
			protected void onPostExecute(ApiResponse<MembersModel> result) {
				// Only members whose isApproved is false are added, and a null user array adds
				// nothing.
				if (result.isSuccessful()) {
					if (result.getResponse().getUsers() != null) {
						for (User user : result.getResponse().getUsers()) {
							if (!user.isApproved())
								mAdapter.add(user);
						}
					}
					// The empty view is attached only after a successful load, so the empty text
					// does not show while loading or after an error.
					mListView.setEmptyView(findViewById(R.id.emptyTV));
				} else {
					Toast.makeText(PendingMembersActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}

	@Override
	protected void actionFinished(boolean success) {
		// The row is removed only when the action succeeded and a user is recorded; on failure the
		// row stays and mActionUser keeps its value.
		if (success && mActionUser != null) {
			mAdapter.remove(mActionUser);
			mActionUser = null;
		}
	}
}
