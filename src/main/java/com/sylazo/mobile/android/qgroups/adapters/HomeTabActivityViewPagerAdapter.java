/*
 * Splits a list of groups into pages of maxBadgesRowsPerPage and shows each page as a
 * HomeTabActivityViewPagerFragment in a ViewPager. createGroupsData builds two parallel per-page
 * lists: one of groups, and one of the badges whose group ID matches a group on that page. getItem
 * pairs the two lists by position. The full constructor and every setter rebuild these lists, and
 * POSITION_NONE makes the pager recreate all fragments on notifyDataSetChanged. The empty
 * saveState and restoreState keep no fragment state.
 */
package com.sylazo.mobile.android.qgroups.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.sylazo.mobile.android.qgroups.fragments.HomeTabActivityViewPagerFragment;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;

import java.util.ArrayList;

public class HomeTabActivityViewPagerAdapter extends FragmentStatePagerAdapter 
{
	protected Context ctx;
	protected int maxBadgesRowsPerPage = 4;
	protected ArrayList<Group[]> listOfGroupsPerPage;
	protected ArrayList<Badge[]> listOfBadgesPerPage;
	protected int pagesCount;
	protected LayoutInflater inflater;
	protected Group[] listOfGroups;
	protected Badge[] listOfBadges;
	protected AdapterView.OnItemClickListener listener;
			
	/**
	 * Builds no pages: listOfGroupsPerPage stays null until createGroupsData runs with both arrays
	 * and a page size set.
	 */
	public HomeTabActivityViewPagerAdapter(FragmentManager fm) 
	{
		super(fm);
	}
	
	public HomeTabActivityViewPagerAdapter(FragmentManager fm, Group[] listOfGroups, Badge[] listOfBadges, int maxBadgesRowsPerPage, LayoutInflater inflater, AdapterView.OnItemClickListener listener, Context ctx)
	{
		super(fm);
		this.listOfGroups = listOfGroups;		
		this.listOfBadges = listOfBadges;
		this.maxBadgesRowsPerPage = maxBadgesRowsPerPage;
		this.inflater = inflater;
		this.listener = listener;
		this.ctx = ctx;
		
		createGroupsData();
		Log.e("TAG1", "" + maxBadgesRowsPerPage);
	}
	
	public void setMaxBadgesPerPage(int maxBadgesRowsPerPage)
	{
		this.maxBadgesRowsPerPage = maxBadgesRowsPerPage;
		createGroupsData();
	}
	
	@Override
	public Fragment getItem(int position) 
	{
		return new HomeTabActivityViewPagerFragment(listOfGroupsPerPage.get(position), listOfBadgesPerPage.get(position), ctx, listener);
	}

	@Override
	public int getCount() 
	{
		return listOfGroupsPerPage.size();
	}
	
	@Override
	public int getItemPosition(Object object) 
	{
	    return POSITION_NONE;
	}
	
	/**
	 * Returns each group whose name is a suffix of notificationString, so several groups can
	 * match, and a group with an empty name matches any string; null or empty input, or no groups,
	 * gives an empty list.
	 */
	public ArrayList<Group> getGroupForNotification(String notificationString)
	{
		ArrayList<Group> groupForNotification = new ArrayList<Group>();
	
		if(listOfGroups != null && notificationString != null)
		{
			if(listOfGroups.length != 0 && !notificationString.equals(""))
			{
				for(Group g : listOfGroups)
				{
					if(notificationString.endsWith(g.getName()))
						groupForNotification.add(g);
				}
			}
		}
			
		return groupForNotification;
	}
	
	/**
	 * Chunks listOfBadges by position rather than by group: with 10 badges and 4 per page the
	 * pages hold 4, 4 and 2, the last sized to the remainder; a null listOfBadges leaves
	 * listOfBadgesPerPage unchanged.
	 */
	public void createBadgesData()
	{
		ArrayList<Badge[]> badgePages = new ArrayList<Badge[]>();
	
		if(listOfBadges != null)
		{
			for(int i = 0; i < listOfBadges.length; ++i)
			{
				if(i % maxBadgesRowsPerPage == 0)
				{
					if(listOfBadges.length - i >= maxBadgesRowsPerPage)
						badgePages.add(new Badge[maxBadgesRowsPerPage]);
					else
						badgePages.add(new Badge[listOfBadges.length - i]);
				}					
				
				badgePages.get(i / maxBadgesRowsPerPage)[i %  maxBadgesRowsPerPage] = listOfBadges[i];
			}
			
			listOfBadgesPerPage = badgePages;
		}
	}
	
	/**
	 * Needs non-null listOfGroups and listOfBadges and maxBadgesRowsPerPage above zero, since i %
	 * 0 throws. With 10 groups and 4 per page, group i goes to page i / 4, giving pages of 4, 4
	 * and 2. Badges are matched by scanning every badge for each group, so a page's badge array
	 * can differ in length from its group array.
	 */
	public void createGroupsData()
	{
		ArrayList<ArrayList<Group>> groupPages = new ArrayList<ArrayList<Group>>();
		ArrayList<ArrayList<Badge>> badgePages = new ArrayList<ArrayList<Badge>>();
			
		for(int i = 0; i < listOfGroups.length; ++i)
		{
			if(i % maxBadgesRowsPerPage == 0)
			{
				groupPages.add(new ArrayList<Group>());
				badgePages.add(new ArrayList<Badge>());
			}	

			groupPages.get(i / maxBadgesRowsPerPage).add(listOfGroups[i]);

			for(int j = 0; j < listOfBadges.length; ++j)
			{
				if(listOfBadges[j].getGroupID() == listOfGroups[i].getId())
				{
					badgePages.get(i / maxBadgesRowsPerPage).add(listOfBadges[j]);
					Log.e("TAG", ""+ listOfBadges[j]);
				}
			}
		}
		
		listOfGroupsPerPage = new ArrayList<Group[]>();
		listOfBadgesPerPage = new ArrayList<Badge[]>();
		
		for(int i = 0; i < groupPages.size(); ++i)
		{
			Group[] g = new Group[groupPages.get(i).size()];
			Badge[] b = new Badge[badgePages.get(i).size()];
			
			listOfGroupsPerPage.add(groupPages.get(i).toArray(g));
			listOfBadgesPerPage.add(badgePages.get(i).toArray(b));
		}
	}

	@Override
	public void finishUpdate(View container) { }

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	@Override
	public Parcelable saveState() { return null; }

	public void setListOfGroups(Group[] listOfGroups) 
	{
		this.listOfGroups = listOfGroups;
		createGroupsData();
	}

	public Group[] getListOfGroups() { return listOfGroups; }

	public void setListOfBadges(Badge[] listOfBadges) 
	{
		this.listOfBadges = listOfBadges;
		createGroupsData();
	}

	public Badge[] getListOfBadges() { return listOfBadges; }
}
