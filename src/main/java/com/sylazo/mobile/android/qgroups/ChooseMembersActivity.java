/*
 * Lets the user tick which members to include. It reads a serialized list of users from the intent
 * and lists them under a header with a select-all checkbox. Each tick is written straight into
 * that user's checked flag. Because the adapter's array holds the same user objects as the list,
 * inviteClicked returns the original list, now carrying the ticks, under the same key.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChooseMembersActivity extends GroupSearchableActivityBase {

	private ArrayList<User> mMembers;
	private ListView mMembersLV;
	private CheckBox mSelectAllCheckbox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_members);
		
		mMembers = (ArrayList<User>)getIntent().getSerializableExtra(EditEventActivity.MEMBERS_KEY);
		
		mMembersLV = (ListView) findViewById(R.id.membersLV);
		View headerView = getLayoutInflater().inflate(R.layout.layout_listview_members_header_item, null);
		headerView.setBackgroundResource(R.drawable.rounded_white_bkg_container_top);
		((TextView)headerView.findViewById(R.id.memberHeaderTitle)).setText("Members");
		headerView.findViewById(R.id.headerSelectAll).setVisibility(View.VISIBLE);
		
		mSelectAllCheckbox = (CheckBox) headerView.findViewById(R.id.headerCheckbox);
		mSelectAllCheckbox.setVisibility(View.VISIBLE);
		
		mMembersLV.addHeaderView(headerView);
		mMembersLV.setAdapter(new MembersAdapter(mMembers.toArray(new User[]{}), getLayoutInflater()));
	}
	
	class MembersAdapter extends BaseAdapter {
		
		private User[] members = new User[]{};
		
		private LayoutInflater layoutInflater;
		/**
		 * Set when the header is being synced to match the rows rather than changed by the user,
		 * so the header listener must not push that change to every member.
		 */
		private boolean abortSelectAll = false;
		private boolean isSelectAllChecked = false;
		
		public MembersAdapter(User[] members, LayoutInflater layoutInflater) {
			super();
			this.members = members;
			this.layoutInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			return members.length;
		}

		@Override
		public Object getItem(int position) {
			return members[position];
		}

		@Override
		public long getItemId(int position) {
			return members[position].getId();
		}
		
		private int getRowBackground(int position) {			
			// The last row gets the bottom-rounded background, every other row the middle one.
			return position == members.length - 1 ? R.drawable.rounded_bkg_container_bottom_selector : R.drawable.rounded_bkg_container_middle_selector;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				
				// Set again for each newly inflated row; the checkbox keeps only the latest
				// listener, and every copy acts on the same adapter fields.
				mSelectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean newState) {
						isSelectAllChecked = newState;
						// Example: with three members all ticked, unticking one makes the row
						// listener set isSelectAllChecked false and abortSelectAll true. The
						// redraw unticks the header, and this branch only clears the flag, so the
						// other two members stay ticked.
						if(!abortSelectAll) {
							for(User member: members) {
								member.setChecked(newState);
							}
							notifyDataSetChanged();
						} else {
							abortSelectAll = false;
						}
						
					}
				});
				
				convertView = layoutInflater.inflate(R.layout.layout_listview_members_user_item, null);
				
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.memberName);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.memberCheckbox);
				holder.image = (ImageView)convertView.findViewById(R.id.memeberPhoto);
				
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						// Ignores changes fired before a user is bound to this checkbox.
						if(buttonView.getTag() == null)
							return;
						
						((User)buttonView.getTag()).setChecked(isChecked);
						
						// Recomputes whether every member is ticked. The header is resynced only
						// when that result differs from isSelectAllChecked.
						boolean all = true;
						for(User user: members)
							all &= user.isChecked();
						
						if(all && !isSelectAllChecked) {
							isSelectAllChecked = true;
							abortSelectAll = true;
							
							notifyDataSetChanged();

						} else if(!all && isSelectAllChecked) {
							isSelectAllChecked = false;
							abortSelectAll = true;
							
							notifyDataSetChanged();
						}
						
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			convertView.setBackgroundResource(getRowBackground(position));
			// Each row binding pushes isSelectAllChecked onto the header. This is how a row
			// listener's change reaches the header, and the header listener's change event is
			// where abortSelectAll gets cleared.
			mSelectAllCheckbox.setChecked(isSelectAllChecked);
			User user =  (User)getItem(position);
			
			// Visibility is set both ways because recycled rows may still show the key icon from a
			// previous admin.
			convertView.findViewById(R.id.memberKey).setVisibility(user.isAdmin() ? View.VISIBLE : View.GONE);
			
			ImageLoader.getInstance().displayImage(user.getPhoto(), holder.image,
					new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true) 
							.showImageForEmptyUri(R.drawable.ic_camera) 
							.showImageOnFail(R.drawable.ic_camera)
							.showImageOnLoading(R.drawable.ic_camera) 
							.build());
			// setTag runs before setChecked, so this call updates the member bound to this view,
			// which holds the same value it already had.
			holder.checkbox.setTag(user);
			holder.checkbox.setChecked(user.isChecked());
			holder.name.setText(user.getFirstName() + " " + user.getLastName());			

			return convertView;
		}
		
		
		class ViewHolder {
			TextView name;
			CheckBox checkbox;
			ImageView image;
		}
		
	}
	
	/**
	 * Returns the whole list, ticked and unticked, so the caller must read each user's checked
	 * flag.
	 */
	public void inviteClicked(View v){
		Intent intent = new Intent();
    	intent.putExtra(EditEventActivity.MEMBERS_KEY,mMembers);
    	setResult(RESULT_OK, intent);
		finish();
	}
}
