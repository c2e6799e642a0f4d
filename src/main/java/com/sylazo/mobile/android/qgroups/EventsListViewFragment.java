/*
 * Shows events in a list with sticky date headers and opens ViewNoteEventFragmentActivity when a
 * row is tapped. The host EventsActivity calls onFetchComplete with the fetched events. The
 * fragment passes the array to the nested adapter, then scrolls to the event whose date is closest
 * to now. The adapter builds each row from that array, keeps each row's checkbox in step with the
 * event's checked flag, and groups rows under headers keyed by the event's header date.
 * onCreateView must have run before onFetchComplete, because onFetchComplete uses the list and
 * adapter created there.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EventsListViewFragment extends Fragment implements EventsActivity.EventsFetchedListener {

    private StickyListHeadersListView mEventsLV;
    private EventsListViewAdapter mEventsLVAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events_list_view, null);

        mEventsLV = (StickyListHeadersListView) rootView.findViewById(R.id.eventsLV);
        // The adapter reads its context from getActivity() in its constructor, so the fragment is
        // attached by this point.
        mEventsLVAdapter = new EventsListViewAdapter(getLayoutInflater(savedInstanceState), this);

        mEventsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cast assumes the host is an EventsActivity. The group, the swipe events list
                // and the search wrapper are read from it and passed to the viewer as extras.
                EventsActivity activity = ((EventsActivity) getActivity());
                Intent intent = new Intent(EventsListViewFragment.this.getActivity(), ViewNoteEventFragmentActivity.class);
                intent.putExtra("group_key", activity.getGroup());
                intent.putExtra("news_list_key", activity.getSwipeEvents());
                // The id here comes from getItemId, which is the event's own id, narrowed to int.
                intent.putExtra(ViewNoteEventFragmentActivity.SELECTED_NEWS_ID, (int) id);
                intent.putExtra("news_type", Consts.NEWS_TYPE.Event.toString());
                intent.putExtra(GroupInfoActivity.SEARCH_WRAPPER_KEY, activity.getSearchWrapper());
                startActivity(intent);
            }
        });

        mEventsLV.setAdapter(mEventsLVAdapter);
        return rootView;
    }

    @Override
    public void onFetchComplete(SortedMap<Date, ArrayList<Event>> eventsMap, Event[] events) {
        // refresh swaps in the new array (null becomes an empty array) before the scan below reads
        // it.
        mEventsLVAdapter.refresh(events);

        //scroll to nearest event date
        Date currentDate = new Date(System.currentTimeMillis());
        // The scan keeps the index whose date is nearest to now, in absolute milliseconds. Because
        // the test is strict, the first of equally near events wins. Example: now 10:00 and events
        // at 8:00, 11:00, 9:00 give distances 2h, 1h, 1h, so position ends at 1. With no events,
        // position stays 0.
        long smallestDistance = Long.MAX_VALUE;
        int position = 0;
        for (int i = 0; i < mEventsLVAdapter.events.length; i++) {
            if (smallestDistance > Math.abs(currentDate.getTime() - mEventsLVAdapter.events[i].getDate().getTime())) {
                smallestDistance = Math.abs(currentDate.getTime() - mEventsLVAdapter.events[i].getDate().getTime());
                position = i;
            }
        }

       mEventsLV.smoothScrollToPosition(position);
    }

    public void refresh() {
        if (mEventsLVAdapter != null) {
            mEventsLVAdapter.notifyDataSetChanged();
        }
    }

    /**
     * events is never null: it starts empty and refresh turns null into an empty array. Before the
     * first fetch, getCount therefore returns 0.
     */
    static class EventsListViewAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;
        private Event[] events = new Event[0];
        private Context context;
        private int sdkVersion;

        public EventsListViewAdapter(LayoutInflater inflater, EventsListViewFragment fragment) {
            this.inflater = inflater;
            this.sdkVersion = Build.VERSION.SDK_INT;
            this.context = fragment.getActivity();
        }

        @Override
        public int getCount() {
            return events.length;
        }

        @Override
        public Object getItem(int position) {
            return events[position];
        }

        @Override
        public long getItemId(int position) {
            return events[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_lv_event, parent, false);
                holder.text = (TextView)convertView.findViewById(R.id.eventTitleTV);
                holder.checkbox = (CheckBox)convertView.findViewById(R.id.eventCheckbox);
                holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);
                holder.redDot = convertView.findViewById(R.id.dot);
                holder.greenDot = convertView.findViewById(R.id.dotGreen);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The checkbox tag points at the event the row shows now. The shared listener reads it
            // to know which event to update, so it must be reset on every bind.
            holder.checkbox.setTag(events[position]);
            holder.text.setText(events[position].getName());

            // Without detaching the listener, setChecked would fire it while the row is being
            // bound. It would then write the state back and call notifyDataSetChanged in the
            // middle of getView.
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(events[position].isChecked());
            holder.checkbox.setOnCheckedChangeListener(checkedChangeListener);

            // Any non-zero status shows only the red dot. Status 0 shows only the green dot when
            // the user status is 1, and neither dot otherwise.
            if(events[position].getStatus() != 0) {
                holder.redDot.setVisibility(View.VISIBLE);
                holder.greenDot.setVisibility(View.INVISIBLE);
            } else  {
                holder.redDot.setVisibility(View.INVISIBLE);
                if(events[position].getUserStatus() == 1) {
                    holder.greenDot.setVisibility(View.VISIBLE);
                } else {
                    holder.greenDot.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;

        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if(convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.layout_lv_event_header, parent, false);
                holder.text = (TextView)convertView.findViewById(R.id.eventHeaderTV);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.text.setText(Utils.formatEventHeaderDate(events[position].getHeaderDate()));
            return convertView;

        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the header date in milliseconds, so neighbouring rows with the same
            // header date share one sticky header.
            return events[position].getHeaderDate().getTime();
        }

        public void refresh(Event[] events) {
            this.events = events == null ? new Event[0] : events;
            this.notifyDataSetChanged();
        }

        /**
         * One listener is shared by all rows. It sets the checked flag on the event held in the
         * checkbox tag, then redraws the list.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                ((Event) cb.getTag()).setChecked(isChecked);
                notifyDataSetChanged();
            }
        };

        class HeaderViewHolder{
            TextView text;
        }

        class ViewHolder{
            TextView text;
            CheckBox checkbox;
            View redDot;
            View greenDot;
        }

    }


}
