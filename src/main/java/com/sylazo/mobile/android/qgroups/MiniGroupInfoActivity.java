/*
 * Shows one minigroup's members in a checkable list and runs actions on the checked members:
 * remove them, text or email them, add new ones, or delete the whole minigroup. The minigroup and
 * its member list arrive as serializable intent extras. MembersAdapter sorts that same list in
 * place and keeps each row's check state on its User object, so getCheckedUsers and
 * getUncheckedUsers read the state straight from the users. Each server request shows the shared
 * progress dialog before it runs and closes it when it finishes. A successful request then updates
 * the local database and either rebuilds the list or returns a result to the caller.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.MiniGroup;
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
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Also handles member row clicks. mSearchWrapper, inherited from GroupSearchableActivityBase,
 * supplies the parent group passed on to other screens and used for database deletes.
 */
public class MiniGroupInfoActivity extends GroupSearchableActivityBase implements OnItemClickListener{

	/**
	 * onActivityResult checks this code, so only results from the add-members screen replace the
	 * current data.
	 */
	private static final int ADD_MEMBERS_REQUEST_CODE = 1;
	/**
	 * Created in onCreate and used after a successful member edit to store the server's membership
	 * list.
	 */
	private DatabaseHelper databaseHelper;
	
	private MiniGroup mMiniGroup;
	private ArrayList<User> mUsers;
	private ListView mListView;
	private ProgressDialog mProgressDialog;
	/**
	 * The current members go out to the add-members screen under this key, and the updated list
	 * comes back under the same key.
	 */
	public static final String ALREADY_ADDED_USERS_KEY = "already_added_users_key";
	private boolean isLoading;

	/**
	 * Each logged-in user gets a separate database file named from first name plus id, e.g. first
	 * name "Ann" and id 7 give "Ann7.db". If Settings holds no user, the chained calls throw
	 * NullPointerException.
	 */
	private DatabaseHelper createDatabaseHelper(){
		String dbName = Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db";
		
		Log.i(getLocalClassName(), "onCreate Initializing databasehelper for: "+dbName);
		
		return new DatabaseHelper(getApplicationContext(), dbName);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		databaseHelper = createDatabaseHelper();
		
		setContentView(R.layout.activity_minigroupinfo);
		setTitle("Minigroup");
		// One dialog is shared by the delete and edit requests. It is not cancelable, so the user
		// cannot leave it while a request runs.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		
		// Both casts trust the caller to have put a MiniGroup and an ArrayList of User under these
		// keys.
		mMiniGroup = (MiniGroup) getIntent().getSerializableExtra("minigroup_key");
		mUsers = (ArrayList<User>) getIntent().getSerializableExtra("minigroup_users_key");
		
		mListView = (ListView) findViewById(R.id.membersListView);
		mListView.setOnItemClickListener(this);
		
		initListView();
	}
	
	/**
	 * Clears every check flag first, so selections left on the User objects by an earlier screen
	 * do not show up as checked here. The new adapter also re-sorts mUsers in place.
	 */
	private void initListView() {
		((TextView)findViewById(R.id.miniGroupName)).setText(mMiniGroup.getName());

		for(User user: mUsers) {
			user.setChecked(false);
		}
	
		mListView.setAdapter(new MembersAdapter(mUsers, this));
	}

	/**
	 * Only the Yes button starts the deletion; No or cancelling just closes the dialog.
	 */
	public void deleteClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setCancelable(true).setTitle(mMiniGroup.getName())
			.setMessage("Do you really want to delete this minigroup?").setNegativeButton("No", null)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteMiniGroup();		
				}
			});
		
		builder.create().show();
	}

	private void deleteMiniGroup() {
		// The minigroup id is formatted into the delete URL suffix.
		HttpRequestAsyncTask<MiniGroup> task = new HttpRequestAsyncTask<MiniGroup>(String.format(Consts.BASE_URL + Consts.DELETE_MINIGROUP_SUFFIX, mMiniGroup.getId()), 
				HttpRequestAsyncTask.RequestType.POST, MiniGroup.class, true) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				mProgressDialog.show();
			}
			
			@Override
			protected ApiResponse<MiniGroup> doInBackground(
					List<NameValuePair>[] params) {
				// The parent class performs the request. The local delete happens here, on the
				// background thread, and only when the server reports success.
				ApiResponse<MiniGroup> response = super.doInBackground(params);
				if(response.isSuccessful()){
					DatabaseHelper dbHelper;
					// A missing logged-in user makes createDatabaseHelper throw
					// NullPointerException. The server response is then still returned, so
					// onPostExecute finishes normally without a local delete.
					try {
						dbHelper = createDatabaseHelper();
					} catch (NullPointerException e) {
						e.printStackTrace();
						return response;
					}
					// The local row is found by both the minigroup id and the parent group's id.
					dbHelper.deleteMinigroup(mMiniGroup.getId(), mSearchWrapper.getGroup().getId());
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(ApiResponse<MiniGroup> response) {
				super.onPostExecute(response);
				if(mProgressDialog!=null)
					mProgressDialog.cancel();
				// On success the deleted minigroup goes back to the caller with RESULT_OK and this
				// screen closes. On failure the HTTP error is shown and the screen stays open.
				if(response.isSuccessful()) {
					Intent intent = new Intent();
					intent.putExtra("minigroup_deleted_key", mMiniGroup);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					Toast.makeText(MiniGroupInfoActivity.this, response.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Needs at least one checked member. The confirmation text uses "member" when exactly one is
	 * checked and "members" otherwise.
	 */
	public void deleteMemberClicked(View v) {
		
		List<User> users = ((MembersAdapter)mListView.getAdapter()).getCheckedUsers();
	

		if(users.isEmpty()){
			Toast.makeText(this, "You must select at least one member to perform this action", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog deleteDialog = new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(getString(R.string.are_you_sure_you_want_to_delete, users.size() == 1?"member":"members"))
	 
		.setTitle("Remove")

		.setNegativeButton(R.string.cancel_button, null)
		.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDeleteMembers();
			}
		})
		.create();
		deleteDialog.show();

	}

	/**
	 * Sends the new membership rather than the removed ids. The server is told to keep only the
	 * unchecked users.
	 */
	public void doDeleteMembers() {
		

		List<User> remainingUsers = ((MembersAdapter)mListView.getAdapter()).getUncheckedUsers();
		if(remainingUsers!=null && remainingUsers.size()!=0) {
			
			// With unchecked ids 3 and 8 the builder holds "3,8,", and the substring below drops
			// the final comma to give "3,8". The list is known to be non-empty here, so there is
			// always a comma to drop.
			StringBuilder membersStringBuilder = new StringBuilder("");
			if(remainingUsers!=null && remainingUsers.size()>0){
				for(User user : remainingUsers){
					membersStringBuilder.append(user.getId()).append(",");
				}
			}
		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name",mMiniGroup.getName()));
			params.add(new BasicNameValuePair("memberIDs",membersStringBuilder.substring(0, membersStringBuilder.length()-1)));
			HttpRequestAsyncTask<MiniGroupModel> task = new HttpRequestAsyncTask<MiniGroupModel>(String.format(Consts.BASE_URL + Consts.EDIT_MINIGROUP_SUFFIX, mMiniGroup.getId()), 
					HttpRequestAsyncTask.RequestType.POST, MiniGroupModel.class) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					mProgressDialog.show();
				}
				
				@Override
				protected void onPostExecute(ApiResponse<MiniGroupModel> response) {
					super.onPostExecute(response);
					if(mProgressDialog!=null)
						mProgressDialog.dismiss();
					if(response.isSuccessful()) {
						
						// The server's minigroup replaces the local one, and its getUsers() holds
						// member ids as Long values.
						mMiniGroup = response.getResponse().getMiniGroup();
						// If the server reports no members, the list is emptied and the database
						// update is skipped.
						if(mMiniGroup.getUsers() == null || mMiniGroup.getUsers().length == 0){

							mUsers.clear();

							mListView.setAdapter(new MembersAdapter(mUsers, MiniGroupInfoActivity.this));
							return;
						}
						databaseHelper.setMinigroupUsers(mMiniGroup.getUsers(), mMiniGroup.getId());
						// drop local users that the server no longer lists in the minigroup
						List<User> usersToDelete = new ArrayList<User>();

						for(User user : mUsers){
							boolean stillMember = false;
							for(Long userId : mMiniGroup.getUsers()){
								// The cast unboxes the Long, so the ids are compared by value.
								if(user.getId() == (long) userId){
									stillMember = true;
									break;
								}
							}
							if(!stillMember){
								usersToDelete.add(user);
							}
						}
						// Removal happens only after the scan because removing from mUsers inside
						// the for-each over it would throw ConcurrentModificationException.
						if(usersToDelete.size() > 0){
							for(User user : usersToDelete){
								mUsers.remove(user);
							}
						}
				
						// A fresh adapter re-sorts the trimmed list and shows every row unchecked,
						// since the remaining users were unchecked to begin with.
						mListView.setAdapter(new MembersAdapter(mUsers, MiniGroupInfoActivity.this));
					}
					else {
						Toast.makeText(MiniGroupInfoActivity.this, response.getHttpError(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute(params);
		} else {
			// removing every member deletes the whole minigroup
			deleteMiniGroup();
		}
	}

	/**
	 * The add-members screen receives the current members, the minigroup and the search wrapper,
	 * and returns the updated pair through onActivityResult.
	 */
	public void addMemberClicked(View v) {
		Intent intent = new Intent(this, MinigroupAddMembersActivity.class);
		
		intent.putExtra(ALREADY_ADDED_USERS_KEY, mUsers);
		intent.putExtra("minigroup_key", mMiniGroup);
		intent.putExtra(GroupInfoActivity.SEARCH_WRAPPER_KEY, mSearchWrapper);
		startActivityForResult(intent, ADD_MEMBERS_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Replaces both the minigroup and the member list, then rebuilds the list, which clears
		// every check.
		if(resultCode == Activity.RESULT_OK && requestCode == ADD_MEMBERS_REQUEST_CODE && data!=null) {
			mMiniGroup = (MiniGroup) data.getSerializableExtra("minigroup_key");
			mUsers = (ArrayList<User>) data.getSerializableExtra(ALREADY_ADDED_USERS_KEY);		
			initListView();	
		}
	}
	
	
	public  void textClicked(View v) {
		if(!isLoading) {
			// Devices without telephony get a message and no SMS screen.
			if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Toast.makeText(this, "You cannot send an sms message from this device", Toast.LENGTH_SHORT).show();
				return;
			}
			MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
			List<User> users = adapter.getCheckedUsers();
			if(!users.isEmpty()) {
				// Numbers are joined with semicolons and users with blank or null phones are
				// skipped, e.g. phones "555" and "777" give "555;777;".
				StringBuilder addresses = new StringBuilder();
				for(User user: users) {
					Log.e("", "sendsmsto:"+user.getPhone());
					if(user.getPhone()!=null && !user.getPhone().trim().equals("")) {
						addresses.append(user.getPhone()).append(";");
					}
				}
				Log.e("", "sendsmsto:"+addresses);
				// The address string goes to whatever app handles the mms-sms type. If no app
				// handles it, ActivityNotFoundException is caught and a message is shown instead.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", addresses.toString());
				try {
					startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "No app on this device can send an sms message", Toast.LENGTH_SHORT).show();
				}
				return;
			}				
			Toast.makeText(this, "You must select at least one member or minigroup to perform this action", Toast.LENGTH_SHORT).show();	
		}
	}
	
	public void mailClicked(View v) {
		if(!isLoading) {
			MembersAdapter adapter = (MembersAdapter) mListView.getAdapter();
			List<User> users = adapter.getCheckedUsers();		
			if(!users.isEmpty()) {
				// The array is sized to the checked users; users without email are skipped, and
				// only the filled entries are sent.
				String[] addresses = new String[users.size()];
				int i=0;
				for(User user: users) {
					if(user.getEmail()!=null) {
						addresses[i] = user.getEmail();
						i++;
					}
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, "QGroups");
				intent.setType("text/plain");
				// With three checked users where one has no email, i ends at 2 and only the two
				// filled entries are copied.
				intent.putExtra(Intent.EXTRA_EMAIL, Arrays.copyOf(addresses, i));
				// A chooser lets the user pick the mail app and does not open one directly.
				startActivity(Intent.createChooser(intent, "Send Email"));
				return;
			}				
			Toast.makeText(this, "You must select at least one member or minigroup to perform this action", Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * Keeps the given list itself, so sorting it in place also reorders the activity's mUsers.
	 * Check state lives on each User.
	 */
	static class MembersAdapter extends BaseAdapter {
		
		private List<User> mListUsers;
		private LayoutInflater mInflater;
		/**
		 * One listener serves every row and finds its item through the checkbox's tag.
		 */
		private CheckboxCheckedListener mCheckedListener = new CheckboxCheckedListener(); 
		private static class UserHolder {
			protected TextView memberName;
			protected CheckBox checkbox;
		}
		
		/**
		 * A null list becomes an empty one, so getCount returns 0 rather than failing.
		 */
		public MembersAdapter(ArrayList<User> users, Context context) {
			mInflater = LayoutInflater.from(context);
			if(users == null){
				mListUsers = new ArrayList<User>();
			} else{
				mListUsers = users;
			}
			
			// sort by nickname, falling back to first name
			Collections.sort(mListUsers, new Comparator<User>() {

				@Override
				public int compare(User user0, User user1) {
					String comp1;
					String comp2;
					if(user0.getNickname() != null && !user0.getNickname().equals("")){
						comp1 = user0.getNickname();
					} else {
						comp1 = user0.getFirstName();
					}
					if(user1.getNickname() != null && !user1.getNickname().equals("")){
						comp2 = user1.getNickname();
					} else {
						comp2 = user1.getFirstName();
					}
					
					// Case is ignored, so a user with nickname "bob" sorts after a user with no
					// nickname and first name "Alice".
					return comp1.compareToIgnoreCase(comp2);
				}
			});
		}
		
		@Override
		public int getCount() {
			return mListUsers.size();
		}

		@Override
		public User getItem(int position) {
			return mListUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		/**
		 * Returns a background drawable: the last row gets the bottom
		 * rounded shape, all others the middle one.
		 */
		private int getRowBackground(int position){
			if(position == mListUsers.size()-1){
				return R.drawable.rounded_bkg_container_bottom_selector;
			}
			return R.drawable.rounded_bkg_container_middle_selector;
		}
		
		/**
		 * This and getUncheckedUsers together split mListUsers, so every user lands in exactly one
		 * of the two lists.
		 */
		public List<User> getCheckedUsers() {
			List<User> users = new ArrayList<User>();
			for(User user: mListUsers) {
				if(user.isChecked()) {
					users.add(user);
				}
			}	
			return users;
		}
		
		public List<User> getUncheckedUsers(){
			List<User> users = new ArrayList<User>();
			for(User user: mListUsers) {
				if(!user.isChecked()) {
					users.add(user);
				}
			}	
			return users;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			UserHolder holder;
			
			// Inflates a row only when none is recycled, and caches its views in a holder stored
			// as the row's tag.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.layout_listview_members_user_item, parent, false);
				holder = new UserHolder();
				holder.memberName = (TextView)convertView.findViewById(R.id.memberName);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.memberCheckbox);
				holder.checkbox.setOnCheckedChangeListener(mCheckedListener);
				convertView.setTag(holder);
			} else {
				holder = (UserHolder) convertView.getTag();
			}
			
			// Set on every bind because a recycled row may move between the last position and a
			// middle one.
			convertView.setBackgroundResource(getRowBackground(position));
			
			User user = getItem(position);
			
			// The key icon marks admins. It is looked up each time because the holder does not
			// cache it.
			View keyIcon = convertView.findViewById(R.id.memberKey);
			if(user.isAdmin())
				keyIcon.setVisibility(View.VISIBLE);
			else
				keyIcon.setVisibility(View.GONE);
			
			// Rows with no photo URI show the camera drawable, and loaded images are cached in
			// memory and on disc.
			ImageLoader.getInstance().displayImage(user.getPhoto(), (ImageView)convertView.findViewById(R.id.memeberPhoto), 
					new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_camera).cacheOnDisc(true).build());
			
			// The tag is set before setChecked, so on a recycled row the listener updates this
			// row's user, not the previously bound one.
			holder.checkbox.setTag(user);
			holder.checkbox.setChecked(user.isChecked());
			// The row shows first and last name, even though the list is sorted by nickname or
			// first name.
			holder.memberName.setText(user.getFirstName()+" "+user.getLastName());
			return convertView;
		}
		
		public  List<User> getMembers(){
			return mListUsers;
		}

		
		/**
		 * Writes the new check state onto whichever MiniGroup or User the checkbox is tagged with.
		 */
		private static class CheckboxCheckedListener implements OnCheckedChangeListener{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		
				if (buttonView.getTag() instanceof MiniGroup){
					((MiniGroup)buttonView.getTag()).setChecked(isChecked);
				} else if (buttonView.getTag() instanceof User){
					((User)buttonView.getTag()).setChecked(isChecked);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MembersAdapter adapter = (MembersAdapter)adapterView.getAdapter();
		User userClicked = adapter.getItem(position);
		Intent intent = new Intent(this, MemberFragmentActivity.class);
	
		boolean isLoggedUserAdmin = false;
		for(User user : adapter.getMembers()){
			if(user.getId() == Settings.getInstance().getUser().getId() && user.isAdmin()){
				isLoggedUserAdmin = true;
				break;
			}
		}
		intent.putExtra("user_admin_key", isLoggedUserAdmin);
		intent.putExtra("user_key", userClicked);
		intent.putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, mSearchWrapper);
		intent.putExtra("group_key", mSearchWrapper.getGroup());
		ArrayList<User> list = new ArrayList<User>();
		list.add(userClicked);
		intent.putExtra("users_key", list);
		startActivity(intent);
	}
}
