/*
 * Shows a search screen over the members, events and notes carried in the SearchWrapper intent
 * extra, and filters them live as the user types in the action-bar search field. SearchAdapter
 * rebuilds its filtered lists and section-header positions on each text change, then lays the list
 * out as members, events and notes, each section led by a header row. Checking members through the
 * adapter calls back into the activity, which shows or hides the make-minigroup button. That
 * button collects the checked members, asks for a name and POSTs a new minigroup. Tapping a row
 * opens either the member screen or the note/event viewer.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.MiniGroupModel;
import com.sylazo.mobile.android.qgroups.models.News;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.models.SearchWrapper;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.OnMembersSelectedListener;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, OnMembersSelectedListener {
	private EditText searchEditText;
	/**
	 * Deserialized from the launching intent; it supplies the adapter's arrays, the group id for
	 * minigroup creation and the extras passed on when a row is opened.
	 */
	private SearchWrapper mSearchWrapper;
	private ListView mSearchListView;
	private SearchAdapter mAdapter;
	/**
	 * Created once in onCreate and shown and cancelled around each minigroup request; it is not
	 * cancelable, so the user cannot dismiss it while a request runs.
	 */
	private ProgressDialog mProgressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false); 
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_search);
		setContentView(R.layout.activity_search);
		mProgressDialog  = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");

		searchEditText = (EditText) actionBar.getCustomView().findViewById(R.id.searchEditText);
		findViewById(R.id.searchClear).setOnClickListener(this);
		findViewById(R.id.searchMakeMinigroup).setOnClickListener(this);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("", "aftertextchanged: " + s.toString());		
				// Every edit, including clearing the field, re-runs the full filter; an empty
				// string produces an empty list rather than showing everything.
				mAdapter.setSearch(s.toString());
			}
		});
		mSearchWrapper = (SearchWrapper) getIntent().getSerializableExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY); 
		mSearchListView = (ListView)findViewById(R.id.searchListView);
		mSearchListView.setOnItemClickListener(this);
		mAdapter = new SearchAdapter(this, mSearchWrapper, this);
		mSearchListView.setAdapter(mAdapter);
		Log.e("", "searchdebug" + mSearchWrapper);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.searchClear)
			searchEditText.setText("");
		else if(v.getId() == R.id.searchMakeMinigroup){
			makeMinigroup();
		}
	}

	/**
	 * Captures the checked users when the dialog opens, not when Add is pressed. Changes to the
	 * check boxes while the dialog is showing are not sent.
	 */
	private void makeMinigroup() {
		final ArrayList<User> users = ((SearchAdapter)mSearchListView.getAdapter()).getCheckedUsers();
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_simple_input_layout, null);
		AlertDialog fieldNameDialog = new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.please_insert_minigroup_name)
		.setTitle("Minigroup")
		.setView(dialogView)
		.setNegativeButton(R.string.cancel_button, null)
		.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = ((EditText)dialogView.findViewById(R.id.text)).getText().toString();
				// Only a blank check is applied here: "  Team " passes and is sent untrimmed,
				// while "   " shows the empty-name toast and nothing is created.
				if(text!=null && !text.trim().equals("")){
					createMiniGroup(users, text);
				}else{
					Toast.makeText(SearchActivity.this, R.string.minigroup_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();
				}

			}
		})
		.create();
		fieldNameDialog.show();
	}

	private DatabaseHelper createDatabaseHelper() {
		// The database file is per signed-in user, named by first name plus id; for example, first
		// name "Ann" and id 12 give "Ann12.db".
		return new DatabaseHelper(getApplicationContext(), Settings.getInstance().getUser().getFirstName() + Settings.getInstance().getUser().getId() + ".db");
	}

	private void createMiniGroup(List<User> users, String name){
		// Joins member ids with commas and no trailing comma; ids 4, 7 and 9 give "4,7,9". An
		// empty selection gives an empty string.
		StringBuilder userIds = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			userIds.append(user.getId());
			if(i!=users.size()-1)
				userIds.append(",");
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("groupID", mSearchWrapper.getGroup().getId() + ""));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("memberIDs", userIds.toString()));
		new HttpRequestAsyncTask<MiniGroupModel>(Consts.BASE_URL + Consts.ADD_MINIGROUP_SUFFIX, HttpRequestAsyncTask.RequestType.POST, MiniGroupModel.class){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();
			}
			@Override
			protected void onPostExecute(ApiResponse<MiniGroupModel> result) {
				super.onPostExecute(result);
				// The progress dialog is closed before the result is inspected, so it is dismissed
				// on both success and failure.
				if(mProgressDialog != null)
					mProgressDialog.cancel();
				if(result.isSuccessful()){
					MiniGroupModel res = result.getResponse();
					// The cached minigroups are marked for a refetch (see MembersInvitedActivity).
					createDatabaseHelper().setUnfetchedMinigroups(mSearchWrapper.getGroup().getId());
					Toast.makeText(SearchActivity.this, res.getMiniGroup() + " created", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SearchActivity.this, result.getHttpError(), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(params);
	}
	
	/**
	 * Flattens three filtered lists into one ListView with header rows. The header positions
	 * computed in setSearch drive getItemViewType, isEnabled and getItem, so all three must agree
	 * on the same layout.
	 */
	static class SearchAdapter extends BaseAdapter {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_EVENT = 1;
		private static final int TYPE_NOTE = 2;
		private static final int TYPE_MEMBER = 3;
		
		/**
		 * Full, unfiltered arrays taken from the SearchWrapper. They are never modified, and any
		 * of them may be null.
		 */
		private Event[] mEvents;
		private User[] mMembers;
		private Note[] mNotes;

		/**
		 * Package-visible and returned directly by getFilteredMembers, so callers share this same
		 * list, which setSearch clears and refills.
		 */
		ArrayList<User> mFilteredMembers = new ArrayList<User>();
		private ArrayList<Event> mFilteredEvents = new ArrayList<Event>();
		private ArrayList<Note> mFilteredNotes = new ArrayList<Note>();

		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		OnMembersSelectedListener mOnMembersSelectedListener;
		/**
		 * Absolute list positions of each section's header row; -1 means that section is absent
		 * for the current search.
		 */
		private int mMembersHeaderPosition = -1;
		private int mEventsHeaderPosition = -1;
		private int mNotesHeaderPosition = -1;

		public SearchAdapter(Context context, SearchWrapper searchWrapper, OnMembersSelectedListener listener) {
			mInflater = LayoutInflater.from(context);
			this.mEvents = searchWrapper.getEvents();
			this.mNotes = searchWrapper.getNotes();
			this.mMembers = searchWrapper.getMembers();
			mImageLoader = ImageLoader.getInstance();
			mOnMembersSelectedListener = listener;
			setSearch(null);		
		}

		private Comparator<Event> mEventsComparator = new Comparator<Event>() {
			@Override
			public int compare(Event lEvent, Event rEvent) {
				return lEvent.getName().compareToIgnoreCase(rEvent.getName());
			}
		};
		
		private Comparator<Note> mNoteComparator = new Comparator<Note>() {
			@Override
			public int compare(Note lhs, Note rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		};
		
		private Comparator<User> mMembersComparator = new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());
			}
		};
		
		/**
		 * Case-insensitive substring match, for example "ann" matches "Joanna". A null name or key
		 * never matches, so members with a null last name can still match on their first name.
		 */
		private static boolean contains(final String original,
				final String key) {
			if (original == null || key == null)
				return false;
			if(key == "")
				return true;
			return original.toLowerCase().contains(key.toLowerCase());
		}
		
		public ArrayList<Event> getFilteredEvents() {
			return mFilteredEvents;
		}
		
		public ArrayList<User> getFilteredMembers() {
			return mFilteredMembers;
		}
		
		public ArrayList<Note> getFilteredNotes() {
			return mFilteredNotes;
		}
		
		/**
		 * Rebuilds all three filtered lists and header positions from scratch and then notifies
		 * the list. A null or empty search word leaves every list empty and every header at -1, so
		 * getCount returns 0.
		 */
		public void setSearch(String searchWord){
			mFilteredMembers.clear();
			mFilteredEvents.clear();
			mFilteredNotes.clear();
			mMembersHeaderPosition = -1;
			mEventsHeaderPosition = -1;
			mNotesHeaderPosition = -1;

			if (searchWord == null || searchWord.equals("")) {
				notifyDataSetChanged();
				return;
			}

			if(mMembers != null && mMembers.length > 0){
				for (User user : mMembers) {
					final String lastName = user.getLastName();
					final String firstName = user.getFirstName();
					if (contains(firstName, searchWord) || contains(lastName, searchWord))
						mFilteredMembers.add(user);
				}
			}

			if (mNotes != null && mNotes.length > 0) {
				for (Note note : mNotes) {
					final String noteName = note.getName();
					if (contains(noteName, searchWord)) {
						mFilteredNotes.add(note);
					}
				}
			}

			if(mEvents != null && mEvents.length > 0){
				for (Event event : mEvents) {
					final String eventName = event.getName();
					if (contains(eventName, searchWord)) {
						mFilteredEvents.add(event);
					}
				}
			}

			// Each section is sorted alphabetically by name, ignoring case; members are sorted by
			// first name only.
			Collections.sort(mFilteredEvents, mEventsComparator);
			Collections.sort(mFilteredMembers, mMembersComparator);
			Collections.sort(mFilteredNotes, mNoteComparator);
			
			// Sections are ordered members, events, notes; each non-empty one starts with a header row
			if(mFilteredMembers.size()>0){
				mMembersHeaderPosition = 0;
			}
			
			// Worked layout for 2 members, 3 events and 1 note: the members header is at 0 with
			// members at 1–2, the events header is at 3 with events at 4–6, and the notes header
			// is at 2+3+2=7 with the note at 8.
			mEventsHeaderPosition = mFilteredEvents.size() != 0 ?
					(mFilteredMembers.size() == 0 ? 0 : mFilteredMembers.size()+1)
					: -1;
			
			if(mFilteredNotes.size()>0 ){
				if(mFilteredEvents.size() == 0 && mFilteredMembers.size() == 0){
					mNotesHeaderPosition = 0;
				}else if(mFilteredMembers.size()!=0 && mFilteredEvents.size()!=0){
					mNotesHeaderPosition = mFilteredMembers.size()+mFilteredEvents.size() + 2;
				}else if(mFilteredEvents.size()!=0){
					mNotesHeaderPosition = mFilteredEvents.size()+1;
				}else if(mFilteredMembers.size()!=0){
					mNotesHeaderPosition = mFilteredMembers.size()+1;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Headers are tested first. Any other row past the notes header is a note, past the
			// events header an event, and otherwise a member. The -1 guards stop an absent section
			// from claiming every position.
			if(position == mMembersHeaderPosition || position == mEventsHeaderPosition || position == mNotesHeaderPosition)
				return TYPE_HEADER;
			else if(position > mNotesHeaderPosition && mNotesHeaderPosition != -1)
				return TYPE_NOTE;
			else if(position > mEventsHeaderPosition && mEventsHeaderPosition != -1)
				return TYPE_EVENT;
			else
				return TYPE_MEMBER;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the four TYPE_ constants; ListView recycles convertView per type, which
			// is what makes the holder casts in getView valid.
			return 4;
		}

		@Override
		public int getCount() {
			// One row per filtered item plus one header per non-empty section; the earlier example
			// gives 6 + 3 = 9 rows.
			int toReturn = mFilteredEvents.size() + mFilteredMembers.size() + mFilteredNotes.size();
			if (mFilteredMembers.size() > 0)
				toReturn+=1;
			if (mFilteredNotes.size() > 0)
				toReturn+=1;
			if (mFilteredEvents.size() > 0)
				toReturn+=1;
			return toReturn;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so onItemClick never receives a header position.
			return position != mEventsHeaderPosition && position != mNotesHeaderPosition && position != mMembersHeaderPosition;
		}
		
		/**
		 * Maps a flat position back to a section item by subtracting the rows before it. In the
		 * example, position 5 becomes events index 5−3−1=1, and position 8 becomes notes index
		 * 8−4−3−1=0. Header positions return their section title, which getView uses as the header
		 * text.
		 */
		@Override
		public Object getItem(int position) {
			if(position == mMembersHeaderPosition){
				return "Members";
			}else if(position == mEventsHeaderPosition){
				return "Events";
			}else if(position == mNotesHeaderPosition){
				return "Notes";
			}else if(position == mMembersHeaderPosition || position == mEventsHeaderPosition || position == mNotesHeaderPosition){
				Log.e("", "myadaptertest: HEADER " + mMembersHeaderPosition + " " + mEventsHeaderPosition + " " +  mNotesHeaderPosition + " position:" + position);
				return null;
			}else if(position < (mFilteredMembers.size() + 1) && mFilteredMembers.size() !=0){
				Log.i("", "myadaptertest: Member: " + (position-1) + " position:" + position);
				return mFilteredMembers.get(position-1);
			}else{
				int membersPosToSubtract = mFilteredMembers.size() == 0 ? 0 : mFilteredMembers.size() + 1;
				// A position counts as an event if it lies after the events header and either
				// there are no notes or it lies before the notes header.
				if((position > mEventsHeaderPosition && mEventsHeaderPosition != -1) && (mFilteredNotes.size()== 0 || (position < mNotesHeaderPosition && mNotesHeaderPosition != -1))){
					Log.i("", "myadaptertest: Event: " + (position-membersPosToSubtract-1) + " position:" + position);
					return mFilteredEvents.get(position-membersPosToSubtract-1);
				}else{
					int eventsPosToSubtract =  mFilteredEvents.size() == 0 ? 0 : mFilteredEvents.size() + 1;
					if(position > mNotesHeaderPosition && mNotesHeaderPosition != -1){
						Log.i("", "myadaptertest: Note: " + (position - eventsPosToSubtract-membersPosToSubtract -1) + " position:" + position);
						return mFilteredNotes.get(position - eventsPosToSubtract -membersPosToSubtract - 1);
					}else
						return null;
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern per row type. A header shows the select-all controls only
		 * for the members section, and the last row of each section gets the bottom rounded
		 * background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			UserHolder userHolder;
			EventViewHolder eventHolder;
			NoteViewHolder noteHolder;
			HeaderViewHolder headerHolder;
			switch (type) {
			case TYPE_HEADER:
				if (convertView == null) {
					headerHolder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.listview_search_header_item, parent, false);
					headerHolder.title = (TextView) convertView.findViewById(R.id.headerTitle);
					headerHolder.selectAll = (TextView) convertView.findViewById(R.id.headerSelectAll);
					headerHolder.selectAllCheckbox = (CheckBox) convertView.findViewById(R.id.headerCheckbox);
					convertView.setTag(headerHolder);
				} else{
					headerHolder = (HeaderViewHolder) convertView.getTag();
				}
				if(position == mMembersHeaderPosition){
					headerHolder.selectAll.setVisibility(View.VISIBLE);
					headerHolder.selectAllCheckbox.setVisibility(View.VISIBLE);
					// setChecked runs before the listener is set. On a recycled header that
					// already holds the listener, this call fires it; abortSelectAll is what stops
					// that from re-applying the state to every member.
					headerHolder.selectAllCheckbox.setChecked(isSelectAllChecked);
					headerHolder.selectAllCheckbox.setOnCheckedChangeListener(selectAllCheckedChangedListener);
				}else{
					headerHolder.selectAll.setVisibility(View.GONE);
					headerHolder.selectAllCheckbox.setVisibility(View.GONE);
				}
				
				headerHolder.title.setText(getItem(position).toString());
				break;
			case TYPE_EVENT:
				if (convertView == null) {
					eventHolder = new EventViewHolder();
					convertView = mInflater.inflate(R.layout.listview_search_event_item, parent, false);
					eventHolder.title = (TextView) convertView.findViewById(R.id.eventName);
					eventHolder.date = (TextView) convertView.findViewById(R.id.eventDate);
					convertView.setTag(eventHolder);
				} else
					eventHolder = (EventViewHolder) convertView.getTag();
				Event event = (Event) getItem(position);
				eventHolder.date.setText(Html.fromHtml("<i>" + (Utils.formatDate(event.getCreatedAt()))+ "</i>"));
				eventHolder.title.setText(event.getName());
				// indexOf finds the row's item in its section list to decide whether it is that
				// section's last row.
				if(mFilteredEvents.indexOf(event) == mFilteredEvents.size() - 1)
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_bottom_selector);
				else
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_middle_selector);
				break;
			case TYPE_NOTE:
				if (convertView == null) {
					noteHolder = new NoteViewHolder();
					convertView = mInflater.inflate(R.layout.listview_search_note_item, parent, false);
					noteHolder.title = (TextView) convertView.findViewById(R.id.noteName);
					convertView.setTag(noteHolder);
				} else
					noteHolder = (NoteViewHolder) convertView.getTag();
				Note note = (Note) getItem(position);
				noteHolder.title.setText(note.getName());
				if(mFilteredNotes.indexOf(note) == mFilteredNotes.size() - 1)
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_bottom_selector);
				else
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_middle_selector);
				break;
			case TYPE_MEMBER:
				if (convertView == null) {
					userHolder = new UserHolder();
					convertView = mInflater.inflate(R.layout.listview_search_member_item, parent, false);
					userHolder.checkbox = (CheckBox) convertView.findViewById(R.id.memberCheckbox);
					userHolder.memberName = (TextView) convertView.findViewById(R.id.memberName);
					userHolder.image = (ImageView) convertView.findViewById(R.id.memeberPhoto);
					convertView.setTag(userHolder);
				}
				else
					userHolder = (UserHolder) convertView.getTag();

				User user = (User) getItem(position);
				mImageLoader.displayImage(user.getPhoto(), userHolder.image, new DisplayImageOptions.Builder()
				.cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_camera).cacheOnDisc(true).build());
				userHolder.memberName.setText(user.getFirstName() + " " + user.getLastName());

				if(mFilteredMembers.indexOf(user) == mFilteredMembers.size() - 1)
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_bottom_selector);
				else
					convertView.setBackgroundResource(R.drawable.rounded_bkg_container_middle_selector);

				// The tag is updated to the row's current user before setChecked. Any callback
				// fired by a recycled row's attached listener then writes the user's own state
				// back to that same user.
				userHolder.checkbox.setTag(user);
				userHolder.checkbox.setChecked(user.isChecked());
				userHolder.checkbox.setOnCheckedChangeListener(memberCheckedChangedListener);
				break;
			}
			return convertView;
		}

		/**
		 * A user-driven toggle checks or unchecks every currently filtered member and reports the
		 * result to the activity. When abortSelectAll is set, only isSelectAllChecked is recorded
		 * and the flag is reset.
		 */
		private CompoundButton.OnCheckedChangeListener selectAllCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isSelectAllChecked = isChecked;
				if (!abortSelectAll) {
					for (User user : mFilteredMembers) {
						user.setChecked(isChecked);
					}
					mOnMembersSelectedListener.onMembersSelected(isChecked);
					notifyDataSetChanged();
				} else
					abortSelectAll = false;
			}
		};

		/**
		 * Set by the member listener just before it refreshes the list, so the next select-all
		 * callback, caused by re-binding the header checkbox, does not cascade to the members.
		 */
		boolean abortSelectAll = false;
		boolean isSelectAllChecked = false;
		private CompoundButton.OnCheckedChangeListener memberCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Updates the toggled user, then rescans all filtered members to decide whether
				// any member or every member is checked.
				User user = (User) buttonView.getTag();
				user.setChecked(isChecked);
				boolean allChecked = true;
				boolean atLeastOneChecked = false;
				for (User member : mFilteredMembers) {
					allChecked &= member.isChecked();
					atLeastOneChecked |= member.isChecked();
				}
				mOnMembersSelectedListener.onMembersSelected(atLeastOneChecked);
				// Keeps the select-all box in step with the members: checking the last unchecked
				// member ticks it, and unchecking any member clears it. Each change refreshes the
				// list with the cascade suppressed.
				if (allChecked && !isSelectAllChecked) {
					isSelectAllChecked = true;
					abortSelectAll = true;
					notifyDataSetChanged();
				} else if (!allChecked && isSelectAllChecked) {
					isSelectAllChecked = false;
					abortSelectAll = true;
					notifyDataSetChanged();
				}
			}
		};

		/**
		 * Returns only filtered members that are checked, so a checked member hidden by the
		 * current search is left out of the minigroup.
		 */
		public ArrayList<User> getCheckedUsers() {
			ArrayList<User> checkedUsers = new ArrayList<User>();
			for (User user : mFilteredMembers) {
				if (user.isChecked())
					checkedUsers.add(user);
			}
			return checkedUsers;
		}

		static class EventViewHolder {
			TextView title;
			TextView date;
		}

		static class NoteViewHolder {
			TextView title;
		}

		static class HeaderViewHolder {
			TextView title;
			TextView selectAll;
			CheckBox selectAllCheckbox;
		}

		static class UserHolder {
			protected CheckBox checkbox;
			protected TextView memberName;
			protected ImageView image;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row is never a header, because isEnabled rejects header positions, so item
		// is a User, Event or Note.
		SearchAdapter adapter = (SearchAdapter)parent.getAdapter();
		Object item = adapter.getItem(position);
		if(item instanceof User) {
			Intent intent = new Intent(this, MemberFragmentActivity.class);
			boolean isAdmin = false;
			// The current user counts as an admin only if their entry in the full member list has
			// the admin flag; if they are not in the list, isAdmin stays false.
			for (User user : mSearchWrapper.getMembers()) {
				if(user.getId() == Settings.getInstance().getUser().getId() && user.isAdmin()){
					isAdmin = true;
					break;
				}
			}
			intent.putExtra("user_admin_key", isAdmin);

			intent.putExtra("user_key", (User)item);
			intent.putExtra("group_key",mSearchWrapper.getGroup());
			// Passes the filtered member list, not the full one, to the member screen.
			intent.putExtra("users_key",adapter.getFilteredMembers());
			intent.putExtra(GroupInfoActivity.SEARCH_WRAPPER_KEY, mSearchWrapper);
			startActivity(intent);
		}else{
			Log.e("newsitemclicked", item.toString());
			Intent intent = new Intent(this, ViewNoteEventFragmentActivity.class);
			intent.putExtra("group_key", mSearchWrapper.getGroup());
			// Passes only the filtered list of the tapped item's kind, plus the tapped item's id
			// as the selected entry. The cast to News requires that both Event and Note are News
			// subtypes.
			intent.putExtra("news_list_key", item instanceof Event ? adapter.getFilteredEvents() : adapter.getFilteredNotes());
			intent.putExtra(ViewNoteEventFragmentActivity.SELECTED_NEWS_ID, ((News)item).getId());
			intent.putExtra("news_type", item instanceof Event ? Consts.NEWS_TYPE.Event.toString() : Consts.NEWS_TYPE.Note.toString());
			intent.putExtra(GroupInfoActivity.SEARCH_WRAPPER_KEY, mSearchWrapper);
			startActivity(intent);
		}
	}

	@Override
	public void onMembersSelected(boolean atLeastOneMemberSelected) {
		// Called by the adapter after each member or select-all toggle; the make-minigroup button
		// is visible only while at least one filtered member is checked.
		findViewById(R.id.searchMakeMinigroup).setVisibility(atLeastOneMemberSelected ? View.VISIBLE : View.GONE);
		getActionBar().getCustomView().invalidate();
	}
}
