/*
 * Exercises a group's events and notes screens against the in-process QGroupsServer and a calendar
 * provider registered fresh for each test. It covers the grouped list, the month calendar, copying
 * events to the phone calendar, creating and editing events, choosing invitees, and reading,
 * commenting on, answering, sharing and deleting events and notes, plus invitee lists and
 * minigroups. setUp makes an owner with a group and a signed-in member who joins it, so tests post
 * as the owner through the API and open screens as the member. Times are day offsets from today at
 * 10:00 in epoch seconds. Results are read from the server's "news" state, the member's local
 * database and the calendar provider.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;
import com.sylazo.mobile.android.qgroups.database.CalendarEventContract;
import com.sylazo.mobile.android.qgroups.database.CalendarUtils;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.device.CalendarProviderStandIn;
import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.SearchWrapper;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.server.QGroupsServer;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs J63-J70, J76-J82 (J76-J78 and J80 for a note too), J87: a group's events, an event or note and its comments. */
@RunWith(QGroupsTestRunner.class)
public class EventsJobsTest {
    /**
     * owner posts most content through the API; me is the signed-in account the screens run as.
     */
    Account owner, me;
    /**
     * The group id used in every post and in the local-cache queries.
     */
    int gid;
    /**
     * Kept from openEvents so a test can pause and resume the same EventsActivity (see j64).
     */
    ActivityController<EventsActivity> ctl;

    @Before
    public void setUp() throws Exception {
        reset();
        // Robolectric's spinner otherwise reports a selection with no view; the real one reports it on layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // me signs in last, so its token is the active session; tests that set an "expired" token
        // restore me.token afterwards.
        owner = register("Olga", "olga@ev.test");
        gid = createGroup(owner, "Choir", true).getId();
        me = signIn(register("Mia", "mia@ev.test"));
        join(me, groupOf(owner, gid), owner);
        // a fresh phone each test: its calendar provider, and no CalendarUtils kept from an earlier app run
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // getDeclaredField throws if the field is absent, so setUp fails loudly; setAccessible is
        // needed because the field is private static.
        java.lang.reflect.Field f = CalendarUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // ---- steps ----

    /** Seconds at 10:00 of today plus days. */
    static long day(int days) {
        // Taking today's trimmed start and adding 10 hours in milliseconds gives 10:00 today.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Utils.trimDate(new Date()) + 10 * 3600_000L);
        // Calendar.add on DATE keeps the wall-clock time across a daylight-saving change, so
        // day(n) stays at 10:00.
        c.add(Calendar.DATE, days);
        // Converted to seconds, the unit the server's date fields use; day(0) is today 10:00 in
        // seconds.
        return c.getTimeInMillis() / 1000;
    }

    static Date date(int days) {
        // The same instant as day(days), back in milliseconds, for Date-based formatting and
        // comparisons.
        return new Date(day(days) * 1000);
    }

    /** Another device (or mine) posts an event from day `from` to 11:00 of day `to`. */
    int event(Account who, String name, int from, int to, String... more) {
        // The first 8 strings are the fixed key/value pairs and the array is grown by more.length.
        // The end is day(to) plus 3600 seconds, so event(owner, "Camp", 2, 3) runs from 10:00 of
        // day 2 to 11:00 of day 3.
        String[] all = java.util.Arrays.copyOf(new String[] {"groupID", "" + gid, "name", name, "date", "" + day(from),
                "endDate", "" + (day(to) + 3600)}, 8 + more.length);
        System.arraycopy(more, 0, all, 8, more.length);
        // Returns the id the server gave the new event.
        return post(who.token, Consts.ADD_EVENT_SUFFIX, all).get("event").get("id").asInt();
    }

    static JsonNode stored(String name) {
        // Events and notes are both in the server's "news" array, so this finds either by name.
        for (JsonNode n : QGroupsServer.state().get("news")) {
            if (n.get("name").asText().equals(name)) {
                return n;
            }
        }
        // null tells a test the item is gone from the server (see j80).
        return null;
    }

    Event[] cached() {
        // Opens me's own database, named from "Mia" and the user id, and reads the group's cached
        // events.
        Event[] events = new DatabaseHelper(context(), "Mia" + me.user.getId() + ".db").getEventsForGroup(gid);
        // A null result becomes an empty array, so length checks work before anything is cached.
        return events == null ? new Event[0] : events;
    }

    static long calendar(String name) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "mia@ev.test");
        // The new calendar's id is the last segment of the URI that insert returns.
        return Long.parseLong(context().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cv).getLastPathSegment());
    }

    /** The phone calendar's events: _id, title, calendar_id, dtstart. */
    static Cursor phoneEvents() {
        // Columns are selected in a fixed order, so tests read the title at 1, the calendar id at
        // 2 and the start at 3.
        Cursor c = context().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"_id", "title", "calendar_id", "dtstart"}, null, null, null);
        // The cursor is moved to its first row; tests that read it create only one phone event.
        c.moveToFirst();
        return c;
    }

    /** Picks calendar row 0 in the "Select Calendar" dialog. */
    static void chooseCalendar() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Calendar", shadowOf(d).getTitle().toString());
        // Item 0 is the first calendar; these tests create at most one.
        shadowOf(d).clickOnItem(0);
        settle();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // settled() always returns true, so each check is preceded by settle(). The loop asserts i
        // < 300 before each 10 ms sleep, so it fails with "timed out" after about 3 seconds.
        for (int i = 0; settled() && !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(10);
        }
    }

    private static boolean settled() {
        settle();
        return true;
    }

    /** Waits until the latest loading spinner is gone. */
    static void loaded() throws InterruptedException {
        // The dialog is captured once. The wait ends when it is not a ProgressDialog or is no
        // longer showing; a spinner opened later is not waited for.
        Dialog d = ShadowDialog.getLatestDialog();
        until(() -> !(d instanceof ProgressDialog) || !d.isShowing());
    }

    /** Presses the latest dialog's positive button. */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle() runs the work the click posted before the test checks its result.
        settle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The group's events screen, opened as GroupInfo's events tab opens it. */
    EventsActivity openEvents() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // later lifecycle calls.
        ctl = Robolectric.buildActivity(EventsActivity.class, new Intent(context(), EventsActivity.class)
                .putExtra("group_key", groupOf(me, gid)).putExtra("search_wrapper_key", new SearchWrapper())).setup();
        settle();
        loaded();
        return ctl.get();
    }

    static ListAdapter rows(EventsActivity a) {
        // The sticky list's adapter is also a StickyListHeadersAdapter, which j63 relies on to
        // read header views.
        return ((StickyListHeadersListView) a.findViewById(R.id.eventsLV)).getAdapter();
    }

    static String rowText(ListAdapter adapter, int i, int id) {
        // Binds a fresh row view with no view to reuse and no parent, so each call reflects the
        // adapter's current data.
        return ((TextView) adapter.getView(i, null, null).findViewById(id)).getText().toString();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Fails unless the next started activity is the expected type, then starts it and waits
        // for its first load.
        Intent next = nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = start(type, next);
        loaded();
        return a;
    }

    /** Taps the list row, continues on the event screen it opens. */
    static ViewNoteEventFragmentActivity openRow(EventsActivity a, int row) throws InterruptedException {
        StickyListHeadersListView lv = (StickyListHeadersListView) a.findViewById(R.id.eventsLV);
        // The click goes to the ListView wrapped by the sticky list, with the adapter's id for
        // that row.
        lv.getWrappedList().performItemClick(null, row, lv.getAdapter().getItemId(row));
        return next(a, ViewNoteEventFragmentActivity.class);
    }

    /** The page of the event screen that shows now. */
    static View page(ViewNoteEventFragmentActivity v) {
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // Only the fragment at the current pager position is asked for its view; other pages are
        // not consulted.
        return ((MemberFragmentActivity.ScreenSlidePagerAdapter<?>) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    static String pageText(ViewNoteEventFragmentActivity v, int id) {
        return ((TextView) page(v).findViewById(id)).getText().toString();
    }

    EditEventActivity openNewEvent() throws InterruptedException {
        EventsActivity a = openEvents();
        clickText(a, "Add event");
        return next(a, EditEventActivity.class);
    }

    /** Taps a date field and sets that day in its picker. */
    static void pick(Activity a, int field, int days) {
        a.findViewById(field).performClick();
        AlertDialog d = dialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date(days));
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    // ---- jobs ----

    @Test
    public void j63_eventsListGroupedByDay() throws Exception {
        // Camp spans days 2 and 3, so it takes one row for each day: two events give three rows.
        event(owner, "Rehearsal", 1, 1);
        event(owner, "Camp", 2, 3);
        EventsActivity a = openEvents();
        ListAdapter rows = rows(a);
        assertEquals(3, rows.getCount());
        assertEquals("Rehearsal", rowText(rows, 0, R.id.eventTitleTV));
        assertEquals("Camp", rowText(rows, 1, R.id.eventTitleTV));
        assertEquals("Camp", rowText(rows, 2, R.id.eventTitleTV));
        StickyListHeadersAdapter h = (StickyListHeadersAdapter) rows;
        // The header of row 2, Camp's second day, shows day 3's date.
        assertEquals(Utils.formatEventHeaderDate(date(3)), ((TextView) h.getHeaderView(2, null, null).findViewById(R.id.eventHeaderTV)).getText().toString());
        // The dot shows while the event is unread.
        assertEquals(View.VISIBLE, rows.getView(0, null, null).findViewById(R.id.dot).getVisibility());
        // The cache holds two events, not one per row.
        assertEquals(2, cached().length);
    }

    @Test
    public void j64_monthCalendarAndOneDay() throws Exception {
        event(owner, "Rehearsal", 0, 0);
        EventsActivity a = openEvents();
        clickText(a, "Month");
        EventsCalendarViewFragment f = (EventsCalendarViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        CaldroidFragment cal = (CaldroidFragment) f.getChildFragmentManager().findFragmentById(R.id.calendarContainer);
        // The background map of the month view has today's date, the day of the posted event.
        assertTrue(cal.getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(date(0))));
        // The current month page is the virtual position taken modulo NUMBER_OF_PAGES.
        DateGridFragment month = cal.getFragments().get(cal.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES);
        // The grid cell is found by the position of today's date in the month's datetime list.
        month.getGridView().performItemClick(null, month.getGridAdapter().getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date(0))), 0);
        settle();
        ListAdapter dayRows = ((ListView) a.findViewById(R.id.eventsDayLV)).getAdapter();
        assertEquals(1, dayRows.getCount());
        assertEquals("Rehearsal", rowText(dayRows, 0, R.id.eventTitleTV));
        // a refetch with the month open highlights the new event's day
        event(owner, "Gig", 2, 2);
        // Pausing and resuming makes the screen fetch again; until() polls because the new
        // highlight arrives after a request.
        ctl.pause().resume();
        until(() -> cal.getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(date(2))));
        // the first fetch fails: a tapped day shows no events
        Settings.getInstance().setAccessToken("expired");
        EventsActivity failed = openEvents();
        // The token is restored only after the screen has opened, so only its first fetch failed.
        Settings.getInstance().setAccessToken(me.token);
        clickText(failed, "Month");
        f = (EventsCalendarViewFragment) failed.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        CaldroidFragment cal2 = (CaldroidFragment) f.getChildFragmentManager().findFragmentById(R.id.calendarContainer);
        month = cal2.getFragments().get(cal2.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES);
        month.getGridView().performItemClick(null, month.getGridAdapter().getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date(0))), 0);
        settle();
        assertEquals(0, ((ListView) failed.findViewById(R.id.eventsDayLV)).getAdapter().getCount());
    }

    @Test
    public void j65_openEventAndSwipe() throws Exception {
        event(owner, "Rehearsal", 1, 1);
        int gig = event(owner, "Gig", 2, 2);
        // Row 1 is Gig, because Rehearsal is a day earlier; the intent carries Gig's id.
        ViewNoteEventFragmentActivity v = openRow(openEvents(), 1);
        assertEquals(gig, v.getIntent().getIntExtra(ViewNoteEventFragmentActivity.SELECTED_NEWS_ID, 0));
        assertEquals("Gig", pageText(v, R.id.nameTV));
        assertEquals(1, cached()[0].getStatus() + cached()[1].getStatus()); // Gig is read, Rehearsal not yet
        swipeTo(v, 0);
        // Swiping to page 0 shows the other event of the list, Rehearsal.
        assertEquals("Rehearsal", pageText(v, R.id.nameTV));
        assertEquals(0, cached()[0].getStatus() + cached()[1].getStatus()); // both read: their rows lose the dot
    }

    @Test
    public void j66_copySelectedEventsToPhoneCalendar() throws Exception {
        // The calendar id is kept to check which calendar the copied event lands in.
        long home = calendar("Home");
        // the first fetch fails: nothing is selected yet
        Settings.getInstance().setAccessToken("expired");
        EventsActivity failed = openEvents();
        Settings.getInstance().setAccessToken(me.token);
        clickText(failed, "Sync");
        assertEquals("No events selected", toast());
        event(owner, "Rehearsal", 1, 1);
        int camp = event(owner, "Camp", 2, 3);
        EventsActivity a = openEvents();
        clickText(a, "Sync");
        assertEquals("No events selected", toast());
        // Ticking row 2, Camp's second day, selects Camp only, so one phone event results.
        rows(a).getView(2, null, null).findViewById(R.id.eventCheckbox).performClick();
        clickText(a, "Sync");
        chooseCalendar();
        assertEquals("Sync completed", toast());
        Cursor c = phoneEvents();
        assertEquals(1, c.getCount());
        assertEquals("Camp", c.getString(1));
        assertEquals(home, c.getLong(2));
        // The contract's helper maps the server's event id to the Android event id that the sync
        // stored.
        assertEquals(c.getLong(0), (long) new CalendarEventContract().new CalendarEventDbHelper(context()).getAndroidIdForQGroupId(camp));
    }

    @Test
    public void j67_createEvent() throws Exception {
        EditEventActivity e = openNewEvent();
        // "All" means no member was picked.
        assertEquals("All", text(e, R.id.invitedMembersTV));
        click(e, R.id.allDaySwitch);
        // With all-day on, the end day is set before the start day, so the date check fails along
        // with the empty title.
        pick(e, R.id.startDateTV, 2);
        pick(e, R.id.endDateTV, 1);
        clickText(e, "Done");
        assertEquals("Event title is required.\nEnd date should be after start date", toast());
        click(e, R.id.allDaySwitch); // off and on again: the picked days stay
        clickText(e, "Done");
        assertEquals("Event title is required.\nEnd date should be after start date", toast());
        click(e, R.id.allDaySwitch);
        type(e, R.id.eventTitleET, "Camp");
        type(e, R.id.eventInfoET, "Bring tents");
        pick(e, R.id.endDateTV, 3);
        ((Spinner) e.findViewById(R.id.eventRepeatSpinner)).setSelection(2);
        settle();
        assertTrue(shown(e.getWindow().getDecorView(), R.id.endRepeatContainer));
        pick(e, R.id.endRepeatTV, 16);
        click(e, R.id.photoImageButton);
        clickText(dialog(), "Choose photo");
        File photo = new File(context().getCacheDir(), "tent.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        // a gallery photo that its file path can't read (for EXIF), only the gallery's stream, is still taken
        ContentValues jpg = new ContentValues();
        jpg.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri gallery = context().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpg);
        byte[] jpeg = java.nio.file.Files.readAllBytes(photo.toPath());
        shadowOf(e.getContentResolver()).registerInputStreamSupplier(gallery, () -> new java.io.ByteArrayInputStream(jpeg));
        shadowOf(e).receiveResult(nextStarted(e), Activity.RESULT_OK, new Intent().setData(gallery));
        click(e, R.id.photoImageButton);
        clickText(dialog(), "Choose photo");
        shadowOf(e).receiveResult(nextStarted(e), Activity.RESULT_OK, new Intent().setData(cloudPhoto())); // no file path at all
        click(e, R.id.photoImageButton);
        assertTrue(shown(dialog().getWindow().getDecorView(), R.id.deletePhoto));
        clickText(dialog(), "Choose photo");
        // The third pick, a plain file URI, is the photo that is saved.
        shadowOf(e).receiveResult(nextStarted(e), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        clickText(e, "Done");
        assertTrue(e.isFinishing());
        JsonNode n = stored("Camp");
        assertEquals("Bring tents", n.get("description").asText());
        assertEquals(1, n.get("allDay").asInt());
        // All-day dates are stored as the day's start in seconds, not 10:00.
        assertEquals(Utils.trimDate(date(2)) / 1000, n.get("date").asLong());
        assertEquals(Utils.trimDate(date(16)) / 1000, n.get("recurringEnd").asLong());
        assertEquals("weekly", n.get("recurring").asText());
        assertTrue(n.get("photo").isTextual());
        // Both group members are invited, matching "All".
        assertEquals(2, n.get("invited").size());
        assertEquals("Camp", cached()[0].getName());
    }

    @Test
    public void j68_editEventAndRemovePhoto() throws Exception {
        // The event is posted with a photo field, so the editor has a photo to delete.
        event(me, "Camp", 1, 1, "photo", "jpeg");
        ViewNoteEventFragmentActivity v = openFirst();
        clickText(v, "Edit");
        // The intent is peeked, not taken, so the result can be delivered back to the view screen
        // after the edit.
        Intent edit = shadowOf(v).peekNextStartedActivityForResult().intent;
        EditEventActivity e = next(v, EditEventActivity.class);
        assertEquals("Camp", text(e, R.id.eventTitleET));
        type(e, R.id.eventTitleET, "Camp II");
        click(e, R.id.photoImageButton);
        dialog().findViewById(R.id.deletePhoto).performClick();
        clickText(e, "Done");
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // Deleting the photo leaves a null photo on the server.
        assertTrue(stored("Camp II").get("photo").isNull());
        assertEquals("Camp II", cached()[0].getName());
        // Delivering RESULT_OK to the view screen makes it reload and show the new name.
        shadowOf(v).receiveResult(edit, Activity.RESULT_OK, null);
        settle();
        assertEquals("Camp II", pageText(v, R.id.nameTV));
    }

    @Test
    public void j69_saveAndPutInPhoneCalendar() throws Exception {
        calendar("Home");
        EditEventActivity e = openNewEvent();
        type(e, R.id.eventTitleET, "Gig");
        pick(e, R.id.startDateTV, 1);
        pick(e, R.id.endDateTV, 1);
        clickText(e, "Done and sync");
        chooseCalendar();
        assertTrue(e.isFinishing());
        Cursor c = phoneEvents();
        assertEquals("Gig", c.getString(1));
        // The phone event starts at the server's stored date, converted from seconds to
        // milliseconds.
        assertEquals(stored("Gig").get("date").asLong() * 1000, c.getLong(3));
    }

    @Test
    public void j70_chooseInvitees() throws Exception {
        EditEventActivity e = openNewEvent();
        click(e, R.id.inviteContainer);
        // Peeked so the chooser's result can later be handed back to the editor.
        Intent choose = shadowOf(e).peekNextStartedActivityForResult().intent;
        ChooseMembersActivity c = next(e, ChooseMembersActivity.class);
        ListView lv = (ListView) c.findViewById(R.id.membersLV);
        ListAdapter members = lv.getAdapter();
        View row = members.getView(1, null, lv);
        row.findViewById(R.id.memberCheckbox).performClick();
        // rebinding that row for another member leaves the first one checked
        members.getView(2, row, lv);
        User chosen = (User) members.getItem(1);
        assertTrue(chosen.isChecked());
        clickText(c, "Invite");
        // Robolectric does not return results on its own, so the chooser's code and intent are
        // passed to the editor here.
        shadowOf(e).receiveResult(choose, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(chosen.getFirstName() + " Tester", text(e, R.id.invitedMembersTV));
        type(e, R.id.eventTitleET, "Gig");
        pick(e, R.id.startDateTV, 1);
        pick(e, R.id.endDateTV, 1);
        clickText(e, "Done");
        // The invited map holds only the chosen member's id, with value 0.
        assertEquals("{\"" + chosen.getId() + "\":0}", stored("Gig").get("invited").toString());
        // the member request fails: its loading dialog closes, and with none to choose the invite row goes
        EventsActivity a = openEvents();
        clickText(a, "Add event");
        // The token is made invalid after tapping "Add event" but before the editor starts, so the
        // editor's member request fails.
        Settings.getInstance().setAccessToken("expired");
        e = next(a, EditEventActivity.class);
        Settings.getInstance().setAccessToken(me.token);
        assertFalse(shown(e.getWindow().getDecorView(), R.id.inviteContainer));
    }

    ViewNoteEventFragmentActivity openFirst() throws InterruptedException {
        return openRow(openEvents(), 0);
    }

    static void starts(String prefix, String s) {
        // The string itself is the failure message, so a failing check shows what was there.
        assertTrue(s, s.startsWith(prefix));
    }

    static ListView comments(ViewNoteEventFragmentActivity v) {
        return (ListView) page(v).findViewById(R.id.commentsLV);
    }

    static String comment(ViewNoteEventFragmentActivity v, int row) {
        // Each comment row is itself a TextView.
        return ((TextView) comments(v).getAdapter().getView(row, null, comments(v))).getText().toString();
    }

    static void swipeTo(ViewNoteEventFragmentActivity v, int item) throws InterruptedException {
        ((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(item);
        settle();
        loaded();
    }

    /** Another device (or mine) posts a note with "<name> text" as its text. */
    int note(Account who, String name) {
        // The description is the name plus " text", which j80's share texts rely on.
        return post(who.token, Consts.ADD_NOTE_SUFFIX, "groupID", "" + gid, "name", name, "description", name + " text")
                .get("note").get("id").asInt();
    }

    /** The group's notes list, as GroupInfo's notes tab opens it; taps the note with this name. */
    ViewNoteEventFragmentActivity openNote(String name) throws InterruptedException {
        SearchWrapper w = new SearchWrapper();
        w.setGroup(groupOf(me, gid));
        NotesActivity n = start(NotesActivity.class, new Intent(context(), NotesActivity.class)
                .putExtra("group_key", w.getGroup()).putExtra("search_wrapper_key", w));
        ListView lv = (ListView) n.findViewById(R.id.notesLV);
        // populateItems lays out the child views so getChildAt can read their titles.
        shadowOf(lv).populateItems();
        int row = 0;
        // The loop has no bound: if no row has this title, getChildAt returns null and the search
        // fails with a NullPointerException.
        while (!name.contentEquals(((TextView) lv.getChildAt(row).findViewById(R.id.noteTitleTV)).getText())) {
            row++;
        }
        lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
        return next(n, ViewNoteEventFragmentActivity.class);
    }

    /** Types into the page's comment field and presses the keyboard's Done. */
    static void send(ViewNoteEventFragmentActivity v, String text) throws InterruptedException {
        EditText et = (EditText) page(v).findViewById(R.id.commentET);
        et.setText(text);
        // The keyboard's Done action sends the comment; no button is pressed.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        loaded();
    }

    @Test
    public void j76_readEventOrNoteWithComments() throws Exception {
        // Camp spans days 1 to 2 and repeats weekly until day 15.
        int id = event(owner, "Camp", 1, 2, "description", "Tents", "recurring", "weekly", "recurringEnd", "" + day(15));
        event(owner, "Gig", 3, 3);
        post(owner.token, String.format(Consts.ADD_EVENT_COMMENT_SUFFIX, id), "text", "Bring food");
        // Loading the server's badges into the local database gives the read-count check below a
        // starting point.
        db().setBadges(as(get(me.token, Consts.GET_BADGES_SUFFIX).get("badges"), Badge[].class)); // what Home leaves
        ViewNoteEventFragmentActivity v = openFirst();
        assertEquals("Camp", pageText(v, R.id.nameTV));
        assertEquals("Tents", pageText(v, R.id.newsItemDescriptionTV));
        assertEquals(Utils.formatEventDate(date(1)), pageText(v, R.id.eventFromTV));
        // The "to" field shows the end of the repeat, day 15, rather than the event's own end on
        // day 2.
        assertEquals(Utils.formatEventDate(date(15)), pageText(v, R.id.eventToTV));
        assertEquals("weekly", pageText(v, R.id.eventRepeatTV));
        assertEquals("by Olga Tester", pageText(v, R.id.eventAuthorTV));
        assertEquals("2 members invited", pageText(v, R.id.eventInvited));
        // Row 0 is a header, so the first comment is row 1.
        starts("Bring food (Olga Tester)", comment(v, 1));
        post(owner.token, String.format(Consts.ADD_EVENT_COMMENT_SUFFIX, id), "text", "Bring tents");
        pull((View) comments(v).getParent());
        // After the pull refresh, row 1 holds the newer comment.
        starts("Bring tents", comment(v, 1));
        // Opening Camp counts one updated event as read; Gig, which was never opened, is not
        // counted.
        assertEquals(1, db().getBadges()[0].getUpdatedEvents()); // Camp is read, once; Gig is not
        // a note names its author without "by"
        note(owner, "Trip");
        assertEquals("Olga Tester", pageText(openNote("Trip"), R.id.noteAuthorTV));
    }

    @Test
    public void j77_commentOnEventOrNote() throws Exception {
        event(owner, "Camp", 1, 1);
        ViewNoteEventFragmentActivity v = openFirst();
        // A blank comment is not sent; the server has only one comment afterwards.
        send(v, "  ");
        send(v, " Count me in ");
        JsonNode all = stored("Camp").get("comments");
        assertEquals(1, all.size());
        // Surrounding spaces are trimmed before sending, and the field is cleared.
        assertEquals("Count me in", all.get(0).get("text").asText());
        assertEquals("", ((TextView) page(v).findViewById(R.id.commentET)).getText().toString());
        starts("Count me in (Mia Tester)", comment(v, 1));
        note(owner, "Trip");
        send(openNote("Trip"), "I drive");
        assertEquals("I drive", stored("Trip").get("comments").get(0).get("text").asText());
    }

    @Test
    public void j78_editOrDeleteMyComment() throws Exception {
        int id = event(owner, "Camp", 1, 1);
        post(me.token, String.format(Consts.ADD_EVENT_COMMENT_SUFFIX, id), "text", "Frist");
        ViewNoteEventFragmentActivity v = openFirst();
        // Row 0 is the header and opens no dialog, so the dialog read below is the one for row 1.
        comments(v).performItemClick(null, 0, 0); // the header row is no comment: the tap opens nothing
        comments(v).performItemClick(null, 1, 0);
        settle();
        AlertDialog d = dialog();
        EditText et = (EditText) d.findViewById(R.id.commentET);
        et.setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Empty text is rejected with a toast, and the same dialog's field is used again.
        assertEquals("Comment text is required", toast());
        et.setText("First");
        ok();
        loaded();
        assertEquals("First", stored("Camp").get("comments").get(0).get("text").asText());
        starts("First", comment(v, 1));
        comments(v).performItemClick(null, 1, 0);
        clickText(dialog(), "Delete");
        assertEquals("Are you sure you want to delete this comment?", message(dialog()));
        // The delete must be confirmed in a second dialog.
        clickText(dialog(), "Yes");
        loaded();
        assertEquals(0, stored("Camp").get("comments").size());
        // a note's comment
        post(me.token, String.format(Consts.ADD_NOTE_COMMENT_SUFFIX, note(owner, "Trip")), "text", "Maybe");
        v = openNote("Trip");
        comments(v).performItemClick(null, 1, 0);
        settle();
        ((EditText) dialog().findViewById(R.id.commentET)).setText("Yes");
        ok();
        assertEquals("Yes", stored("Trip").get("comments").get(0).get("text").asText());
        comments(v).performItemClick(null, 1, 0);
        clickText(dialog(), "Delete");
        clickText(dialog(), "Yes");
        assertEquals(0, stored("Trip").get("comments").size());
    }

    @Test
    public void j79_acceptOrDecline() throws Exception {
        event(owner, "Camp", 1, 1);
        event(owner, "Gig", 2, 2);
        ViewNoteEventFragmentActivity v = openFirst();
        assertTrue(shown(page(v), R.id.declineLink));
        page(v).findViewById(R.id.acceptLink).performClick();
        settle();
        assertTrue(shown(page(v), R.id.eventAcceptedTV));
        // Once accepted, the decline link is hidden in favour of the accepted label.
        assertFalse(shown(page(v), R.id.declineLink));
        swipeTo(v, 1);
        page(v).findViewById(R.id.declineLink).performClick();
        settle();
        assertTrue(shown(page(v), R.id.eventDeclinedTV));
        String mine = "" + me.user.getId();
        // On the server, accepting stores 1 and declining stores 2 for my id.
        assertEquals(1, stored("Camp").get("invited").get(mine).asInt());
        assertEquals(2, stored("Gig").get("invited").get(mine).asInt());
    }

    @Test
    public void j80_editDeleteShareEventOrNote() throws Exception {
        event(owner, "Camp", 1, 1);
        event(me, "Gig", 2, 2, "description", "Bring drums");
        ViewNoteEventFragmentActivity v = openFirst();
        clickText(v, "Edit");
        // Camp belongs to the owner, so editing it shows an owner message and deleting it is
        // refused.
        assertEquals("Olga Tester is owner of this event.", message(dialog()));
        clickText(v, "Delete");
        assertEquals(ViewNoteEventFragment.PERMISSION_DENIED_NOTIFICATION, message(dialog()));
        swipeTo(v, 1);
        clickText(v, "Share");
        clickText(dialog(), "SMS");
        // The SMS body is the name, the start in SMS_DATE_FORMAT and the description, one per
        // line.
        assertEquals("Gig\n" + Consts.SMS_DATE_FORMAT.format(date(2)) + "\nBring drums", nextStarted(v).getStringExtra("sms_body"));
        clickText(v, "Share");
        clickText(dialog(), "Mail");
        // The mail intent is wrapped in a chooser, so the subject is read from its EXTRA_INTENT.
        Intent mail = nextStarted(v).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Gig", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        clickText(v, "Delete");
        assertEquals("Are you sure you want to delete this event?", message(dialog()));
        clickText(dialog(), "Yes");
        assertTrue(v.isFinishing());
        assertNull(stored("Gig"));
        // Deleting my event also removes it from the local cache, which is left with Camp only.
        assertEquals(1, cached().length);
        // a note: its owner, its share texts, its photo zoomed; my own note is deleted from the cache too
        int id = note(owner, "Trip");
        // The owner uploads a photo to the note, so the photo can be tapped for the zoom screen.
        upload(owner.token, String.format(Consts.EDIT_NOTE_SUFFIX, id), "photo");
        note(me, "Mine");
        v = openNote("Trip");
        clickText(v, "Edit");
        assertEquals("Olga Tester is owner of this note.", message(dialog()));
        clickText(v, "Share");
        clickText(dialog(), "SMS");
        assertEquals("Trip\nTrip text", nextStarted(v).getStringExtra("sms_body"));
        clickText(v, "Share");
        clickText(dialog(), "Mail");
        mail = nextStarted(v).getParcelableExtra(Intent.EXTRA_INTENT);
        // The note's mail text adds a blank line and the author after the name and text.
        assertEquals("Trip\nTrip text\n\nOlga Tester", mail.getStringExtra(Intent.EXTRA_TEXT));
        page(v).findViewById(R.id.newsItemImageIV).performClick();
        Intent zoom = nextStarted(v);
        assertEquals(ViewPhotoActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen gets the stored photo's URL.
        assertEquals(stored("Trip").get("photo").asText(), zoom.getStringExtra("photo_url"));
        v = openNote("Mine");
        clickText(v, "Delete");
        assertEquals("Are you sure you want to delete this note?", message(dialog()));
        clickText(dialog(), "Yes");
        assertTrue(v.isFinishing());
        assertNull(stored("Mine"));
        // The cache still has the owner's note after mine is deleted.
        assertEquals(1, db().getNotesForGroup(gid).length);
    }

    MembersInvitedActivity openInvited() throws InterruptedException {
        ViewNoteEventFragmentActivity v = openFirst();
        // The label assumes both group members are invited, as with a default event.
        clickText(v, "2 members invited");
        return next(v, MembersInvitedActivity.class);
    }

    @Test
    public void j81_seeWhoIsInvited() throws Exception {
        int id = event(owner, "Camp", 1, 1);
        // The owner sets their own status to 1 before the list is opened.
        post(owner.token, String.format(Consts.UPDATE_STATUS_SUFFIX, id), "status", "1");
        MembersInvitedActivity m = openInvited();
        ListView lv = (ListView) m.findViewById(R.id.membersLV);
        // Row 0 is me, still pending, and row 1 is the owner, who accepted.
        View mia = lv.getAdapter().getView(0, null, lv), olga = lv.getAdapter().getView(1, null, lv);
        assertEquals("Mia Tester", ((TextView) mia.findViewById(R.id.memberName)).getText().toString());
        assertTrue(shown(mia, R.id.eventPendingTV));
        assertEquals("Olga Tester", ((TextView) olga.findViewById(R.id.memberName)).getText().toString());
        assertTrue(shown(olga, R.id.eventAcceptedTV));
    }

    @Test
    public void j82_miniGroupOfInvitees() throws Exception {
        int id = event(owner, "Camp", 1, 1);
        // the member request fails (the event was deleted meanwhile): no minigroup can be made
        ViewNoteEventFragmentActivity v = openFirst();
        // Deleting the event after its screen opens makes the invitee request fail.
        post(owner.token, String.format(Consts.DELETE_EVENT_SUFFIX, id));
        clickText(v, "2 members invited");
        clickText(next(v, MembersInvitedActivity.class), "Make minigroup");
        // Only the closed loading dialog is present: no name dialog opens.
        assertFalse(dialog().isShowing()); // only the closed loading dialog, no name dialog
        event(owner, "Camp", 1, 1);
        MembersInvitedActivity m = openInvited();
        clickText(m, "Make minigroup");
        ok();
        // An empty name is rejected with a toast, so the button is pressed again.
        assertEquals(m.getString(R.string.minigroup_name_cannot_be_emtpy), toast());
        clickText(m, "Make minigroup");
        ((EditText) dialog().findViewById(R.id.text)).setText("Campers");
        ok();
        assertTrue(m.isFinishing());
        JsonNode mini = QGroupsServer.state().get("miniGroups").get(0);
        assertEquals("Campers", mini.get("name").asText());
        // The minigroup holds both invitees.
        assertEquals(2, mini.get("users").size());
    }

    /** The phone's calendar provider, keeping the event cursors that it hands out. */
    public static class EventCursors extends CalendarProviderStandIn {
        /**
         * Static, so it can be read after the provider handles queries; it is shared across uses
         * and needs clearing between checks.
         */
        static final java.util.List<Cursor> given = new java.util.ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            // Only queries on the events table are kept, the ones whose closing j87 checks.
            if (uri.getPathSegments().get(0).equals("events")) {
                given.add(c);
            }
            return c;
        }
    }

    @Test
    public void j87_putOneEventInPhoneCalendarFromItsScreen() throws Exception {
        // Replaces the provider installed in setUp, so event queries are recorded.
        Robolectric.setupContentProvider(EventCursors.class, CalendarContract.AUTHORITY);
        int id = event(owner, "Camp", 1, 1, "recurring", "weekly", "recurringEnd", "" + day(15));
        // The single-item screen is opened for the event by id and "event" type.
        ViewNewsItemActivity n = start(ViewNewsItemActivity.class, new Intent(context(), ViewNewsItemActivity.class)
                .putExtra("group_key", groupOf(me, gid)).putExtra("news_id", id).putExtra("news_type", "event"));
        clickText(n, "Sync");
        // With no calendar on the phone, the sync stops with a toast.
        assertEquals("You don't have a calendar. Please create a calendar befor syncing", toast());
        calendar("Home");
        clickText(n, "Sync");
        chooseCalendar();
        assertEquals("Sync completed", toast());
        assertEquals("Camp", phoneEvents().getString(1));
        // weekly until its end: the rule ends it, and no extra dates are listed
        Cursor rule = context().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"rrule", "rdate"}, null, null, null);
        rule.moveToFirst();
        starts("FREQ=WEEKLY;UNTIL=", rule.getString(0));
        // The repeat is given only as a rule with UNTIL; no RDATE dates are written.
        assertTrue(rule.isNull(1));
        // a second sync updates the same phone event, and closes the cursors it reads
        EventCursors.given.clear();
        clickText(n, "Sync");
        chooseCalendar();
        assertFalse(EventCursors.given.isEmpty());
        assertTrue(EventCursors.given.stream().allMatch(Cursor::isClosed));
        // The second sync updates the existing phone event and does not add one.
        assertEquals(1, phoneEvents().getCount());
    }
}
