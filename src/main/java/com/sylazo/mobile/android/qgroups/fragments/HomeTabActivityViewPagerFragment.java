/*
 * One page of the home screen's view pager, showing groups and their badges in a grid with
 * pull-to-refresh. The group and badge arrays and the click listener come in through the
 * four-argument constructor. onCreateView builds a fresh grid adapter from those arrays on each
 * call and attaches the listener. It wires the refresh gesture to HomeTabActivity.retrieveGroups
 * and passes the swipe layout along.
 */
package com.sylazo.mobile.android.qgroups.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.sylazo.mobile.android.qgroups.HomeTabActivity;
import com.sylazo.mobile.android.qgroups.R;
import com.sylazo.mobile.android.qgroups.adapters.ViewPagerFragmentGridViewAdapter;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;

public class HomeTabActivityViewPagerFragment extends Fragment
{
	public Group[] listOfGroups;
	public Badge[] listOfBadges;
	public OnItemClickListener listener;
	
	public Context context;
	
	public ViewPagerFragmentGridViewAdapter adapter;
	
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Fragments recreated by the framework go through this constructor, which leaves the group,
	 * badge, listener and context fields null; only the four-argument constructor fills them.
	 */
	public HomeTabActivityViewPagerFragment()
	{
		super();
	}
	
	public HomeTabActivityViewPagerFragment(final Group[] listOfGroups, final Badge[] listOfBadges, final Context context, final OnItemClickListener listener)
	{
		this.listOfBadges = listOfBadges;
		this.listOfGroups = listOfGroups;
		this.listener = listener;
		// The stored context is not used here; onCreateView hands getActivity() to the adapter
		// instead.
		this.context = context;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.layout_fragment_viewpager_home_tab_activity, container, false);
		
		GridView gridView = (GridView) v.findViewById(R.id.groupsGV);
		// The adapter is public, so the owner can reach the current adapter after the view is
		// built.
		adapter = new ViewPagerFragmentGridViewAdapter(listOfGroups, listOfBadges, getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(listener);
		
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_services);
		swipeLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
		swipeLayout.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The indicator is switched on here; the layout itself is passed to retrieveGroups
				// below.
				swipeLayout.setRefreshing(true);
				((HomeTabActivity) getActivity()).retrieveGroups(false, swipeLayout);
			}
		});
		
		return v;
	}
}
