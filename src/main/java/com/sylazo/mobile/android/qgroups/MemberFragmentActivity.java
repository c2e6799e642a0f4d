/*
 * Shows a group's members as swipeable profile pages, opening at the member the caller passed in,
 * with actions on the member shown: zoom the photo, remove them from the group, copy them into a
 * device contacts account, or edit. Pages and `mUsers` follow the same order, because the factory
 * builds page i from element i of that list, so each action reads
 * `mUsers.get(mPager.getCurrentItem())`. `onAccountsUpdated` fills `mAccounts`, which the sync
 * dialog lists; the listener is registered in `onCreate` and removed in `onDestroy`. One shared
 * `ProgressDialog` covers both the network delete and the background contact write.
 */
package com.sylazo.mobile.android.qgroups;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.NullNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.ContactUtils;
import com.sylazo.mobile.android.qgroups.utils.ContactUtils.AccountData;
import com.sylazo.mobile.android.qgroups.utils.FragmentFactory;
import com.sylazo.mobile.android.qgroups.utils.Settings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MemberFragmentActivity extends GroupSearchableFragmentActivityBase implements OnAccountsUpdateListener {
	private Group mGroup;
	private ArrayList<User> mUsers;
	private ScreenSlidePagerAdapter<MemberProfileFragment> mPagerAdapter;
	private ViewPager mPager;
	private ProgressDialog mProgressDialog;
	private ArrayList<AccountData> mAccounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_profile);

		// Passing true makes `AccountManager` call `onAccountsUpdated` at once with the current
		// accounts, so `mAccounts` is filled before the sync button can be used. The null handler
		// means callbacks run on the main thread.
		AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
		// Both calls set static state of `MemberProfileFragment`, so they must run before the
		// adapter below creates any page.
		MemberProfileFragment.resetFirstTime();
		boolean isAdmin = getIntent().getBooleanExtra(MembersActivity.USER_ADMIN_KEY, false);
		MemberProfileFragment.setMainUserAdmin(isAdmin);
		
		mUsers = (ArrayList<User>) getIntent().getSerializableExtra(MembersActivity.USERS_KEY);
		User firstUser = (User) getIntent().getSerializableExtra(MembersActivity.USER_KEY);

		mGroup = (Group) getIntent().getSerializableExtra(MembersActivity.GROUP_KEY);
		String nickname = null;
		if (mGroup.getSettings() != null)
			nickname = mGroup.getSettings().getNickname();
		// The title falls back to the group name when there is no nickname or it is blank, e.g. "
		// " trims to "".
		if (nickname == null || nickname.trim().equals(""))
			nickname = mGroup.getName();
		setTitle(nickname);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Syncing...");
		mProgressDialog.setCancelable(false);

		MemberFragmentFactory fragmentFactory = new MemberFragmentFactory(mUsers, mGroup);

		// Finds the tapped member's page by id, e.g. ids [4, 9, 2] with `firstUser` id 9 gives 1.
		// If no id matches, `startIndex` ends equal to `mUsers.size()`.
		int startIndex = 0;
		for (User u : mUsers) {
			if (u.getId() == firstUser.getId())
				break;
			startIndex++;
		}

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setCurrentItem(startIndex);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The adapter tracks only instantiated pages, so a selected page whose fragment is
				// not held yields null and is not loaded.
				if (mPagerAdapter.getFragment(position) != null)
					mPagerAdapter.getFragment(position).load();
			}
		});

		mPagerAdapter = new ScreenSlidePagerAdapter<MemberProfileFragment>(getSupportFragmentManager(), fragmentFactory);
		mPager.setAdapter(mPagerAdapter);
		// Setting the page after the adapter is attached opens the pager at the tapped member.
		mPager.setCurrentItem(startIndex);
	}

	public void zoomClicked(View view) {
		User user = mUsers.get(mPager.getCurrentItem());
		// Nothing happens when the member has no photo URL or an empty one.
		if (user.getPhoto() != null && !user.getPhoto().equals("")) {
			Intent zoomIntent = new Intent(this, ViewPhotoActivity.class);
			zoomIntent.putExtra(ViewPhotoActivity.PHOTO_URL_KEY, user.getPhoto());
			startActivity(zoomIntent);
		}
	}

	/**
	 * Replaces the entry with the same id at its old index, so page positions still line up with
	 * the list. Unknown ids are ignored, and pages already built keep the user in their own
	 * arguments.
	 */
	public void updateUser(User user) {
		int userIndex = -1;
		for (int i = 0; i < mUsers.size(); i++) {
			if (user.getId() == mUsers.get(i).getId()) {
				userIndex = i;
				break;
			}
		}

		if (userIndex != -1) {
			mUsers.remove(userIndex);
			mUsers.add(userIndex, user);
		}
	}

	public void deleteMemberClicked(View view) {
		final User user = mUsers.get(mPager.getCurrentItem());
		// Removing yourself (same id as the logged-in user) is refused. Admins are refused until
		// their rights are revoked. Anyone else is removed only after confirmation.
		if (user.getId() == Settings.getInstance().getUser().getId()) {
			Toast.makeText(this, "You cannot remove yourself", Toast.LENGTH_SHORT).show();
		} else if (user.isAdmin()) {
			Toast.makeText(this, "You must revoke admin rights first", Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(true).setTitle("Remove member")
					.setMessage("Are you sure you want to remove this member?").setNegativeButton("No", null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doDelete(user);
						}
					});
			dialog.create().show();
		}
	}

	DatabaseHelper createDatabaseHelper() {
		// The database file is named after the logged-in user's first name followed by their id,
		// e.g. "Ann" and 42 give "Ann42.db".
		return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
	}

	private void doDelete(final User user) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberID", "" + user.getId()));
		// The group id is formatted into the delete URL, and the member id goes as the "memberID"
		// POST field. `NullNode` is used because no response body is read.
		HttpRequestAsyncTask<NullNode> task = new HttpRequestAsyncTask<NullNode>(String.format(Consts.BASE_URL + Consts.DELETE_MEMBER_SUFFIX, mGroup.getId()), HttpRequestAsyncTask.RequestType.POST, NullNode.class, true) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.setMessage("Deleting...");
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(ApiResponse<NullNode> jsonResponse) {
				super.onPostExecute(jsonResponse);
				mProgressDialog.dismiss();

				// On success the member is dropped locally, the cached member list is marked for a
				// refetch, and a new adapter is built, because the old factory and the fragments it
				// cached still refer to the old positions.
				if (jsonResponse.isSuccessful()) {
					createDatabaseHelper().setUnfetchedUsers(mGroup.getId());
					for (int i = 0; i < mUsers.size(); i++) {
						if (user.getId() == mUsers.get(i).getId()) {
							mUsers.remove(i);
							// Stops at the first match, so only one entry is removed even if ids
							// repeat.
							break;
						}
					}

					MemberFragmentFactory factory = new MemberFragmentFactory(mUsers, mGroup);

					MemberProfileFragment.resetFirstTime();

					mPagerAdapter = new ScreenSlidePagerAdapter<MemberProfileFragment>(getSupportFragmentManager(), factory);
					mPager.setAdapter(mPagerAdapter);

				}
			}
		};
		task.execute(params);
	}

	public void syncClicked(View view) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("Select Account");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MemberFragmentActivity.this, android.R.layout.select_dialog_singlechoice);

		// This returns before anything is shown when no device account is known. The dialog lists
		// account names in `mAccounts` order, so the tapped index `which` picks the same entry
		// from `mAccounts`.
		if (mAccounts == null || mAccounts.isEmpty()) {
			Toast.makeText(this, "You need a registered account on this device in order to perform this action", Toast.LENGTH_SHORT).show();
			return;
		}

		// The member is captured when the dialog opens, so swiping before choosing an account does
		// not change who is synced.
		final User userToSync = mUsers.get(mPager.getCurrentItem());

		for (final AccountData account : mAccounts) {
			arrayAdapter.add(account.getName());
		}

		builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addContacts(userToSync, mAccounts.get(which));
			}
		});
		builderSingle.create().show();
	}

	private void addContacts(final User user, final AccountData accountData) {
		mProgressDialog.setMessage("Syncing");
		mProgressDialog.show();
		// The contact write runs off the UI thread. Any exception it throws only turns the toast
		// into "Sync Failed". Dismissing the dialog and showing the toast go back through
		// `runOnUiThread`.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = "Sync Completed";
				try {
					ContactUtils.createContactEntry(user, accountData, MemberFragmentActivity.this);
				} catch (Exception e) {
					message = "Sync Failed";
				}
				final String result = message;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						Toast.makeText(MemberFragmentActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	public void editClicked(View view) {
		Intent editIntent = new Intent(this, UserProfileActivity.class);

		editIntent.putExtra("group_key", mGroup);
		editIntent.putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, mSearchWrapper);
		// Request code 1 is what `onActivityResult` matches to take back the edited group.
		startActivityForResult(editIntent, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only a successful edit that returns data replaces `mGroup` and reloads the current
			// page. Other results leave the screen unchanged.
			if (requestCode == 1 && data != null) {
				mGroup = (Group) data.getSerializableExtra("group_key");
				mPagerAdapter.getFragment(mPager.getCurrentItem()).reload();
			}
		}
	}

	/**
	 * Keeps the fragments it creates or restores by position so the activity can reach live pages;
	 * entries are dropped in destroyItem so the array only holds fragments the pager still has.
	 */
	static class ScreenSlidePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
		private FragmentFactory factory;

		/**
		 * Maps pager position to fragment. It is filled by `getItem` and `instantiateItem` and
		 * cleared by `destroyItem`.
		 */
		private SparseArray<T> fragments = new SparseArray<T>();

		@SuppressWarnings("hiding")
		public ScreenSlidePagerAdapter(FragmentManager fm, FragmentFactory factory) {
			super(fm);
			this.factory = factory;
		}

		public T getItem(int position) {
			// A cached fragment is reused for its position. Otherwise the factory builds one and
			// it is cached.
			Fragment fragment = fragments.get(position);

			if (fragment == null) {
				fragment = factory.create(position);
				fragments.append(position, (T) fragment);
			}
			return (T) fragment;
		}

		public T getFragment(int position) {
			// Returns null for any position the pager does not currently hold.
			return fragments.get(position, null);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored from saved state (e.g. after a rotation) come back here without getItem.
			T fragment = (T) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// The page count comes from the factory, so it follows the user list the factory was
			// built with.
			return factory.getCount();
		}
	}

	/**
	 * Builds one `MemberProfileFragment` per index, passing that user and the group as
	 * serializable arguments.
	 */
	private static class MemberFragmentFactory extends FragmentFactory<User> {
		private Group group;

		public MemberFragmentFactory(ArrayList<User> array, Group group) {
			super(array);
			this.group = group;
		}

		public Fragment create(int index) {
			MemberProfileFragment fragment = new MemberProfileFragment();
			Bundle args = new Bundle();
			args.putSerializable(MemberProfileFragment.USER_KEY, array.get(index));
			args.putSerializable(MemberProfileFragment.GROUP_KEY, group);
			fragment.setArguments(args);
			return fragment;
		}
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		if (mAccounts == null)
			mAccounts = new ArrayList<AccountData>();
		// Each callback rebuilds the list from scratch, so repeated updates never duplicate
		// entries.
		mAccounts.clear();

		Context context = this;

		AuthenticatorDescription[] accountTypes = AccountManager.get(context).getAuthenticatorTypes();

		// Build the list of account data for every account on the device
		for (int i = 0; i < accounts.length; i++) {
			final String systemAccountType = accounts[i].type;

			final AuthenticatorDescription ad = ContactUtils.getAuthenticatorDescription(systemAccountType, accountTypes);

			final AccountData data = new AccountData(accounts[i].name, ad, context);
			mAccounts.add(data);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops account callbacks from reaching the destroyed activity.
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
		// A delete or sync still running when the screen goes must not leave its dialog on the dead
		// window.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
}
