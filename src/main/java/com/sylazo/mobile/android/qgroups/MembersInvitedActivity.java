/*
 * Lists the members invited to an event with each one's response and an admin marker, and can turn
 * that whole list into a named minigroup of the event's group. onCreate reads the event and group
 * from the intent extras, fetches the event's members, sorts them and passes them to
 * MembersListViewAdapter. makeMinigroupClicked asks for a name and, when it is not blank,
 * createMiniGroup posts every member id; on success the local minigroup cache is marked stale and
 * the activity closes. One progress dialog is shown by both requests.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.MiniGroupModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MembersInvitedActivity extends GroupSearchableActivityBase {

	/**
	 * Sorted members from the last successful fetch; null before that, which makeMinigroupClicked
	 * checks.
	 */
	protected User[] mMembers;
	private ListView mMembersLV;
	private MembersListViewAdapter mMembersLVAdapter;
	private Event mEvent;
	private ProgressDialog mProgressDialog;
	private Group mGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEvent = (Event) getIntent().getSerializableExtra("news_item");
		mGroup = (Group) getIntent().getSerializableExtra("group_key");
		setContentView(R.layout.activity_members_invited);
		
		mMembersLV = (ListView) findViewById(R.id.membersLV);
		mMembersLVAdapter = new MembersListViewAdapter(getLayoutInflater());
		mMembersLV.setAdapter(mMembersLVAdapter);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		
		HttpRequestAsyncTask<MembersModel> getGroupMembersRequest = new HttpRequestAsyncTask<MembersModel>(
				String.format(Consts.BASE_URL + Consts.GET_MEMBERS_FOR_EVENT_SUFFIX, mEvent.getId()), HttpRequestAsyncTask.RequestType.GET, MembersModel.class) {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();
			}
			
			@Override
			protected void onPostExecute(ApiResponse<MembersModel> result) {
				if (mProgressDialog != null) mProgressDialog.dismiss();
				if (result.isSuccessful()) {
					
					// Arrays.asList wraps the response array, so Collections.sort orders it in
					// place by User's natural ordering.
					List<User> membersList = Arrays.asList(result.getResponse().getUsers());
					Collections.sort(membersList);
					
					// The sorted order is kept in mMembers and handed to the adapter.
					mMembers = membersList.toArray(new User[membersList.size()]);
					mMembersLVAdapter.refresh(mMembers);
				} else {
					Toast.makeText(MembersInvitedActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		getGroupMembersRequest.execute();
	}
	
	
	/**
	 * The minigroup is built from every loaded member; mMembers is null until the member request
	 * succeeds, and until then the button does nothing.
	 */
	public void makeMinigroupClicked(View v) {
		if (mMembers == null) {
			return;
		}
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_simple_input_layout, null);
		AlertDialog fieldNameDialog = new AlertDialog.Builder(this).setCancelable(true)
				.setMessage(R.string.please_insert_minigroup_name).setTitle("Minigroup").setView(dialogView)
				.setNegativeButton(R.string.cancel_button, null)
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String editTextVal = ((EditText)dialogView.findViewById(R.id.text)).getText().toString();
						// Trimming rejects a name made only of spaces; the dialog closes either
						// way and only a valid name starts the request.
						if (editTextVal != null && !editTextVal.trim().equals("")) {
							createMiniGroup(Arrays.asList(mMembers), editTextVal);
						} else {
							Toast.makeText(MembersInvitedActivity.this, R.string.minigroup_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();
						}
					}
				}).create();
		fieldNameDialog.show();
	}
	
	/**
	 * The database file name joins the signed-in user's first name and id, so a user with id 42
	 * gets the first name followed by "42.db".
	 */
	private DatabaseHelper createDatabaseHelper() {
		return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
	}

	/**
	 * Ids are joined by commas with none after the last, e.g. ids 3, 7 and 9 give "3,7,9"; an
	 * empty list sends an empty string.
	 */
	private void createMiniGroup(List<User> users, String name) {
		StringBuilder memberIDsSB = new StringBuilder();
		for(int i = 0; i < users.size(); ++i) {
			User u = users.get(i);
			memberIDsSB.append(u.getId());
			if (i != users.size() - 1) {
				memberIDsSB.append(",");
			}
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
		params.add(new BasicNameValuePair("groupID", mGroup.getId() + ""));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("memberIDs", memberIDsSB.toString()));
		

		HttpRequestAsyncTask<MiniGroupModel> createMiniGroupRequestTask = new HttpRequestAsyncTask<MiniGroupModel>(
				Consts.BASE_URL + Consts.ADD_MINIGROUP_SUFFIX, HttpRequestAsyncTask.RequestType.POST, MiniGroupModel.class) {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();
			}
			
			@Override
			protected void onPostExecute(ApiResponse<MiniGroupModel> result) {
				super.onPostExecute(result);
				if (mProgressDialog != null) mProgressDialog.cancel();
				if (result.isSuccessful()) {
					// The cached minigroups are marked for a refetch; addMinigroup would mark an
					// unfetched list as fetched with only this one in it.
					createDatabaseHelper().setUnfetchedMinigroups(mGroup.getId());
					MembersInvitedActivity.this.finish();
				} else {
					Toast.makeText(MembersInvitedActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		createMiniGroupRequestTask.execute(params);
	}
	
	
	/**
	 * Static, so it holds no reference to the activity; members is never null because refresh
	 * turns null into an empty array.
	 */
	static class MembersListViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MembersListViewAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		class ViewHolder {
			public TextView memberName;
			public TextView accepted;
			public TextView pending;
			public TextView declined;
		}
		private User[] members = new User[0];
		

		@Override
		public int getCount() {
			return members.length;
		}

		@Override
		public Object getItem(int index) {
			return members[index];
		}
		
		public void refresh(User[] members) {
			this.members = members == null ? new User[0] : members; 
			this.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int index) {
			// The member's id serves as the row id.
			return members[index].getId();
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_listview_event_member, parent, false);
				holder = new ViewHolder();
				holder.memberName = (TextView) convertView.findViewById(R.id.memberName);
				holder.accepted = (TextView) convertView.findViewById(R.id.eventAcceptedTV);
				holder.pending = (TextView) convertView.findViewById(R.id.eventPendingTV);
				holder.declined = (TextView) convertView.findViewById(R.id.eventDeclinedTV);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The last-row check comes first, so a list of one member gets the bottom-rounded
			// background, not the top one.
			if (index == members.length - 1) {
				convertView.setBackgroundResource(R.drawable.rounded_white_bkg_container_bottom);
			} else if (index == 0) {
				convertView.setBackgroundResource(R.drawable.rounded_white_bkg_container_top);
			} else {
				convertView.setBackgroundResource(R.color.white);
			}
			
			User member = (User) getItem(index);

			convertView.findViewById(R.id.memberKey).setVisibility(member.isAdmin() ? View.VISIBLE : View.GONE);
			// All three status views are hidden first because a recycled row may still show the
			// previous member's status; a status other than 0, 1 or 2 shows none.
			holder.declined.setVisibility(View.GONE);
			holder.accepted.setVisibility(View.GONE);
			holder.pending.setVisibility(View.GONE);
			// 0 = pending, 1 = accepted, 2 = declined
			switch (member.getEventStatus()) {
			case 0:
				holder.pending.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.accepted.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.declined.setVisibility(View.VISIBLE);
				break;		
			}
	
			// The photo is cached in memory and on disk; an empty URI shows the camera icon
			// instead.
			ImageLoader.getInstance().displayImage(member.getPhoto(), 
					(ImageView)convertView.findViewById(R.id.memeberPhoto), 
					new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_camera).cacheOnDisc(true).build());
			holder.memberName.setText(member.getFirstName() + " " + member.getLastName());
			
			return convertView;
		}
	}
}
