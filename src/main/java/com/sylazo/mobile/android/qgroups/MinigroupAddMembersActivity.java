/*
 * Lets the user pick group members to add to a minigroup and posts the new member list to the
 * server. onCreate reads the minigroup and its current members from the launching intent, then
 * fills the list with approved group members who are not yet in it. Checked state lives on each
 * User object: the row checkboxes write it and getCheckedUsers reads it back. doneClicked asks for
 * confirmation and doAddUsers sends the request. On success the returned members are stored in the
 * per-user database, and the updated minigroup and member list go back to the caller as the
 * activity result.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MinigroupAddMembersActivity extends GroupSearchableActivityBase implements
        AdapterView.OnItemClickListener {
    /**
     * Members already in the minigroup, taken from the intent. They are hidden from the list and
     * appended to the checked users in each add request, so the posted id list holds both.
     */
    private ArrayList<User> mAlreadyAddedUsers;
    private ListView mListView;
    private MiniGroup mMiniGroup;
    /**
     * Created once in onCreate and not cancelable, so it covers the screen from the start of the
     * request until onPostExecute dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /*
     * (non-Javadoc)
     * @see com.sylazo.mobile.android.qgroups.GroupSearchableActivityBase#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minigroup_add_memebers);
        setTitle("Add members");
        // Cast without a check, so the caller must pass an ArrayList of User under this key;
        // populateListMembers and doAddUsers both iterate it.
        mAlreadyAddedUsers = (ArrayList<User>) getIntent().getSerializableExtra(
                MiniGroupInfoActivity.ALREADY_ADDED_USERS_KEY);
        // Supplies the name and id used to build the edit request.
        mMiniGroup = (MiniGroup) getIntent().getSerializableExtra("minigroup_key");
        mListView = (ListView) findViewById(R.id.membersListView);
        mListView.setOnItemClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);
        // Relies on mSearchWrapper from the base class, whose onCreate has already run above.
        populateListMembers();
    }

    /**
     * Lists every member from mSearchWrapper except those whose id matches a user in
     * mAlreadyAddedUsers. The comparison is by id, not object identity, so a copied user with the
     * same id is still excluded.
     * Pending applicants are left out, as the Members tab leaves them out.
     */
    private void populateListMembers() {
        ArrayList<User> users = new ArrayList<User>();
        User[] allUsers = mSearchWrapper.getMembers();
        for (User user : allUsers) {
            boolean added = false;
            for (User addedUser : mAlreadyAddedUsers) {
                // For example, a group member with id 12 is dropped when any already-added user
                // also has id 12, even if that member is approved.
                if (addedUser.getId() == user.getId()) {
                    added = true;
                    break;
                }
            }
            if (!added && user.isApproved()) {
                users.add(user);
            }
        }
        // A fresh adapter is built on every call, and each row's checked state starts from
        // whatever its User object carries.
        mListView.setAdapter(new MembersAdapter(this, users));
    }

    /**
     * Takes a View so it can serve as a click handler. With nothing checked it just closes without
     * setting a result; otherwise it asks for confirmation, and only the positive button goes on
     * to doAddUsers.
     */
    public void doneClicked(View v) {
        List<User> users = ((MembersAdapter) mListView.getAdapter()).getCheckedUsers();
        if (users == null || users.isEmpty()) {
            finish();
        } else {
            // The message picks singular or plural: one checked user gives "member", and two or
            // more give "members".
            AlertDialog addDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(
                            getString(R.string.are_you_sure_you_want_to_add_this_members,
                                    users.size() == 1 ? "member" : "members")).setTitle("Add")
                    .setNegativeButton(R.string.cancel_button, null)
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doAddUsers();
                        }
                    }).create();
            addDialog.show();
        }
    }

    /**
     * Each signed-in user has a database named by first name followed by id, so cached data is
     * kept per account; for example, first name Sam with id 7 gives Sam7.db.
     */
    private DatabaseHelper createDatabaseHelper() {
        return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
    }

    private void doAddUsers() {
        // Re-reads the checked users instead of reusing the list shown in the dialog, so the
        // request reflects the checkboxes at the moment the user confirmed.
        final ArrayList<User> allUsers = ((MembersAdapter) mListView.getAdapter())
                .getCheckedUsers();
        if (allUsers == null || allUsers.size() == 0) {
            finish();
        } else {
            // Merges the new users with the existing ones so memberIDs lists the whole intended
            // membership. This merged list is also what gets returned to the caller.
            allUsers.addAll(mAlreadyAddedUsers);
            StringBuilder membersStringBuilder = new StringBuilder("");
            if ((allUsers != null) && (allUsers.size() > 0)) {
                for (User u : allUsers) {
                    membersStringBuilder.append(u.getId());
                    membersStringBuilder.append(",");
                }
            }
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", mMiniGroup.getName()));
            // Drops the trailing comma. For checked ids 5 and 9 plus existing id 3, the builder
            // holds "5,9,3," and this sends "5,9,3". The else branch guarantees at least one id,
            // so length minus one is never negative.
            params.add(new BasicNameValuePair("memberIDs", membersStringBuilder.substring(0,
                    membersStringBuilder.length() - 1)));
            // Formats the minigroup id into the edit endpoint template; the POST response is
            // parsed into a MiniGroupModel.
            HttpRequestAsyncTask<MiniGroupModel> addRequest = new HttpRequestAsyncTask<MiniGroupModel>(
                    String.format(Consts.BASE_URL + Consts.EDIT_MINIGROUP_SUFFIX, mMiniGroup.getId()),
                    HttpRequestAsyncTask.RequestType.POST, MiniGroupModel.class) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgressDialog.show();
                }

                @Override
                protected void onPostExecute(ApiResponse<MiniGroupModel> result) {
                    super.onPostExecute(result);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // On failure the progress dialog is already dismissed, a toast shows the HTTP
                    // error, and the activity stays open so the user can try again.
                    if (result.isSuccessful()) {
                        // Caches the member list the server returned, not the locally merged one,
                        // under this minigroup's id.
                        createDatabaseHelper().setMinigroupUsers(result.getResponse().getMiniGroup().getUsers(), mMiniGroup.getId());
                        Intent intent = new Intent();
                        // The caller receives the server's updated minigroup and the merged user
                        // list, under the same keys it used to launch this screen.
                        intent.putExtra("minigroup_key", result.getResponse().getMiniGroup());
                        intent.putExtra(MiniGroupInfoActivity.ALREADY_ADDED_USERS_KEY, allUsers);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(MinigroupAddMembersActivity.this, result.getHttpError(),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            };
            addRequest.execute(params);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Adapter over a fixed list of candidate users. Each row shows a name, a photo and a checkbox
     * whose state is stored on the User itself, so it survives row recycling and scrolling.
     */
    static class MembersAdapter extends BaseAdapter {
        private ArrayList<User> mMembers;
        private LayoutInflater mInflater;
        /**
         * One listener is shared by every row; it finds the user through the checkbox's tag rather
         * than by position.
         */
        private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getView sets the tag before setChecked, so rebinding a recycled row only writes
                // the new user's own state back to it.
                if (buttonView.getTag() instanceof User) {
                    ((User) buttonView.getTag()).setChecked(isChecked);
                }
            }
        };

        public MembersAdapter(Context context, ArrayList<User> members) {
            mMembers = members;
            mInflater = LayoutInflater.from(context);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mMembers == null ? 0 : mMembers.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public User getItem(int position) {
            return mMembers.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Positions serve as item ids; rows are not keyed by user id here.
            return position;
        }

        /**
         * Returns a new list that is empty rather than null when there are no members or none are
         * checked. doAddUsers adds to it without changing mMembers.
         */
        private ArrayList<User> getCheckedUsers() {
            ArrayList<User> users = new ArrayList<User>();
            if (mMembers != null && mMembers.size() > 0) {
                for (User user : mMembers) {
                    if (user.isChecked()) {
                        users.add(user);
                    }
                }
            }
            return users;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.layout_listview_members_user_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.memberName);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.memberCheckbox);
                holder.imageview = (ImageView) convertView.findViewById(R.id.memeberPhoto);
                // Attached once when the row is inflated; recycled rows keep the same listener.
                holder.checkbox.setOnCheckedChangeListener(mCheckedListener);
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.drawable.rounded_bkg_container_middle_selector);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            User user = getItem(position);
            holder.name.setText(user.getFirstName() + " " + user.getLastName());
            // A null or empty photo uri shows the camera icon, and images are cached both in
            // memory and on disk.
            ImageLoader.getInstance().displayImage(user.getPhoto(), holder.imageview,
                    new DisplayImageOptions.Builder().cacheInMemory(true)
                            .showImageForEmptyUri(R.drawable.ic_camera).cacheOnDisc(true).build());
            // The new user is tagged before its state is restored, so the listener cannot copy
            // this state onto the row's previous user.
            holder.checkbox.setTag(user);
            holder.checkbox.setChecked(user.isChecked());
            return convertView;
        }

        public ArrayList<User> getMembers() {
            return mMembers;
        }

        private static class ViewHolder {
            TextView name;
            CheckBox checkbox;
            ImageView imageview;
        }
    }
}
