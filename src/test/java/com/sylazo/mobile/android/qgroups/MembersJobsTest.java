/*
 * Robolectric tests that drive a group's members screens against a backend reached through
 * token-bearing get, post and upload calls. setUp builds the same world for every test: Ann signs
 * in and creates Band, Bob and Cara join, Cara gets the phone 5550133, and Bob makes the mini
 * group Choir with Bob and Cara. Each test opens a screen through openMembers, which builds the
 * intent as the group's members tab would, then acts on rows it finds by their shown text using
 * names, position, row, tick and tap. yes confirms the latest dialog. Checks read both the server
 * (minis, member) and the local DatabaseHelper cache, so each action is verified on both sides.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MembersModel;
import com.sylazo.mobile.android.qgroups.models.SearchWrapper;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs J44-J62: the members list, member profiles and mini groups, reached from a group. */
@RunWith(QGroupsTestRunner.class)
public class MembersJobsTest {
    /**
     * me is the account openMembers reads the group and members as; setUp points it at Ann and
     * pendingNeedsAdminRights switches it to Bob before opening.
     */
    private Account ann, bob, cara, me;
    private Group band;
    /**
     * Server id of Choir as returned by addMini, used later to read the mini group's cached user
     * ids.
     */
    private int choir;

    @Before
    public void setUp() {
        // The order matters: addMini reads band's id, so createGroup must assign band first, and
        // the Choir post names Bob and Cara after their joins.
        reset();
        me = ann = signIn(register("Ann", "ann@q.test"));
        bob = register("Bob", "bob@q.test");
        cara = register("Cara", "cara@q.test");
        // Only Cara's phone is set here; the 5550100 expected for Bob in the text and profile
        // tests is not set in this file.
        post(cara.token, Consts.UPDATE_SELF_PROFILE_SUFFIX, "phone", "5550133");
        band = createGroup(ann, "Band", false);
        join(bob, band, ann);
        join(cara, band, ann);
        choir = addMini(bob, "Choir", bob, cara);
    }

    // ---- J44-J50: MembersActivity ----

    @Test
    public void j44SeesMiniGroupsMembersAndPendingCounter() {
        // Dan applies with the code but is not approved, so he counts as pending and is left out
        // of the list.
        apply(register("Dan", "dan@q.test"));
        BadgesManager.getInstance().refreshBadges(); // what Home leaves
        settle();
        MembersActivity a = openMembers();
        // notifText5 carries the pending count: one applicant, Dan, gives "1".
        assertEquals("1", text(a, R.id.notifText5));
        assertEquals(View.VISIBLE, a.findViewById(R.id.notifText5).getVisibility());
        ListView list = list(a);
        // Mini groups come before members; names skips header rows that show neither a mini group
        // title nor a member name.
        assertEquals("[Choir, Ann Tester, Bob Tester, Cara Tester]", names(list).toString()); // pending Dan hidden
        // Only Ann's row shows the memberKey view, Bob's has it gone.
        assertEquals(View.VISIBLE, row(list, "Ann Tester").findViewById(R.id.memberKey).getVisibility());
        assertEquals(View.GONE, row(list, "Bob Tester").findViewById(R.id.memberKey).getVisibility());
        DatabaseHelper db = db();
        assertEquals("Choir", db.getMinigroups(band.getId())[0].getName());
        // Opening the screen stores the mini groups and marks the members as fetched, which j45
        // relies on to read from the cache.
        assertTrue(db.areMembersFetched(band.getId()));
    }

    @Test
    public void j45PullToRefreshReloadsListAndCache() throws Exception {
        // The first open fills the cache; Trip and Dan are then added on the server only, so the
        // second open still shows the old list.
        openMembers();
        addMini(cara, "Trip", cara);
        join(register("Dan", "dan@q.test"), band, ann);
        MembersActivity a = openMembers(); // read from the cache
        assertEquals("[Choir, Ann Tester, Bob Tester, Cara Tester]", names(list(a)).toString());
        ViewGroup ptr = (ViewGroup) a.findViewById(R.id.ptr_layout); // pull the list down
        // A drag from y=10 through 30 to 600 and release at 600, timed 0, 10, 20 and 30 ms, pulls
        // far enough for the layout to start refreshing.
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 30, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(((android.support.v4.widget.SwipeRefreshLayout) ptr).isRefreshing());
        // the spinner's move ends as when its frames are drawn; then the layout calls the app's listener
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The layout has two children, the ListView and the spinner view; the index picks
        // whichever child is not the ListView.
        end.invoke(ptr.getChildAt(ptr.getChildAt(0) instanceof ListView ? 1 : 0));
        settle();
        // After the refresh, Trip follows Choir and Dan, approved by Ann at join, is listed last.
        assertEquals("[Choir, Trip, Ann Tester, Bob Tester, Cara Tester, Dan Tester]", names(list(a)).toString());
        // The refresh rewrites the cache too, so it now holds two mini groups.
        assertEquals(2, db().getMinigroups(band.getId()).length);
    }

    @Test
    public void j46MailsSelectionAndRecycledRowKeepsChecks() {
        MembersActivity a = openMembers();
        clickText(a, "Mail");
        // Mail with nothing ticked only shows SELECT_ONE and starts nothing.
        assertEquals(SELECT_ONE, toast());
        ListView list = list(a);
        tick(list, "Bob Tester");
        View bobRow = row(list, "Bob Tester");
        int caraPos = position(list, "Cara Tester");
        // the row view of Bob rebound for Cara must leave Bob checked
        list.getAdapter().getView(caraPos, bobRow, list);
        clickText(a, "Mail");
        assertArrayEquals(new String[] {"bob@q.test"}, mailTo(a));
        // Ticking Choir adds Bob and Cara; Bob, already ticked on his own, is sent once.
        tick(list, "Choir");
        clickText(a, "Mail");
        assertArrayEquals(new String[] {"bob@q.test", "cara@q.test"}, mailTo(a)); // Bob once
        // The cache is rewritten with Cara's e-mail set to null and the screen reopened, so the
        // mail step reads that cached copy.
        var cached = db().getUsersForGroup(band.getId()); // Cara came without an e-mail address
        for (var u : cached) {
            u.setEmail(u.getId() == cara.user.getId() ? null : u.getEmail());
        }
        db().setMembers(cached, band.getId());
        a = openMembers();
        tick(list(a), "Choir");
        clickText(a, "Mail");
        assertArrayEquals(new String[] {"bob@q.test"}, mailTo(a)); // no empty recipient
    }

    @Test
    public void j47TextsSelection() {
        MembersActivity a = openMembers();
        tick(list(a), "Choir");
        // Without the telephony feature, Text stops at a device toast before any intent is built.
        telephony(false);
        clickText(a, "Text");
        assertEquals("You cannot send an sms message from this device", toast());
        telephony(true);
        // With telephony on but no activity resolving the text intent, the NO_SMS_APP toast is
        // shown instead.
        noMessagingApp(a, true);
        clickText(a, "Text");
        assertEquals(NO_SMS_APP, toast());
        noMessagingApp(a, false);
        clickText(a, "Text");
        Intent sms = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // Each selected phone is followed by a semicolon, Bob's then Cara's, so two members give
        // "5550100;5550133;".
        assertEquals("5550100;5550133;", sms.getStringExtra("address"));
    }

    @Test
    public void j48SavesSelectionIntoContacts() {
        // A device account is needed for Sync to offer the chooser; item 0 is that single account.
        addDeviceAccount();
        MembersActivity a = openMembers();
        tick(list(a), "Choir");
        // Ticking Choir selects Bob and Cara, and both are synced.
        clickText(a, "Sync");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Account", shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(0);
        assertContactSaved("Cara", "5550133"); // Robolectric keeps the last batch: Bob's came first
    }

    @Test
    public void j49MakesMiniGroupFromSelection() {
        MembersActivity a = openMembers();
        ListView list = list(a);
        tick(list, "Ann Tester");
        tick(list, "Cara Tester");
        // The first Minigroup dialog is confirmed with its name field left blank.
        clickText(a, "Minigroup");
        yes(); // empty name
        assertEquals("Minigroup name cannot be empty", toast());
        clickText(a, "Minigroup");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.text)).setText("Trip");
        yes();
        // Index 1 is the new group, after Choir at index 0; its users array lists Ann's then
        // Cara's id.
        JsonNode trip = minis().get(1);
        assertEquals("Trip", trip.get("name").asText());
        assertEquals("[" + ann.user.getId() + "," + cara.user.getId() + "]", trip.get("users").toString());
        // The new mini group shows in the list at once and is stored in the cache as the second
        // one.
        assertEquals("[Choir, Trip, Ann Tester, Bob Tester, Cara Tester]", names(list).toString());
        assertEquals(2, db().getMinigroups(band.getId()).length);
    }

    @Test
    public void j50ApprovesAndDeniesApplicants() {
        // Two applicants wait for approval, so the pending screen lists both in order.
        Account dan = apply(register("Dan", "dan@q.test"));
        Account eve = apply(register("Eve", "eve@q.test"));
        MembersActivity a = openMembers();
        assertTrue(db().areMembersFetched(band.getId()));
        clickText(a, "Pending");
        // Pending starts PendingMembersActivity; the test builds it from the captured intent.
        PendingMembersActivity p = start(PendingMembersActivity.class, nextStarted(a));
        ListView list = (ListView) p.findViewById(R.id.pendingMembersLV);
        assertEquals("[Dan Tester, Eve Tester]", names(list).toString());
        row(list, "Dan Tester").findViewById(R.id.approveButton).performClick();
        yes();
        // Approve plus confirmation marks Dan approved on the server.
        assertTrue(member(dan).get("isApproved").asBoolean());
        assertFalse(db().areMembersFetched(band.getId())); // next screen re-reads
        row(list, "Eve Tester").findViewById(R.id.denyButton).performClick();
        yes();
        // Deny removes Eve from the group, so member finds nothing, and the emptied list brings up
        // emptyTV.
        assertNull(member(eve));
        assertEquals("[]", names(list).toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.emptyTV).getVisibility());
    }

    @Test
    public void pendingNeedsAdminRights() {
        // Bob is a plain member of Band, so Pending refuses him with a toast instead of opening
        // the screen.
        me = signIn(bob);
        clickText(openMembers(), "Pending");
        assertEquals("You need admin rights to perform this action", toast());
    }

    // ---- J51-J57: MemberFragmentActivity ----

    @Test
    public void j51BrowsesProfilesWithAnswers() {
        // Ann adds a text field labelled Instrument; the server returns a generated field name,
        // and values are set under that name.
        String name = post(ann.token, String.format(Consts.ADD_GROUP_FIELD_SUFFIX, band.getId()), "type", "textfield",
                "label", "Instrument", "isRequired", "false", "orderId", "0").get("groupField").get("name").asText();
        post(bob.token, String.format(Consts.SET_GROUP_FIELD_VALUE_SUFFIX, band.getId()), "name", name, "value", "Violin");
        post(cara.token, String.format(Consts.SET_GROUP_FIELD_VALUE_SUFFIX, band.getId()), "name", name, "value", "Drums");
        // Bob's page shows the label then his value, and his phone in memberPhone.
        MemberFragmentActivity m = openProfile("Bob Tester");
        assertEquals("[Instrument, Violin]", fields(page(m, "Bob Tester")).toString());
        assertEquals("5550100", ((TextView) page(m, "Bob Tester").findViewById(R.id.memberPhone)).getText().toString());
        ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
        // Pages follow list order: 0 is Ann, 1 Bob, 2 Cara.
        pager.setCurrentItem(2); // swipe to Cara
        settle();
        assertEquals("[Instrument, Drums]", fields(page(m, "Cara Tester")).toString());
        // Home's cache of the group with two admins who both answered, as a backend sending their answers gives it
        Group cached = groupOf(ann, band.getId());
        // Each admin's user object, fetched with group fields for Band, is set on Ann's cached
        // group to build a group with two admins who answered.
        cached.setAdminUsers(java.util.stream.Stream.of(bob, cara).map(a -> as(get(ann.token, String.format(
                Consts.GET_MEMBER_FIELDS_SUFFIX, a.user.getId()) + "?groupID=" + band.getId()).get("user"), User.class)).toArray(User[]::new));
        db().setGroups(new Group[] {cached});
        // Storing the group and reading it back must keep each admin's own answers: Bob's Violin
        // first, Cara's Drums second.
        User[] admins = db().getGroups()[0].getAdminUsers();
        assertEquals("Violin", admins[0].getGroupFields()[0].getValue());
        assertEquals("Drums", admins[1].getGroupFields()[0].getValue());
    }

    @Test
    public void j52CallsMember() {
        // With telephony on, tapping the phone starts ACTION_CALL with a tel: URI of Cara's
        // number.
        telephony(true);
        MemberFragmentActivity m = openProfile("Cara Tester");
        page(m, "Cara Tester").findViewById(R.id.memberPhone).performClick();
        Intent call = nextStarted(m);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550133", call.getDataString());
    }

    @Test
    public void j53MailsMember() {
        MemberFragmentActivity m = openProfile("Cara Tester");
        // Tapping the e-mail opens the chooser for one recipient, Cara.
        page(m, "Cara Tester").findViewById(R.id.memberEmail).performClick();
        assertArrayEquals(new String[] {"cara@q.test"}, mailTo(m));
    }

    @Test
    public void j54GivesAndTakesAdminRights() {
        MemberFragmentActivity m = openProfile("Ann Tester");
        View own = page(m, "Ann Tester").findViewById(R.id.memberIsAdminCheckbox);
        own.performClick(); // the only admin revokes herself: the server refuses
        // The confirmation names the member whose rights are being revoked.
        assertEquals("Are you sure you want to revoke admin rights from Ann Tester?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertEquals("A group needs at least one admin", toast());
        // After the server's refusal the box is set back to checked.
        assertTrue(((CheckBox) own).isChecked());
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        CheckBox box = (CheckBox) page(m, "Bob Tester").findViewById(R.id.memberIsAdminCheckbox);
        box.performClick();
        // Cancelling with the negative button leaves the box unchecked and sends nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(box.isChecked());
        box.performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // backed out: nothing sent, nothing shown
        settle();
        assertFalse(box.isChecked());
        box.performClick();
        // Confirming grants rights: the box turns checked and the server marks Bob admin.
        yes();
        assertTrue(box.isChecked());
        assertTrue(member(bob).get("admin").asBoolean());
        assertFalse(db().areMembersFetched(band.getId())); // the Members tab re-reads the "Admin" mark
        // A second click with confirmation takes the rights back.
        box.performClick();
        yes();
        assertFalse(member(bob).get("admin").asBoolean());
    }

    @Test
    public void j55RemovesMember() {
        MemberFragmentActivity m = openProfile("Ann Tester");
        clickText(m, "Remove member");
        // On Ann's own page Remove member only shows a toast.
        assertEquals("You cannot remove yourself", toast());
        ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        settle();
        clickText(m, "Remove member");
        yes();
        assertNull(member(bob));
        // Bob's page is dropped, leaving Ann and Cara.
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(db().areMembersFetched(band.getId())); // next screen re-reads
        // A fresh members screen is built because the cache was cleared by the removal.
        MembersActivity members = openMembers();
        tap(list(members), "Cara Tester");
        // Cara's profile is opened from that screen, then left while its removal is confirmed.
        leaveMidway(MemberFragmentActivity.class, nextStarted(members), left -> { // turned while a removal is on its way
            clickText(left, "Remove member");
            yes();
        });
    }

    @Test
    public void j56SavesMemberIntoContacts() {
        MemberFragmentActivity m = openProfile("Cara Tester");
        clickText(m, "Sync");
        assertEquals("You need a registered account on this device in order to perform this action", toast());
        addDeviceAccount();
        clickText(m, "Sync");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertContactSaved("Cara", "5550133");
    }

    @Test
    public void j57EditsOwnProfileAndZoomsPhoto() {
        // Bob gets a photo, so his image has a URL to hand to the zoom screen.
        upload(bob.token, Consts.UPDATE_SELF_PROFILE_SUFFIX, "photo");
        MemberFragmentActivity m = openProfile("Ann Tester");
        // The edit tab shows only on the signed-in member's own page.
        assertEquals(View.VISIBLE, page(m, "Ann Tester").findViewById(R.id.editTab).getVisibility());
        assertEquals(View.GONE, page(m, "Bob Tester").findViewById(R.id.editTab).getVisibility());
        clickText(m, "Edit my info");
        Intent edit = nextStarted(m);
        assertEquals(UserProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the group under group_key, matched here by id.
        assertEquals(band.getId(), ((Group) edit.getSerializableExtra("group_key")).getId());
        post(ann.token, Consts.UPDATE_SELF_PROFILE_SUFFIX, "phone", "5550111"); // saved there
        // The result imitates UserProfileActivity saving; on RESULT_OK the page shows the phone
        // set on the server just before.
        shadowOf(m).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("group_key", band));
        settle();
        assertEquals("5550111", ((TextView) page(m, "Ann Tester").findViewById(R.id.memberPhone)).getText().toString());
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        page(m, "Bob Tester").findViewById(R.id.memberImage).performClick();
        Intent zoom = nextStarted(m);
        assertEquals(ViewPhotoActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen gets Bob's photo URL as the server lists it.
        assertEquals(member(bob).get("photo").asText(), zoom.getStringExtra("photo_url"));
        // turned while the profile loads: the pages come back from saved state, then the edit returns
        MembersActivity members = openMembers();
        tap(list(members), "Ann Tester");
        List<Runnable> loads = new ArrayList<>();
        // Queuing AsyncTask runnables instead of running them keeps the profile load unfinished,
        // so the loading dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MemberFragmentActivity> turned = Robolectric.buildActivity(MemberFragmentActivity.class, nextStarted(members)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Recreating the activity dismisses the dialog shown by the old instance.
        turned.recreate();
        assertFalse(loading.isShowing());
        // The executor is put back to run inline before the queue is drained, so tasks started by
        // the queued work run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loads.forEach(Runnable::run); // the answers come after the turn
        settle();
        // The recreated instance is the one whose pages and edit result are checked.
        m = turned.get();
        clickText(m, "Edit my info");
        post(ann.token, Consts.UPDATE_SELF_PROFILE_SUFFIX, "phone", "5550122");
        shadowOf(m).receiveResult(nextStarted(m), Activity.RESULT_OK, new Intent().putExtra("group_key", band));
        settle();
        assertEquals("5550122", ((TextView) page(m, "Ann Tester").findViewById(R.id.memberPhone)).getText().toString());
    }

    // ---- J58-J62: MiniGroupInfoActivity, MinigroupAddMembersActivity ----

    @Test
    public void j58SeesMiniGroupMembersAndOpensProfile() {
        MiniGroupInfoActivity info = openChoir(openMembers());
        // The info screen shows the mini group's name and only its two members.
        assertEquals("Choir", text(info, R.id.miniGroupName));
        ListView list = list(info);
        assertEquals("[Bob Tester, Cara Tester]", names(list).toString());
        tap(list, "Cara Tester");
        Intent profile = nextStarted(info);
        assertEquals(MemberFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(band.getId(), ((Group) profile.getSerializableExtra("group_key")).getId());
        // The profile intent carries the group and a users list with a single entry.
        assertEquals(1, ((ArrayList<?>) profile.getSerializableExtra("users_key")).size());
    }

    @Test
    public void j59DeletesMiniGroup() {
        MembersActivity a = openMembers();
        tap(list(a), "Choir");
        Intent toInfo = nextStarted(a);
        // The intent is kept so the info screen's result can be handed back to the members screen
        // below.
        MiniGroupInfoActivity info = start(MiniGroupInfoActivity.class, toInfo);
        clickText(info, "Delete group");
        yes();
        assertEquals(0, minis().size());
        // Deleting removes Choir on the server and in the cache and finishes the info screen.
        assertTrue(info.isFinishing());
        assertEquals(0, db().getMinigroups(band.getId()).length);
        // Handing the result to MembersActivity drops Choir from its list.
        shadowOf(a).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals("[Ann Tester, Bob Tester, Cara Tester]", names(list(a)).toString());
    }

    @Test
    public void j60RemovesMembersAndRecycledRowKeepsChecks() {
        MiniGroupInfoActivity info = openChoir(openMembers());
        clickText(info, "Remove");
        // Remove with nothing ticked shows a toast and opens no dialog.
        assertEquals("You must select at least one member to perform this action", toast());
        ListView list = list(info);
        tick(list, "Bob Tester");
        // the row view of Bob rebound for Cara must leave Bob checked
        list.getAdapter().getView(position(list, "Cara Tester"), row(list, "Bob Tester"), list);
        clickText(info, "Remove");
        assertEquals("Are you sure you want to delete the selected member?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // Only Bob was removed, so the server, the list and the cache all keep just Cara.
        assertEquals("[" + cara.user.getId() + "]", minis().get(0).get("users").toString());
        assertEquals("[Cara Tester]", names(list(info)).toString());
        assertArrayEquals(new long[] {cara.user.getId()}, db().getMinigroupUsers(choir));
    }

    @Test
    public void j61AddsMembersToMiniGroup() {
        // Dan is pending and Eve a full member; the add screen offers only band members outside
        // Choir, so Ann and Eve.
        apply(register("Dan", "dan@q.test")); // pending: not offered
        join(register("Eve", "eve@q.test"), band, ann);
        MiniGroupInfoActivity info = openChoir(openMembers());
        clickText(info, "Add");
        Intent toAdd = nextStarted(info);
        MinigroupAddMembersActivity add = start(MinigroupAddMembersActivity.class, toAdd);
        ListView list = list(add);
        assertEquals("[Ann Tester, Eve Tester]", names(list).toString());
        tick(list, "Ann Tester");
        // the row view of Ann rebound for Eve must leave Ann checked
        list.getAdapter().getView(position(list, "Eve Tester"), row(list, "Ann Tester"), list);
        clickText(add, "Done");
        assertEquals("Add", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        // Bob and Cara plus Ann make three users; Eve was not ticked.
        assertEquals(3, minis().get(0).get("users").size());
        assertTrue(add.isFinishing());
        assertEquals(3, db().getMinigroupUsers(choir).length);
        // Handing the add screen's result to the info screen shows Ann joining Bob and Cara.
        shadowOf(info).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("[Ann Tester, Bob Tester, Cara Tester]", names(list(info)).toString());
    }

    @Test
    public void j62TextsAndMailsMiniGroupMembers() {
        telephony(true);
        MiniGroupInfoActivity info = openChoir(openMembers());
        clickText(info, "Mail");
        assertEquals(SELECT_ONE, toast());
        tick(list(info), "Cara Tester");
        // Same two text paths as j47, now from the mini group screen with Cara ticked.
        noMessagingApp(info, true);
        clickText(info, "Text");
        assertEquals(NO_SMS_APP, toast());
        noMessagingApp(info, false);
        clickText(info, "Text");
        // Only Cara is ticked, so her number alone is sent, still followed by a semicolon.
        assertEquals("5550133;", nextStarted(info).getStringExtra("address"));
        clickText(info, "Mail");
        assertArrayEquals(new String[] {"cara@q.test"}, mailTo(info));
    }

    // ---- steps ----

    private static final String SELECT_ONE = "You must select at least one member or minigroup to perform this action";

    /**
     * Ids are joined with commas and no leading comma, e.g. Bob and Cara give "bobId,caraId"; no
     * users give an empty string. The new mini group's id is read from the response.
     */
    private int addMini(Account by, String name, Account... users) {
        StringBuilder ids = new StringBuilder();
        for (Account u : users) {
            ids.append(ids.length() > 0 ? "," : "").append(u.user.getId());
        }
        return post(by.token, Consts.ADD_MINIGROUP_SUFFIX, "groupID", String.valueOf(band.getId()), "name", name,
                "memberIDs", ids.toString()).get("miniGroup").get("id").asInt();
    }

    /** The member applies to the private group with its code and waits for an admin. */
    private Account apply(Account member) {
        // The manual code is read with Ann's token, then the member joins with it.
        String code = get(ann.token, String.format(Consts.GET_INVITATION_SUFFIX, band.getId())).get("manualCode").asText();
        post(member.token, Consts.JOIN_GROUP_SUFFIX, "code", code);
        return member;
    }

    private JsonNode minis() {
        // Mini groups in the order the server returns them; tests take Choir as index 0.
        return get(ann.token, String.format(Consts.GET_MINIGROUPS_SUFFIX, band.getId())).get("miniGroups");
    }

    /** The member as the group's admin sees it on the server, or null when not in the group. */
    private JsonNode member(Account who) {
        // Ids are compared as ints against the member's user id; null is what j50 and j55 check
        // after a deny or removal.
        for (JsonNode u : get(ann.token, String.format(Consts.GET_MEMBERS_SUFFIX, band.getId())).get("users")) {
            if (u.get("id").asInt() == who.user.getId()) {
                return u;
            }
        }
        return null;
    }

    /** As GroupInfoActivity's members tab: the group and the search wrapper holding it and its members. */
    private MembersActivity openMembers() {
        // The group and members are both read as me, so a screen opened for Bob sees what Bob is
        // allowed to see.
        Group group = groupOf(me, band.getId());
        SearchWrapper wrapper = new SearchWrapper();
        wrapper.setGroup(group);
        wrapper.setMembers(as(get(me.token, String.format(Consts.GET_MEMBERS_SUFFIX, band.getId())), MembersModel.class).getUsers());
        return start(MembersActivity.class, new Intent(context(), MembersActivity.class)
                .putExtra(MembersActivity.GROUP_KEY, group)
                .putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, wrapper));
    }

    private MemberFragmentActivity openProfile(String name) {
        // Opens a fresh members screen and taps the member to start the profile pager.
        MembersActivity a = openMembers();
        tap(list(a), name);
        return start(MemberFragmentActivity.class, nextStarted(a));
    }

    private MiniGroupInfoActivity openChoir(MembersActivity a) {
        // Tapping Choir's row starts the mini group info screen.
        tap(list(a), "Choir");
        return start(MiniGroupInfoActivity.class, nextStarted(a));
    }

    private static ListView list(Activity a) {
        // The members, mini group and add screens share this list id; the pending screen uses
        // pendingMembersLV instead.
        return (ListView) a.findViewById(R.id.membersListView);
    }

    /** The names the list's rows show (mini groups, members), headers left out. */
    private static List<String> names(ListView list) {
        // populateItems lays out the rows so their children can be read; only rows created as
        // children are inspected.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.minigroupTitle, R.id.memberName}) {
                View t = list.getChildAt(i).findViewById(id);
                if (t != null) {
                    out.add(((TextView) t).getText().toString());
                }
            }
        }
        return out;
    }

    private static int position(ListView list, String label) {
        // i is the label's index among rows that show a title or name; the loop counts down on
        // those rows only. For children [header, Choir, header, Ann] and "Ann", i is 1: Choir
        // drops it to 0, Ann matches and returns the first visible position plus 3.
        int i = names(list).indexOf(label);
        assertTrue(label, i >= 0);
        for (int p = 0; p < list.getChildCount(); p++) {
            View row = list.getChildAt(p);
            if ((row.findViewById(R.id.minigroupTitle) != null || row.findViewById(R.id.memberName) != null) && i-- == 0) {
                return list.getFirstVisiblePosition() + p;
            }
        }
        throw new AssertionError(label);
    }

    private static View row(ListView list, String label) {
        // Turns the adapter position back into a child index.
        return list.getChildAt(position(list, label) - list.getFirstVisiblePosition());
    }

    private static void tick(ListView list, String label) {
        View row = row(list, label);
        View box = row.findViewById(R.id.memberCheckbox);
        (box != null ? box : row.findViewById(R.id.minigroupCheckbox)).performClick();
    }

    private static void tap(ListView list, String label) {
        int p = position(list, label);
        // Passes the row and its adapter id as a real tap would, so the screen's item click
        // listener runs.
        list.performItemClick(row(list, label), p, list.getItemIdAtPosition(p));
    }

    private static void yes() {
        // Confirms the latest dialog, then settle lets the work it starts finish before the next
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String[] mailTo(Activity a) {
        // Mail goes through a chooser that wraps an ACTION_SEND; the recipients are its
        // EXTRA_EMAIL array.
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringArrayExtra(Intent.EXTRA_EMAIL);
    }

    private static final String NO_SMS_APP = "No app on this device can send an sms message";

    /** With checks on, no messaging app on this device takes the text intent. */
    private static void noMessagingApp(Activity a, boolean none) {
        // With activity checks on, an intent that no activity resolves fails instead of being
        // recorded as started.
        shadowOf(a.getApplication()).checkActivities(none);
    }

    private static void telephony(boolean on) {
        // Sets whether the package manager reports the telephony feature, which the Text and call
        // paths check.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, on);
    }

    private static void addDeviceAccount() {
        // Registers the com.google authenticator and then one account of that type.
        shadowOf(AccountManager.get(context())).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context())).addAccount(new android.accounts.Account("ann@gmail.com", "com.google"));
    }

    /** Waits for the sync thread; the last batch: one raw contact in the device account with name, phone, e-mail. */
    private static void assertContactSaved(String firstName, String phone) {
        // Polls the toast up to 500 times with 10 ms sleeps, about five seconds, running settle
        // between tries.
        for (int i = 0; i < 500 && !"Sync Completed".equals(toast()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        assertEquals("Sync Completed", toast());
        List<ContentProviderOperation> ops = shadowOf(context().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // Four operations: one raw contact insert and three data rows for name, phone and e-mail.
        assertEquals(4, ops.size());
        String all = ops.toString();
        for (String s : new String[] {"ann@gmail.com", firstName, phone, firstName.toLowerCase() + "@q.test"}) {
            assertTrue(all, all.contains(s));
        }
    }

    /** The page (fragment view) of the pager that shows this member. */
    private static View page(MemberFragmentActivity m, String name) {
        ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
        // Only pages the pager has created are children, so tests move the pager near a member
        // before reading that page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (name.contentEquals(((TextView) page.findViewById(R.id.memberName)).getText())) {
                return page;
            }
        }
        throw new AssertionError("no page for " + name);
    }

    private static List<String> fields(View page) {
        ViewGroup box = (ViewGroup) page.findViewById(R.id.memberFieldsContainer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            // Each child of the container is a TextView, label then value, e.g. [Instrument,
            // Violin].
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
