/*
 * Lets the user join a group either by posting a typed code or by searching groups by keyword and
 * tapping a result. Every edit to the keyword field cancels the previous search and starts a new
 * GET, whose groups refill GroupsAdapter. Tapping a result stores it in mGroup and fetches its
 * members. Unless the signed-in user's id is among them, ApplyForMembershipActivity then opens for
 * that group. The code path opens the same activity with the group the server returns. One
 * non-cancelable progress dialog is shared by the join and members tasks, and onDestroy cancels
 * the three task fields and dismisses that dialog.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupsModel;
import com.sylazo.mobile.android.qgroups.models.JoinModel;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JoinQGroupActivity extends CustomActionBarActivityBase {
    private EditText searchET;
    private ListView groupsLV;
    private GroupsAdapter groupsLVAdapter;
    /**
     * Holds the latest keyword search, so the next edit and onDestroy can cancel it.
     */
    private AsyncTask<List<NameValuePair>, Void, ApiResponse<GroupsModel>> searchTask;
    private Group mGroup;
    private String mCode;
    /**
     * Starts as an empty array, so the membership loop has nothing to scan before the first
     * response.
     */
    private User[] mMembers = new User[0];
    /**
     * Kept in fields so onDestroy can cancel whichever request is still running.
     */
    private HttpRequestAsyncTask<MembersModel> mMembersTask;
    private HttpRequestAsyncTask<JoinModel> mJoinTask;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_q_group);
        ((EditText) findViewById(R.id.groupCodeET)).setText(mCode);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Searching...");

        groupsLV = (ListView) findViewById(R.id.groupsLV);
        initSearchEditText();
    }

    public void codeClicked(View v) {
        List<NameValuePair> params = new ArrayList<>();

        // The code is posted exactly as typed, untrimmed, once it passes the blank check below.
        String code = ((EditText) findViewById(R.id.groupCodeET)).getText().toString();

        // A blank entry such as "   " sends no request and shows nothing.
        if (code != null && !code.trim().equals("")) {

            params.add(new BasicNameValuePair("code", code));

            mJoinTask = new HttpRequestAsyncTask<JoinModel>(Consts.BASE_URL + Consts.JOIN_GROUP_SUFFIX,
                    HttpRequestAsyncTask.RequestType.POST,
                    JoinModel.class) {

                @Override
                protected void onPreExecute() {
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(ApiResponse<JoinModel> res) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // On success, the returned group, has_code_key set to true and the server's
                    // isApproved value go to ApplyForMembershipActivity.
                    if (res.isSuccessful()) {
                        Intent intent = new Intent(JoinQGroupActivity.this, ApplyForMembershipActivity.class);
                        intent.putExtra("group_key", res.getResponse().getGroup());
                        intent.putExtra("has_code_key", true);
                        intent.putExtra("is_approved_key", res.getResponse().isApproved());
                        startActivity(intent);
                    } else {
                        Toast.makeText(JoinQGroupActivity.this, res.getHttpError(), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The single "code" pair is passed as the task's parameter list.
            mJoinTask.execute(params);
        }
    }

    public void initSearchEditText() {
        // Declared final so the focus listener below can toggle its visibility.
        final Button cancelSearch = (Button) findViewById(R.id.cancelSearch);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, and searchGroups then sees a blank
                // keyword and empties the list without a request.
                searchET.setText("");
            }
        });

        searchET = (EditText) findViewById(R.id.groupKeywordET);
        groupsLV = (ListView) findViewById(R.id.groupsLV);
        groupsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view,
                                    int position, long id) {
                // The tapped group is kept in mGroup because applyForMembership() reads it after
                // the members request returns.
                mGroup = ((GroupsAdapter) parent.getAdapter()).getItem(position);

                // The group id fills the placeholder in the members URL pattern.
                mMembersTask = new HttpRequestAsyncTask<MembersModel>(
                        String.format(Consts.BASE_URL + Consts.GET_MEMBERS_SUFFIX, mGroup.getId()),
                        HttpRequestAsyncTask.RequestType.GET, MembersModel.class) {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MembersModel> response) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        if (response.isSuccessful()) {
                            Log.d("", "Members request SUCCEDED: " + response.getResponse().toString());

                            // A response with no user list counts as a group with no members.
                            if (response.getResponse().getUsers() != null) {
                                mMembers = response.getResponse().getUsers();
                            } else {
                                mMembers = new User[0];
                            }
                            boolean notMember = true;
                            //check if user is allready a member or allready applied
                            for (int i = 0; notMember && (i < mMembers.length); i++) {
                                Log.d("Tag1", "" + Settings.getInstance().getUser().getId());
                                if (mMembers[i].getId() == Settings.getInstance().getUser().getId()) {
                                    notMember = false;
                                    if (mMembers[i].isApproved()) {
                                        Toast.makeText(JoinQGroupActivity.this, "You allready are a member of this group", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(JoinQGroupActivity.this, "You allready applied for this group", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            // Only when no member matched does the user go on to apply.
                            if (notMember) {
                                applyForMembership();
                            }
                        } else {
                            Log.d("", "Members request FAILED: " + response.getHttpError());
                            Toast.makeText(JoinQGroupActivity.this, response.getHttpError(), Toast.LENGTH_SHORT).show();
                        }

                    }

                };

                mMembersTask.execute();

            }
        });
        // The adapter starts with an empty array, so the list is blank until the first search
        // returns.
        groupsLVAdapter = new GroupsAdapter(new Group[0], this);
        groupsLV.setAdapter(groupsLVAdapter);


        // afterTextChanged fires after every edit, so each keystroke starts a fresh search.
        searchET.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                Log.d("after", s.toString());
                searchGroups(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        // The cancel button is visible only while the keyword field has focus.
        searchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelSearch.setVisibility(View.VISIBLE);
                } else {
                    cancelSearch.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Relies on mGroup having been set by the last list tap.
     */
    public void applyForMembership() {
        applyForMembership(mGroup);
    }

    /**
     * Unlike the code path, only the group is passed, with no has_code_key or approval extras.
     */
    public void applyForMembership(Group group) {
        Intent intent = new Intent(this, ApplyForMembershipActivity.class);
        intent.putExtra("group_key", group);
        startActivity(intent);
    }

    public void searchFinished(Group[] groups) {
        groupsLVAdapter.refresh(groups);
    }

    public void searchGroups(String keyword) {
        // AsyncTask skips onPostExecute for a cancelled task, so a slower earlier reply cannot
        // overwrite the results for the newer keyword.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // A blank keyword such as " " clears the list locally and sends no request.
        if (keyword.trim().equals("")) {
            groupsLVAdapter.refresh(new Group[0]);
        } else {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("keyword", keyword));

            searchTask = new HttpRequestAsyncTask<GroupsModel>(Consts.BASE_URL + Consts.SEARCH_GROUPS_SUFFIX,
                    HttpRequestAsyncTask.RequestType.GET, GroupsModel.class) {

                // Left empty so searching shows no progress dialog and typing is not blocked.
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(ApiResponse<GroupsModel> result) {
                    if (result.isSuccessful()) {
                        GroupsModel groupsResponse = result.getResponse();
                        // A null group array is accepted, because the adapter counts it as zero
                        // rows.
                        searchFinished(groupsResponse.getGroups());
                    } else {
                        Toast.makeText(JoinQGroupActivity.this, result.getHttpError(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            searchTask.execute(params);
        }
    }

    @Override
    protected void onDestroy() {
        // Running tasks are cancelled so their callbacks do not touch a destroyed activity's views
        // and dialog; a cancelled task never dismisses the dialog, so it is dismissed here.
        if ((searchTask != null) && (!searchTask.isCancelled())) {
            searchTask.cancel(true);
        }
        if ((mMembersTask != null) && (!mMembersTask.isCancelled())) {
            mMembersTask.cancel(true);
        }
        if ((mJoinTask != null) && (!mJoinTask.isCancelled())) {
            mJoinTask.cancel(true);
        }
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * List adapter over a plain Group array, which refresh replaces wholesale.
     */
    public static class GroupsAdapter extends BaseAdapter {
        private Group[] groups;
        private LayoutInflater mInflater;

        public GroupsAdapter(Group[] groups, Context context) {
            this.groups = groups;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null array yields zero rows instead of an exception.
            return groups == null ? 0 : groups.length;
        }

        @Override
        public Group getItem(int position) {
            return groups[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever refresh swaps the array.
            return position;
        }

        private static class ViewHolder {
            public TextView title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and keep their title view in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_lv_group, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.groupTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Group group = groups[position];
            holder.title.setText(group.getName());
            return convertView;
        }

        /**
         * Swaps in the new array and notifies the list to redraw; the array is stored as given,
         * not copied.
         */
        public void refresh(Group[] groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }
    }
}
