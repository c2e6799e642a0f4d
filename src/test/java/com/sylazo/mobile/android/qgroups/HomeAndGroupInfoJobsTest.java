/*
 * Robolectric tests that drive the Home screen (HomeTabActivity) and a group's overview
 * (GroupInfoActivity) against QGroupsServer, whose state the tests read back directly. Each test
 * first builds accounts, groups and posts through TestSupport's server calls. It then opens Home
 * through homeController, which holds back AsyncTask work until the first frame is drawn. Screens
 * a tap starts are read with nextStarted and, when the flow goes on, started themselves, so a test
 * can walk from Home to a group and on to its tabs or side menu. The fields ann, bob, choir and
 * newsIds carry one test's setup into helpers such as openChoir, news and code.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static java.lang.String.format;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.server.QGroupsServer;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs J9-J14 (Home: my groups) and J16-J22 (a group's overview). */
@RunWith(QGroupsTestRunner.class)
public class HomeAndGroupInfoJobsTest {
    /**
     * Filled by each test or by openChoir, so that news and the assertions can post and sign in as
     * these accounts.
     */
    private Account ann, bob;
    private Group choir;
    /**
     * Maps each news item's name to the id the server returned on creation. JUnit makes a new
     * instance for every test, so the map starts empty each time. groupOverview and
     * openALatestItem look up row names in it.
     */
    private final Map<String, Integer> newsIds = new HashMap<>();

    @Before
    public void setUp() {
        // Runs before every test; each test below then registers its own accounts again.
        reset();
    }

    // ---- Home ----

    @Test
    public void homeShowsMyGroupsWithBadgeTotals() {
        // Only the account passed through signIn is the device's user, so Home lists that
        // account's groups; bob is only registered.
        ann = signIn(register("Ann", "ann@x.org"));
        bob = register("Bob", "bob@x.org");
        // The last argument is the public flag: Chess is public and Choir is private, so Cy's join
        // below waits for approval.
        Group chess = createGroup(ann, "Chess", true);
        choir = createGroup(ann, "Choir", false);
        join(bob, chess, ann);
        // Bob's note and event in Chess are what its tile's badge counts as 2.
        post(bob.token, Consts.ADD_NOTE_SUFFIX, "groupID", "" + chess.getId(), "name", "Rules");
        post(bob.token, Consts.ADD_EVENT_SUFFIX, "groupID", "" + chess.getId(), "name", "Match", "date", "1700000000");
        // Cy is registered on the spot and joins Choir with its manual code, which leaves one
        // pending application.
        post(register("Cy", "cy@x.org").token, Consts.JOIN_GROUP_SUFFIX, "code", code(ann, choir));
        // The nickname is a per-member setting; the tile shows it in place of the group's name
        // "Choir".
        post(ann.token, format(Consts.UPDATE_GROUP_SETTINGS_SUFFIX, choir.getId()), "nickname", "Singers");
        // a gallery background (a content URI string) that can't be read falls back to the default
        context().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("background_type", 2)
                .putString("background_image", "content://media/external/images/media/404").commit();

        HomeTabActivity home = home();
        // The unreadable gallery image must still leave a background drawable set.
        assertNotNull(home.findViewById(R.id.allLayout).getBackground());
        // With groups present the pager holds one page, which carries the grid.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        GridView grid = home.findViewById(R.id.groupsGV);
        // Tiles follow creation order: Chess at 0, Choir at 1.
        assertEquals(2, grid.getChildCount());
        assertEquals("Chess", tile(grid, 0, R.id.groupTitle));
        assertEquals("2", tile(grid, 0, R.id.groupNotifCount)); // a note and an event
        assertEquals("Singers", tile(grid, 1, R.id.groupTitle));
        assertEquals("1", tile(grid, 1, R.id.groupNotifCount)); // Cy waits for approval
        // Loading Home also stores both groups and one badge entry per group in the local
        // database.
        assertEquals(2, db().getGroups().length);
        assertEquals(2, db().getBadges().length);
    }

    @Test
    public void pullToRefreshReloadsGroupsWithoutJoiningAgain() throws Exception {
        bob = register("Bob", "bob@x.org");
        Group chess = createGroup(bob, "Chess", true), hikers = createGroup(bob, "Hikers", true);
        ann = signIn(register("Ann", "ann@x.org"));
        join(ann, chess, bob);
        // Ann is not in Hikers, so the code_key extra makes Home join with Bob's code and start
        // ApplyForMembershipActivity.
        HomeTabActivity home = home(new Intent(context(), HomeTabActivity.class).putExtra("code_key", code(bob, hikers)));
        assertEquals(ApplyForMembershipActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Home answers the pull by starting a fresh Home and finishing itself.
        pull(home.findViewById(R.id.swipe_refresh_services));
        Intent again = nextStarted(home);
        assertTrue(home.isFinishing());
        assertFalse(again.hasExtra("code_key")); // the restarted Home does not join again
        // The restarted Home starts nothing, and shows two tiles: Chess plus Hikers, joined by the
        // code earlier.
        home = home(again);
        assertNull(nextStarted(home));
        assertEquals(2, ((GridView) home.findViewById(R.id.groupsGV)).getChildCount());

        // Ann leaves both groups (on another device); the next pull empties Home
        post(ann.token, format(Consts.LEAVE_GROUP_SUFFIX, chess.getId()));
        post(ann.token, format(Consts.LEAVE_GROUP_SUFFIX, hikers.getId()));
        pull(home.findViewById(R.id.swipe_refresh_services));
        home = home(nextStarted(home));
        // With no groups left, the database returns null rather than an empty array, and the pager
        // has no pages.
        assertNull(db().getGroups());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void invitationLinkJoinsANewMember() {
        bob = register("Bob", "bob@x.org");
        choir = createGroup(bob, "Choir", false);
        ann = signIn(register("Ann", "ann@x.org")); // no groups yet
        // StartActivity receives a VIEW intent carrying Choir's manual code in its code query
        // parameter and passes it on to Home.
        StartActivity link = start(StartActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.teamhub.example/api/join?code=" + code(bob, choir))));
        HomeTabActivity home = home(nextStarted(link));

        // Choir is private, so the apply screen is told the membership is not yet approved.
        Intent apply = nextStarted(home);
        assertEquals(ApplyForMembershipActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(choir.getId(), ((Group) apply.getSerializableExtra("group_key")).getId());
        assertFalse(apply.getBooleanExtra("is_approved_key", true));
        // The server lists Ann under her user id in Choir's members with approved false. The
        // default of true makes a missing field fail too.
        assertFalse(QGroupsServer.state().get("groups").get(0).path("mems").path("" + ann.user.getId()).path("approved").asBoolean(true));

        // An unknown code starts nothing and only shows the server's error text.
        home = home(new Intent(context(), HomeTabActivity.class).putExtra("code_key", "nope"));
        assertNull(nextStarted(home));
        assertEquals("No group has the code nope", toast());
    }

    @Test
    public void faqFromHome() {
        ann = signIn(register("Ann", "ann@x.org"));
        HomeTabActivity home = home();
        // The FAQ entry opens the web page screen with page_key "faq".
        clickText(home, "FAQ");
        Intent intent = nextStarted(home);
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("faq", intent.getStringExtra("page_key"));
    }

    @Test
    public void pushWhileHomeIsOpenRefreshesBadgesAndCache() {
        ann = signIn(register("Ann", "ann@x.org"));
        bob = register("Bob", "bob@x.org");
        Group chess = createGroup(ann, "Chess", true);
        join(bob, chess, ann);
        HomeTabActivity home = home();
        // The group screen stays open under Home, so the broadcast below reaches both screens.
        GroupInfoActivity info = openGroup(home, 0); // caches the group's members, events and notes
        assertEquals(0, ((LinearLayout) info.findViewById(R.id.latestNewsLL)).getChildCount());

        post(bob.token, Consts.ADD_NOTE_SUFFIX, "groupID", "" + chess.getId(), "name", "Picnic");
        // Sent while Home is open, the broadcast makes Home refetch badges. settle then lets that
        // fetch and the screens' updates finish.
        context().sendBroadcast(new Intent(HomeTabActivity.NOTIFICATION_ACTION)
                .putExtra(HomeTabActivity.PUSH_NOTIFICATION_MESSAGE_KEY, "New note in Chess"));
        settle();
        assertEquals("1", tile(home.findViewById(R.id.groupsGV), 0, R.id.groupNotifCount));
        // notifText4 is the group screen's notes badge; pullRefreshesGroupBadges below shows it
        // rise after a note is added.
        assertEquals("1", text(info, R.id.notifText4));
        // The push marks the cached notes stale, so reopening the group reloads them and lists
        // Picnic first.
        assertFalse(db().areNotesFetched(chess.getId()));
        info = openGroup(home, 0);
        assertEquals("Picnic", row(info, 0));

        // the message's notification tapped while Home is not open (J15)
        post(bob.token, Consts.ADD_NOTE_SUFFIX, "groupID", "" + chess.getId(), "name", "Quiz");
        // Opening Home with the push message extra, as the notification's tap does, refreshes in
        // the same way. The badge now counts Picnic and Quiz, giving 2.
        home = home(new Intent(context(), HomeTabActivity.class).putExtra(HomeTabActivity.PUSH_NOTIFICATION_MESSAGE_KEY, "New note in Chess"));
        assertEquals("2", tile(home.findViewById(R.id.groupsGV), 0, R.id.groupNotifCount));
        assertFalse(db().areNotesFetched(chess.getId()));
    }

    @Test
    public void appliedNoticeOnReturnToHome() {
        ann = signIn(register("Ann", "ann@x.org"));
        // The controller is kept so that newIntent can deliver later intents to the same Home.
        ActivityController<HomeTabActivity> home = homeController(new Intent(context(), HomeTabActivity.class));
        String notice = home.get().getString(R.string.applied_for_membership);
        // An unapproved application together with a NOTIFICATION text shows that text in an
        // AlertDialog.
        home.newIntent(new Intent(context(), HomeTabActivity.class).putExtra("is_approved_key", false)
                .putExtra(HomeTabActivity.NOTIFICATION, notice));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(notice, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // After the dialog is dismissed, an approved result with the same text does not bring that
        // dialog back.
        home.newIntent(new Intent(context(), HomeTabActivity.class).putExtra("is_approved_key", true)
                .putExtra(HomeTabActivity.NOTIFICATION, notice));
        assertFalse(dialog.isShowing());
    }

    // ---- a group's overview ----

    @Test
    public void groupOverview() {
        GroupInfoActivity info = openChoir();
        assertEquals("Choir", text(info, R.id.actionbarTitle));
        assertEquals("Choir", text(info, R.id.aboutGroupTitle));
        assertEquals("About Choir", text(info, R.id.aboutGroupDescription));
        // Four items were posted (two events, two notes), yet three rows show.
        assertEquals(3, ((LinearLayout) info.findViewById(R.id.latestNewsLL)).getChildCount());
        assertTrue(newsIds.containsKey(row(info, 0)));
        // notifText2 counts applications; Cy's is the only one.
        assertEquals("1", text(info, R.id.notifText2)); // Cy applied
        assertEquals("2", text(info, R.id.notifText3));
        assertEquals("2", text(info, R.id.notifText4));
        assertEquals(2, db().getNotesForGroup(choir.getId()).length);
        assertEquals(2, db().getEventsForGroup(choir.getId()).length);
        // With no photo set, tapping the photo starts no viewer.
        click(info, R.id.groupPhoto); // no photo: nothing to zoom
        assertNull(nextStarted(info));
    }

    @Test
    public void pullRefreshesGroupBadges() throws Exception {
        GroupInfoActivity info = openChoir();
        news(Consts.ADD_NOTE_SUFFIX, "Tickets");
        List<Badge[]> heard = new ArrayList<>();
        // BadgesManager is a single shared instance, so the listener removes itself after its
        // first finished fetch and stops hearing fetches that come later.
        BadgesManager.getInstance().addBadgesFetchListener(new BadgesManager.BadgesFetchListener() { // one-shot
            public void onBadgesFetchStarted() { }
            public void onBadgesFetchPreFinished(Badge[] badges, boolean successful) { }
            public void onBadgesFetchFinished(Badge[] badges, boolean successful) {
                heard.add(badges);
                BadgesManager.getInstance().removeBadgesFetchListener(this);
            }
            public void onBadgeUpdated(Badge b) { }
        });
        // The pull must finish exactly one badge fetch: the notes badge goes from 2 to 3 for
        // Tickets.
        pull(info.findViewById(R.id.ptr_layout));
        assertEquals(1, heard.size());
        assertEquals("3", text(info, R.id.notifText4));
        // The pull refetches badges only, so the latest-news rows keep their old items and Tickets
        // is not among them.
        assertNotEquals("Tickets", row(info, 0)); // badges only
    }

    @Test
    public void openALatestItem() {
        GroupInfoActivity info = openChoir();
        String name = row(info, 0);
        ((LinearLayout) info.findViewById(R.id.latestNewsLL)).getChildAt(0).performClick();
        Intent intent = nextStarted(info);
        assertEquals(ViewNewsItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(choir.getId(), ((Group) intent.getSerializableExtra("group_key")).getId());
        assertEquals((int) newsIds.get(name), intent.getIntExtra("news_id", -1));
        // Of the posted names, only the events (Easter concert, Exam) start with "E"; New songs
        // and Robes are notes. That is how the expected type is chosen.
        assertEquals((name.startsWith("E") ? Consts.NEWS_TYPE.Event : Consts.NEWS_TYPE.Note).toString(), intent.getStringExtra("news_type"));
    }

    @Test
    public void viewTheGroupPhoto() {
        ann = signIn(register("Ann", "ann@x.org"));
        Group chess = createGroup(ann, "Chess", true);
        // Uploads a file under the "photo" field of the group edit call so that the group gets a
        // photo URL.
        upload(ann.token, format(Consts.EDIT_GROUP_SUFFIX, chess.getId()), "photo");
        GroupInfoActivity info = openGroup(home(), 0);
        click(info, R.id.groupPhoto);
        Intent intent = nextStarted(info);
        assertEquals(ViewPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets the photo URL as the server now reports it for the group.
        assertEquals(groupOf(ann, chess.getId()).getPhoto(), intent.getStringExtra("photo_url"));
    }

    @Test
    public void moveBetweenTheGroupsTabs() {
        GroupInfoActivity info = openChoir();
        // Pairs each tab's view id with the screen it must start. Every one of these screens must
        // receive the group.
        Object[][] tabs = { { R.id.inviteTab, InviteActivity.class }, { R.id.membersTab, MembersActivity.class },
                { R.id.eventsTab, EventsActivity.class }, { R.id.notesTab, NotesActivity.class } };
        for (Object[] tab : tabs) {
            click(info, (Integer) tab[0]);
            Intent intent = nextStarted(info);
            assertEquals(((Class<?>) tab[1]).getName(), intent.getComponent().getClassName());
            assertEquals(choir.getId(), ((Group) intent.getSerializableExtra("group_key")).getId());
        }
        click(info, R.id.homeTab);
        Intent intent = nextStarted(info);
        assertEquals(HomeTabActivity.class.getName(), intent.getComponent().getClassName());
        // The Home tab sets CLEAR_TOP, so the existing Home is brought back rather than a new one
        // stacked on top.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void sideMenu() {
        GroupInfoActivity info = openChoir();
        click(info, R.id.leftButton);
        DrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20; i++) { // Robolectric draws no frames: advance the drawer's slide as they would
            drawer.computeScroll();
            shadowOf(info.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Ann runs Choir, so the menu includes the administration entry; the order fixes the
        // indexes menuItem uses below.
        assertEquals(List.of("Home", "Me", "Administration of this group", "FAQ", "About"), menu(info));

        assertEquals(HomeTabActivity.class.getName(), menuItem(info, 0).getComponent().getClassName());
        Intent me = menuItem(info, 1);
        assertEquals(UserProfileActivity.class.getName(), me.getComponent().getClassName());
        // The nickname changes on the server while the profile screen is notionally open.
        // Returning RESULT_OK with the refetched group must retitle the screen.
        post(ann.token, format(Consts.UPDATE_GROUP_SETTINGS_SUFFIX, choir.getId()), "nickname", "Singers");
        shadowOf(info).receiveResult(me, Activity.RESULT_OK, new Intent().putExtra("group_key", groupOf(ann, choir.getId())));
        assertEquals("Singers", text(info, R.id.actionbarTitle));
        Intent admin = menuItem(info, 2);
        assertEquals(AdministrationActivity.class.getName(), admin.getComponent().getClassName());
        // The same happens for the administration screen: its returned group must refresh the
        // about title and description.
        post(ann.token, format(Consts.EDIT_GROUP_SUFFIX, choir.getId()), "name", "Chorus", "about", "We sing");
        shadowOf(info).receiveResult(admin, Activity.RESULT_OK, new Intent().putExtra("group_key", groupOf(ann, choir.getId())));
        assertEquals("Chorus", text(info, R.id.aboutGroupTitle));
        assertEquals("We sing", text(info, R.id.aboutGroupDescription));
        Intent faq = menuItem(info, 3);
        assertEquals(WebPageActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("faq", faq.getStringExtra("page_key"));
        assertEquals(AboutActivity.class.getName(), menuItem(info, 4).getComponent().getClassName());

        // Bob's only group is Choir, so the first tile opens it, and as a plain member his menu
        // has four entries.
        signIn(bob); // not an admin: no Administration
        assertEquals(List.of("Home", "Me", "FAQ", "About"), menu(openGroup(home(), 0)));
    }

    @Test
    public void termsAndPrivacyFromTheGroup() {
        GroupInfoActivity info = openChoir();
        // Terms of Use opens the web page screen with page_key "terms_of_use".
        clickText(info, "Terms of Use");
        assertEquals("terms_of_use", nextStarted(info).getStringExtra("page_key"));
        clickText(info, "Privacy Policy");
        Intent intent = nextStarted(info);
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("privacy_policy", intent.getStringExtra("page_key"));
    }

    // ---- steps ----

    /** Home as it opens on the phone: its first frame is drawn before the server answers. */
    private static ActivityController<HomeTabActivity> homeController(Intent intent) {
        // While setup() runs, AsyncTask work is captured in answers rather than run, so create,
        // start and resume finish with no server data on screen. The executor is set back to
        // direct execution before the captured tasks run. Any task started during that loop then
        // runs at once and is not added to the list being iterated, which would throw
        // ConcurrentModificationException.
        List<Runnable> answers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(answers::add);
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class, intent).setup();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        answers.forEach(Runnable::run);
        settle();
        return home;
    }

    private static HomeTabActivity home(Intent intent) {
        return homeController(intent).get();
    }

    private static HomeTabActivity home() {
        return home(new Intent(context(), HomeTabActivity.class));
    }

    /** Taps a group's tile on Home and opens the screen it starts. */
    private static GroupInfoActivity openGroup(HomeTabActivity home, int tile) {
        GridView grid = home.findViewById(R.id.groupsGV);
        // Passes the tile index as both position and id, then starts the GroupInfoActivity that
        // the tap asked for.
        grid.performItemClick(grid.getChildAt(tile), tile, tile);
        return start(GroupInfoActivity.class, nextStarted(home));
    }

    /** Ann runs the private group Choir: member Bob posted two events and two notes, Cy applied. Ann opens it from Home. */
    private GroupInfoActivity openChoir() {
        // Ann ends up signed in with Choir as her only group, so tile 0 on Home is Choir.
        ann = signIn(register("Ann", "ann@x.org"));
        bob = register("Bob", "bob@x.org");
        choir = createGroup(ann, "Choir", false);
        join(bob, choir, ann);
        post(register("Cy", "cy@x.org").token, Consts.JOIN_GROUP_SUFFIX, "code", code(ann, choir));
        news(Consts.ADD_EVENT_SUFFIX, "Easter concert");
        news(Consts.ADD_EVENT_SUFFIX, "Exam");
        news(Consts.ADD_NOTE_SUFFIX, "New songs");
        news(Consts.ADD_NOTE_SUFFIX, "Robes");
        return openGroup(home(), 0);
    }

    private void news(String path, String name) {
        // The server's reply is read as JSON; its first element holds the new item's id, which is
        // stored under the item's name. Notes are sent a date as well.
        newsIds.put(name, post(bob.token, path, "groupID", "" + choir.getId(), "name", name, "date", "1700000000")
                .elements().next().get("id").asInt());
    }

    private static String code(Account owner, Group group) {
        // Fetches the group's invitation as the owner and returns its manualCode field.
        return get(owner.token, format(Consts.GET_INVITATION_SUFFIX, group.getId())).get("manualCode").asText();
    }

    /** Pulls the layout down past its threshold: the layout then calls its refresh listener. */
    private static String tile(GridView grid, int i, int id) {
        // Reads the text of the view with the given id inside the i-th tile of the grid.
        return ((TextView) grid.getChildAt(i).findViewById(id)).getText().toString();
    }

    private static String row(Activity info, int i) {
        // Reads the name of the i-th latest-news row on the group screen.
        return ((TextView) ((LinearLayout) info.findViewById(R.id.latestNewsLL)).getChildAt(i).findViewById(R.id.nameTV)).getText().toString();
    }

    private static List<String> menu(Activity info) {
        ListView list = info.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to reuse. The labels can then be
            // read even when the closed drawer has laid out no rows.
            items.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return items;
    }

    private static Intent menuItem(Activity info, int i) {
        ListView list = info.findViewById(R.id.left_drawer);
        // The drawer's rows are laid out first so that getChildAt(i) returns a view to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(i), i, i);
        settle();
        return nextStarted(info);
    }
}
