/*
 * Robolectric tests for push delivery, the invite screens, search and the photo viewer, run
 * against QGroupsServer. setUp signs Ann in as the owner of the public group Choir, which Bob has
 * joined. It then replaces choir with the server's copy, and that copy is what the screens are
 * given. push fakes the ActivityManager's task list and this process's importance, broadcasts a
 * GCM receive intent, and runs the GcmIntentService it starts by hand. The invite tests read the
 * group's invitation codes from the server to check the mail, sms and manual texts. search opens
 * the group screen and then SearchActivity over a posted note and event.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.fasterxml.jackson.databind.JsonNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.device.FacebookPlatformProviderStandIn;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.MiniGroup;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.server.QGroupsServer;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push (J15), invites (J38-J43), search (J88-J90) and the photo viewer (J91). */
@RunWith(QGroupsTestRunner.class)
public class InviteSearchPushJobsTest {
    /**
     * Package-private and set anew in setUp before every test.
     */
    Account ann, bob;
    Group choir;

    /** Ann, signed in on this device, runs the public group Choir; Bob has joined it. */
    @Before
    public void setUp() {
        reset();
        ann = signIn(register("Ann", "ann@example.com"));
        bob = register("Bob", "bob@example.com");
        choir = createGroup(ann, "Choir", true);
        join(bob, choir, ann);
        // Refetched from the server so the Group passed in intents carries the server's fields.
        choir = groupOf(ann, choir.getId());
    }

    /** The invite tab's screen, opened as GroupInfoActivity opens it. */
    InviteActivity invite() {
        // Started with the group under group_key.
        return start(InviteActivity.class, new Intent(context(), InviteActivity.class).putExtra("group_key", choir));
    }

    JsonNode codes() {
        // The reply carries emailCode, smsCode and manualCode, which the invite tests compare with
        // the text each invite carries.
        return get(ann.token, String.format(Consts.GET_INVITATION_SUFFIX, choir.getId()));
    }

    /** A push as GCM delivers it; the receiver's started service then handles it. No top package: no task listed; importance: this process's. */
    static void push(String message, String topPackage, int importance) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A null package leaves the task list empty below; otherwise one task whose top activity
        // is in that package.
        top.topActivity = topPackage == null ? null : new ComponentName(topPackage, "Top");
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(topPackage == null ? Collections.emptyList() : Collections.singletonList(top));
        // Lists only this app's own process, with the importance the test chooses.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(context().getPackageName(), android.os.Process.myPid(), null);
        me.importance = importance;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
        // The message text goes in the "message" extra, the same as a delivered push.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        settle();
        // The receiver's only effect checked here is starting GcmIntentService.
        Intent service = shadowOf((Application) context()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Runs the service's handling on the test thread, so its notification or broadcast exists
        // when push returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    @Test // J15
    public void pushShowsNotificationOpeningHomeOrGoesInApp() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // With no task listed and service importance, the push becomes a notification titled with
        // the app's name.
        push("Bob added the note Bake sale", null, IMPORTANCE_SERVICE); // the app is not running
        Notification n = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Q Groups", shadowOf(n).getContentTitle());
        assertEquals("Bob added the note Bake sale", shadowOf(n).getContentText());
        // Tapping the notification opens Home with the message text as an extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeTabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob added the note Bake sale", open.getStringExtra("push_notification_message_text"));

        // Clears the first notification so the size check below counts only what the next push
        // adds.
        manager.cancelAll();
        // With the app's task on top and its process in the foreground, no notification is posted;
        // the message goes out as an in-app broadcast.
        push("Bob joined Choir", context().getPackageName(), IMPORTANCE_FOREGROUND);
        assertEquals(0, notifications.size());
        Intent inApp = shadowOf((Application) context()).getBroadcastIntents().stream()
                .filter(i -> "com.sylazo.mobile.android.qgroups.NOTIFICATION".equals(i.getAction())).findFirst().get();
        assertEquals("Bob joined Choir", inApp.getStringExtra("push_notification_message_text"));
        assertEquals(context().getPackageName(), inApp.getPackage()); // no other app hears it

        // Same top task but service importance gives a notification again, so both conditions are
        // needed to stay in-app.
        push("Bob added the event Picnic", context().getPackageName(), IMPORTANCE_SERVICE); // in the background, its task kept
        assertEquals("Bob added the event Picnic", shadowOf(notifications.getNotification(GcmIntentService.NOTIFICATION_ID)).getContentText());
    }

    @Test // J38
    public void facebookInviteShowsOnlyWhereTheFacebookAppCanShowIt() {
        // Only the SDK's look-up of the installed Facebook app's versions runs (as soon as the SDK is up); its network
        // work stays off.
        FacebookSdk.setExecutor(r -> {
            // Every other runnable handed to the SDK's executor is dropped, which keeps its
            // network calls from running.
            if (r.getClass().getName().startsWith("com.facebook.internal.NativeProtocol")) {
                if (FacebookSdk.isInitialized()) {
                    r.run();
                } else {
                    // Before initialisation finishes, the look-up is posted to the main looper and
                    // runs after the SDK is up.
                    new Handler(Looper.getMainLooper()).post(r);
                }
            }
        });
        InviteActivity a = invite();
        clickText(a, "Invite with Facebook");
        // No Facebook app is installed yet, so the invite starts nothing.
        assertNull(nextStarted(a));

        // The Facebook app on the device: its platform activity and version provider (a debug build on a "generic" device
        // skips the SDK's signature check).
        ShadowBuild.setBrand("generic");
        // Marks this app debuggable, one half of the condition in the comment above.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ComponentName fb = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        // The platform activity is found through this action with the default category, so the
        // filter must match both.
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(fb);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(fb, filter);
        // Registers the version provider under the authority the SDK queries, then creates it so
        // the query returns rows.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        provider.packageName = "com.facebook.katana";
        provider.name = FacebookPlatformProviderStandIn.class.getName();
        shadowOf(context().getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.setupContentProvider(FacebookPlatformProviderStandIn.class, provider.authority);

        clickText(a, "Invite with Facebook");
        // Now the invite starts an intent aimed at the Facebook app's package, with the app link
        // in the method arguments.
        Intent dialog = nextStarted(a);
        assertEquals("com.facebook.katana", dialog.getPackage());
        assertEquals("https://fb.me/YOUR_APP_LINK_ID",
                dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("app_link_url"));
    }

    @Test // J39, J40, J41
    public void inviteByMailTextOrCodeCarriesTheGroupsCodes() {
        JsonNode codes = codes();
        leaveMidway(InviteActivity.class, new Intent(context(), InviteActivity.class).putExtra("group_key", choir), a -> { });
        InviteActivity a = invite();
        clickText(a, "Invite by mail");
        // The started intent is a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent mail = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Invitation to join \"Choir\"", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body.toString(), body.toString().startsWith("Ann Tester invites you to join \"Choir\""));
        URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
        // The body's last link is the redirect carrying the email code.
        assertEquals(Consts.BASE_URL + "redirect?code=" + codes.get("emailCode").asText(), links[links.length - 1].getURL());

        clickText(a, "Invite by text message");
        // Without the telephony feature, sms invites are refused with a toast.
        assertEquals("You cannot send an sms message from this device", toast());
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With activity checking on, starting an intent no activity resolves fails, which the
        // screen reports as a toast.
        shadowOf((Application) context()).checkActivities(true); // no messaging app takes this type
        clickText(a, "Invite by text message");
        assertEquals("No app on this device can send an sms message", toast());
        shadowOf((Application) context()).checkActivities(false);
        clickText(a, "Invite by text message");
        Intent sms = nextStarted(a);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The sms body ends with the join step and the redirect carrying the sms code.
        assertTrue(sms.getStringExtra("sms_body").endsWith("2. Join \"Choir\" " + Consts.BASE_URL + "redirect?code="
                + codes.get("smsCode").asText()));

        clickText(a, "Tell people");
        Intent tell = nextStarted(a);
        // Tell people passes the manual code on to TellPeopleActivity, which shows it in its
        // titles.
        assertEquals(codes.get("manualCode").asText(), tell.getStringExtra("manual_code_key"));
        TellPeopleActivity t = start(TellPeopleActivity.class, tell);
        assertEquals("Join Choir", text(t, R.id.joinTitle));
        assertEquals("Enter group code " + codes.get("manualCode").asText(), text(t, R.id.enterGroupTitle));
    }

    @Test // J39-J41 when the codes can't be had
    public void inviteCodesThatFailToLoadShowTheError() {
        // Cora is not a member of Choir, so the server refuses the codes; its message is toasted
        // and the content hidden.
        signIn(register("Cora", "cora@example.com"));
        InviteActivity a = invite();
        assertEquals("You are not a member of this group", toast());
        assertEquals(View.GONE, a.findViewById(R.id.mainContainer).getVisibility());
    }

    @Test // J42, J43
    public void joinInstructionsGoOutAsPictureAndPdf() throws Exception {
        TellPeopleActivity t = start(TellPeopleActivity.class, new Intent(context(), TellPeopleActivity.class)
                .putExtra("manual_code_key", codes().get("manualCode").asText()).putExtra("group_key", choir));
        File storage = Environment.getExternalStorageDirectory();
        // External storage points at a directory that was not created, so the instructions image
        // cannot be written and nothing is started.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "unmounted").toPath()); // storage gone
        clickText(t, "Mail");
        assertEquals("Could not create image file", toast());
        assertNull(nextStarted(t));
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        leaveMidway(TellPeopleActivity.class, t.getIntent(), p -> clickText(p, "Print"));
        clickText(t, "Mail");
        Intent mail = nextStarted(t).getParcelableExtra(Intent.EXTRA_INTENT);
        // The image is written to the root of external storage and attached as a file URI.
        File png = new File(Environment.getExternalStorageDirectory(), "mail_instructions.png");
        assertEquals(Uri.fromFile(png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));

        clickText(t, "Print");
        Intent print = nextStarted(t);
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("application/pdf", print.getType());
        File pdf = new File(print.getData().getPath());
        // The PDF goes to a fixed file name and is handed to the print screen by its path.
        assertEquals("QGroupsInstructions.pdf", pdf.getName());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Set up with this intent, the print screen is already finishing once setup returns.
        PrintDialogActivity p = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
        assertTrue(p.isFinishing());
    }

    /** Search, opened from the group's dashboard once it has loaded the members, events and notes. */
    SearchActivity search() {
        // Adds a note by Ann and an event by Bob dated one day (86400 seconds) from now, so search
        // has one of each to find.
        post(ann.token, Consts.ADD_NOTE_SUFFIX, "groupID", "" + choir.getId(), "name", "Bake sale");
        post(bob.token, Consts.ADD_EVENT_SUFFIX, "groupID", "" + choir.getId(), "name", "Bach concert",
                "date", "" + (System.currentTimeMillis() / 1000 + 86400));
        BadgesManager.getInstance().refreshBadges(); // what the home screen left
        settle();
        GroupInfoActivity info = start(GroupInfoActivity.class,
                new Intent(context(), GroupInfoActivity.class).putExtra(GroupInfoActivity.GROUP_KEY, choir));
        clickText(info, "Search");
        return start(SearchActivity.class, nextStarted(info));
    }

    static ListView find(SearchActivity s, String word) {
        ((EditText) s.getActionBar().getCustomView().findViewById(R.id.searchEditText)).setText(word);
        ListView list = (ListView) s.findViewById(R.id.searchListView);
        // Lays out the rows so callers can read and click them with getChildAt.
        shadowOf(list).populateItems();
        return list;
    }

    static String row(ListView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test // J88, J89
    public void searchFindsMembersEventsAndNotesAndOpensThem() {
        SearchActivity s = search();
        // A word matching nothing leaves the list with no rows.
        assertEquals(0, find(s, "zzz").getChildCount());
        ListView list = find(s, "b");
        // "b" matches one item of each kind: Bob Tester, Bach concert and Bake sale. Each follows
        // its section header, giving 6 rows; Ann Tester has no "b".
        assertEquals(6, list.getChildCount());
        assertEquals("Members", row(list, 0, R.id.headerTitle));
        assertEquals("Bob Tester", row(list, 1, R.id.memberName));
        assertEquals("Events", row(list, 2, R.id.headerTitle));
        assertEquals("Bach concert", row(list, 3, R.id.eventName));
        assertEquals("Notes", row(list, 4, R.id.headerTitle));
        assertEquals("Bake sale", row(list, 5, R.id.noteName));

        // Position 1 is Bob's row; its click opens the member screen for Bob's user.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent member = nextStarted(s);
        assertEquals(MemberFragmentActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(bob.user.getId(), ((User) member.getSerializableExtra("user_key")).getId());
        // Position 5 is the note; its screen shows the group's name as title.
        list.performItemClick(list.getChildAt(5), 5, 5);
        Intent note = nextStarted(s);
        assertEquals(ViewNoteEventFragmentActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(Consts.NEWS_TYPE.Note.toString(), note.getStringExtra("news_type"));
        ViewNoteEventFragmentActivity v = start(ViewNoteEventFragmentActivity.class, note);
        assertEquals("Choir", text(v, R.id.actionbarTitle));
    }

    static void nameMinigroup(SearchActivity s, String name) {
        // Taps Minigroup, types the name into the dialog's text field, confirms and lets the save
        // finish.
        clickText(s, "Minigroup");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.text)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test // J90
    public void minigroupFromSearchKeepsOnlyTheTickedMembers() {
        SearchActivity s = search();
        // Opens the signed-in user's database file directly, by the name built from the account
        // name and user id.
        DatabaseHelper db = new DatabaseHelper(context(), "Ann" + ann.user.getId() + ".db");
        db.setMinigroups(new MiniGroup[0], choir.getId()); // what the Members screen left
        ListView list = find(s, "tester");
        // "tester" matches both members; row 0 is the header and row 1 Ann, so Bob is at row 2.
        assertEquals("Bob Tester", row(list, 2, R.id.memberName));
        list.getChildAt(2).findViewById(R.id.memberCheckbox).performClick();
        // Filtering to "bob" and back must keep the tick on Bob and not on the reused row view.
        find(s, "bob"); // Ann's row is reused for Bob
        find(s, "tester");
        // A name of only a space is refused as empty.
        nameMinigroup(s, " ");
        assertEquals("Minigroup name cannot be empty", toast());
        nameMinigroup(s, "Basses");
        assertEquals("Basses created", toast());
        assertEquals(1, QGroupsServer.state().get("miniGroups").size());
        JsonNode mini = QGroupsServer.state().get("miniGroups").get(0);
        assertEquals("Basses", mini.get("name").asText());
        // The server's minigroup holds only Bob's user id.
        assertEquals("[" + bob.user.getId() + "]", mini.get("users").toString());
        // Creating the minigroup clears the fetched mark, so the Members screen will reload the
        // list.
        assertFalse(db.areMinigroupsFetched(choir.getId()));
    }

    @Test // J91
    public void photoIsSavedToTheGallery() throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // Encodes a 40 by 30 black JPEG to upload as the group's photo.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        HttpPost edit = new HttpPost(Consts.BASE_URL + String.format(Consts.EDIT_GROUP_SUFFIX, choir.getId()) + "?accessToken=" + ann.token);
        // Sent as a multipart "photo" part to the group edit call, with the access token in the
        // query string.
        edit.setEntity(MultipartEntityBuilder.create().addBinaryBody("photo", jpg.toByteArray(), ContentType.create("image/jpeg"), "c.jpg").build());
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            http.execute(edit).close();
        }
        String url = groupOf(ann, choir.getId()).getPhoto();
        ViewPhotoActivity v = start(ViewPhotoActivity.class, new Intent(context(), ViewPhotoActivity.class).putExtra("photo_url", url));
        // With storage removed, saving is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        clickText(v, "Save");
        assertEquals("External storage not available", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clickText(v, "Save");
        assertEquals("Photo saved", toast());
        // The saved file takes the URL's last path segment up to the first dot, plus ".jpg": a
        // segment "p1.png" would be saved as "p1.jpg".
        String name = Uri.parse(url).getLastPathSegment().split("\\.")[0] + ".jpg";
        // The photo is saved under a QGroups folder in the public Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QGroups/" + name);
        assertTrue(saved.length() > 0);
    }
}
