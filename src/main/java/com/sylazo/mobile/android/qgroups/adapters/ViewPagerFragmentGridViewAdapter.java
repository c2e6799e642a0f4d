/*
 * Backs a grid of group tiles. Each cell shows a group's photo with rounded corners, its nickname
 * or name, and a count of pending items taken from the badge stored for that group. Badges are
 * indexed by group ID in a SparseArray, so getView finds a group's badge in one lookup. setBadges
 * and setGroups replace the data and refresh the grid.
 */
package com.sylazo.mobile.android.qgroups.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.R;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupSettings;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ViewPagerFragmentGridViewAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private Group[] groups;
	private SparseArray<Badge> badgesArray;
	private int cornerRadius = 10;

	public ViewPagerFragmentGridViewAdapter(Group[] groups, Badge[] badges, Context context) 
	{
		cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.home_tab_rounded_corner_radius);
		
		if (groups != null) 
		{
			// Arrays.asList is backed by the passed array, so the sort reorders the caller's array
			// too, and toArray then copies it. Groups are ordered by their own compareTo, whereas
			// setGroups stores its array unsorted.
			List<Group> groupsList = Arrays.asList(groups);
			
			Collections.sort(groupsList);
			
			this.groups = groupsList.toArray(new Group[0]);
		}
		else
			this.groups = new Group[0];
		
		mInflater = LayoutInflater.from(context);
		
		badgesArray = new SparseArray<Badge>();

		// When two badges share a group ID the later one replaces the earlier, so each group shows
		// at most one badge.
		if(badges != null && badges.length > 0)
			for (Badge badge : badges) 
				badgesArray.append(badge.getGroupID(), badge);
	}
	
	public void setBadges(Badge[] badges) 
	{
		badgesArray = new SparseArray<Badge>();
		
		if(badges != null && badges.length > 0)
			for (Badge badge : badges) 
				badgesArray.append(badge.getGroupID(), badge);

		notifyDataSetChanged();
	}
	
	public void setGroups(Group[] groups, Badge[] badges) {
		this.groups = groups;
		setBadges(badges);
	}

	@Override
	public int getCount() {
		return (groups == null) ? 0 : groups.length;
	}

	@Override
	public Group getItem(int position) {
		return groups[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Only a freshly inflated cell looks up its views and sets the corner radius; recycled
		// cells reuse the ViewHolder stored in their tag.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_gv_group, parent,
					false);
			holder.image = (RoundedImageView) convertView.findViewById(R.id.groupImage);
			
			if(holder.image != null)
				holder.image.setCornerRadius((float) cornerRadius);
			
			holder.title = (TextView) convertView.findViewById(R.id.groupTitle);
			holder.badges = (TextView) convertView
					.findViewById(R.id.groupNotifCount);

			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Group group = groups[position];

		DisplayImageOptions imageOptions = new DisplayImageOptions
				.Builder()
				.showImageForEmptyUri(R.drawable.placeholder)
				.considerExifParams(true).cacheInMemory(true)
				.cacheOnDisc(true).build();
		
		ImageLoader.getInstance().displayImage(group.getPhoto(), holder.image, imageOptions);

		String title = "";
		
		GroupSettings groupSettings = group.getSettings();
		
		if (groupSettings != null) 
		{
			title = group.getSettings().getNickname();
		}

		// Falls back to the group name when there are no settings or the nickname is null or
		// blank.
		holder.title
				.setText((title == null || title.trim().equals("")) ? group
						.getName() : title);

		Badge badge = badgesArray.get(group.getId(), null);

		if (badge != null) 
		{
			// Example: 2 unapproved members, 1 updated event and 0 updated notes show "3". A total
			// of 0, or no badge for the group, hides the counter, which must be reset each time
			// because cells are recycled.
			int notificationCount = badge.getNotApprovedMembers()
					+ badge.getUpdatedEvents() + badge.getUpdatedNotes();

			if(notificationCount == 0)
			{
				holder.badges.setVisibility(View.GONE);
				holder.badges.setText("0");
			}
			else
			{
				holder.badges.setVisibility(View.VISIBLE);
				holder.badges.setText("" + notificationCount);	
			}			
		} 
		else 
		{
			holder.badges.setVisibility(View.GONE);
			holder.badges.setText("0");
		}

		return convertView;
	}

	private static class ViewHolder {
		public RoundedImageView image;
		public TextView title;
		public TextView badges;
	}
}
