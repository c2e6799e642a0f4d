/*
 * Robolectric tests that drive the notes screens as the signed-in member Ann against a running
 * server, with Bob as a second member of Ann's group. The helpers post notes and comments straight
 * to the server API and read back both the server's copy (held) and Ann's local database (cached),
 * so each test can check the screen, the server and the cache. Screens are started with the same
 * intent extras the app passes, and lists, dialogs and pickers are driven through Robolectric
 * shadows, with settle() called after an action before results are checked.
 */
package com.sylazo.mobile.android.qgroups;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.models.SearchWrapper;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs J71-J75, J83-J86: a group's notes, a note, a latest-news item (J76-J78 and J80 are in EventsJobsTest). */
@RunWith(QGroupsTestRunner.class)
public class NotesJobsTest {
    /**
     * Ann is the only signed-in account, so every activity runs as her; Bob acts only through
     * server calls that carry his token.
     */
    private Account ann, bob;
    /**
     * Ann's view of the group, read after Bob has joined.
     */
    private Group group;

    @Before
    public void setUp() {
        // Runs before any account or group is made, so everything below is created after it.
        reset();
        // signIn wraps register, so Ann is registered and then signed in, while Bob is only
        // registered.
        ann = signIn(register("Ann", "ann@notes.test"));
        bob = register("Bob", "bob@notes.test");
        Group g = createGroup(ann, "Choir", true);
        join(bob, g, ann);
        // The group is read again through Ann once Bob has joined, rather than reusing the object
        // createGroup returned.
        group = groupOf(ann, g.getId());
    }

    // ---- steps ----

    /** A note posted from the member's own device, with "<name> text" as its text. */
    private int note(Account who, String name) {
        // The description is always the name plus " text", which is why j86 expects "Trip\nTrip
        // text"; the id comes from the note.id field of the response.
        return post(who.token, Consts.ADD_NOTE_SUFFIX, "groupID", String.valueOf(group.getId()), "name", name,
                "description", name + " text").get("note").get("id").asInt();
    }

    private static void comment(Account who, int note, String text) {
        // ADD_NOTE_COMMENT_SUFFIX is a format string that takes the note id.
        post(who.token, String.format(Consts.ADD_NOTE_COMMENT_SUFFIX, note), "text", text);
    }

    /** The group's notes as the server holds them. */
    private JsonNode held() {
        // Reads through Ann's token and returns the response's "notes" array.
        return get(ann.token, String.format(Consts.GET_GROUP_NOTES_SUFFIX, group.getId())).get("notes");
    }

    /** The note as the server holds it, or null. */
    private JsonNode held(int id) {
        // A linear scan by id, so a deleted note yields null, which j85 relies on.
        for (JsonNode n : held()) {
            if (n.get("id").asInt() == id) {
                return n;
            }
        }
        return null;
    }

    private Note[] cached() {
        // Ann's database file is named from "Ann" plus her user id, matching the name used when
        // she registered.
        return new DatabaseHelper(context(), "Ann" + ann.user.getId() + ".db").getNotesForGroup(group.getId());
    }

    /** The group's notes, opened as GroupInfoActivity's notesTab does. */
    private NotesActivity notes() {
        // The wrapper carries the same group that is also passed under GROUP_KEY.
        SearchWrapper wrapper = new SearchWrapper();
        wrapper.setGroup(group);
        return start(NotesActivity.class, new Intent(context(), NotesActivity.class)
                .putExtra(GroupInfoActivity.GROUP_KEY, group).putExtra(GroupSearchableActivityBase.SEARCH_WRAPPER_KEY, wrapper));
    }

    /** A row of GroupInfoActivity's latest news, opened as it does. */
    private ViewNewsItemActivity item(int id) {
        // The news type goes in as the string form of NEWS_TYPE.Note.
        return start(ViewNewsItemActivity.class, new Intent(context(), ViewNewsItemActivity.class)
                .putExtra(GroupInfoActivity.GROUP_KEY, group).putExtra(GroupInfoActivity.NEWS_ID_KEY, id)
                .putExtra(GroupInfoActivity.NEWS_TYPE_KEY, Consts.NEWS_TYPE.Note.toString()));
    }

    private static List<String> rows(Activity a) {
        // Both rows and open look the list up by R.id.notesLV, so they work on any activity that
        // shows it.
        ListView lv = a.findViewById(R.id.notesLV);
        // Populating the shadow lays out child views so getChildAt returns rows; titles come back
        // in on-screen order.
        shadowOf(lv).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.noteTitleTV)).getText().toString());
        }
        return titles;
    }

    /** Taps a row of the notes list and goes on to the note screen it starts. */
    private static ViewNoteEventFragmentActivity open(NotesActivity a, int row) {
        ListView lv = a.findViewById(R.id.notesLV);
        shadowOf(lv).populateItems();
        // The click passes the adapter's own item id for the row, and the intent it starts is then
        // launched by start.
        lv.performItemClick(lv.getChildAt(row), row, lv.getAdapter().getItemId(row));
        return start(ViewNoteEventFragmentActivity.class, nextStarted(a));
    }

    /** The comments list (header first) of the page on screen. */
    private static ListView page(ViewNoteEventFragmentActivity a) {
        // getCurrentFragment is called by name through reflection and gives the fragment of the
        // current pager page.
        Fragment f = ReflectionHelpers.callInstanceMethod(a, "getCurrentFragment");
        return f.getView().findViewById(R.id.commentsLV);
    }

    private static View header(ListView lv) {
        // Adapter position 0 is the header that holds the note's name, author and comment box.
        return lv.getAdapter().getView(0, null, lv);
    }

    private static String headerText(ListView lv, int id) {
        return ((TextView) header(lv).findViewById(id)).getText().toString();
    }

    private static List<String> comments(ListView lv) {
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip the header, and skips any row returned as a ViewStub, so only rows
        // with a contentTV are read.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (!(row instanceof ViewStub)) {
                texts.add(((TextView) row.findViewById(R.id.contentTV)).getText().toString());
            }
        }
        return texts;
    }

    private static void sendComment(ListView lv, String text) {
        EditText et = header(lv).findViewById(R.id.commentET);
        et.setText(text);
        // Sends with the Done keyboard action instead of a button.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Taps a comment row, then Edit with this text, or Delete and Yes when text is null. */
    private static void changeComment(ListView lv, int row, String text) {
        // Comment row n sits at adapter position n + 1 because of the header, so row 0 is position
        // 1.
        lv.performItemClick(lv.getAdapter().getView(row + 1, null, lv), row + 1, row + 1);
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (text == null) {
            // Delete is the neutral button and opens a second dialog whose positive button
            // confirms.
            d.getButton(BUTTON_NEUTRAL).performClick();
            settle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        } else {
            ((EditText) d.findViewById(R.id.commentET)).setText(text);
            d.getButton(BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Edit on a note screen, then the edit screen it starts for a result. */
    private static EditNoteActivity edit(Activity v) {
        clickText(v, "Edit");
        // The edit screen is started for a result, so its intent is taken from the for-result
        // queue.
        return start(EditNoteActivity.class, shadowOf(v).getNextStartedActivityForResult().intent);
    }

    /** The edit screen's result back on the screen that started it. */
    private static void back(Activity v, Activity e) {
        // Hands the edit screen's result code back with no data intent.
        shadowOf(v).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), null);
        settle();
    }

    /** A file the device's gallery (MediaStore) holds, by the content Uri that its picker returns. */
    private static Uri gallery(Uri table, String name, String mime, byte[] content) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = context().getContentResolver().insert(table, values);
        // Reads the file path the provider assigned to the inserted row, then writes the bytes
        // there so the Uri resolves to real content.
        try (Cursor c = context().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        }
        return uri;
    }

    private static Uri video(String name, int size) throws IOException {
        // The content is size zero bytes; only the size matters, for the 8 MB check.
        return gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", new byte[size]);
    }

    private static Uri photo() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64 by 48 bitmap compressed at quality 90 yields real JPEG bytes for the photo picker.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "poster.jpg", "image/jpeg", jpeg.toByteArray());
    }

    /** Answers the picker that the last click started with this item. */
    private static void pick(Activity a, Uri item) {
        // Answers with RESULT_OK and the item as the result's data Uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(item));
        settle();
    }

    // ---- NotesActivity / EditNoteActivity ----

    @Test
    public void j71_groupNotesAndPullToRefresh() {
        // Bob posts, so the note is unread for Ann and its row shows the dot.
        note(bob, "Agenda");
        NotesActivity a = notes();
        assertEquals(List.of("Agenda"), rows(a));
        View row = ((ListView) a.findViewById(R.id.notesLV)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dot).getVisibility());
        assertNotEquals("", ((TextView) row.findViewById(R.id.noteDateTV)).getText().toString());
        assertEquals("Agenda", cached()[0].getName());
        // Posted after the screen is open, so it can only appear through the pull.
        note(bob, "Budget");
        SwipeRefreshLayout ptr = a.findViewById(R.id.ptr_layout);
        pull(ptr);
        // Compared as sets because the test doesn't fix the order after a refresh.
        assertEquals(Set.of("Agenda", "Budget"), Set.copyOf(rows(a)));
        assertFalse(ptr.isRefreshing());
        assertEquals(2, cached().length);
    }

    @Test
    public void j72_sortByDateOrTitle() throws Exception {
        note(ann, "Alpha");
        Thread.sleep(1000); // a later creation time (the server counts seconds)
        note(ann, "Beta");
        NotesActivity a = notes();
        // With no choice made, the list sorts by date, newest first.
        assertEquals(List.of("Beta", "Alpha"), rows(a));
        assertTrue(a.findViewById(R.id.dateFilterBTN).isSelected());
        clickText(a, "By title");
        assertEquals(List.of("Alpha", "Beta"), rows(a));
        assertTrue(a.findViewById(R.id.titleFilterBTN).isSelected());
        clickText(a, "By date");
        assertEquals(List.of("Beta", "Alpha"), rows(a));
    }

    @Test
    public void j73_openNoteAndSwipe() {
        note(bob, "Alpha");
        note(bob, "Beta");
        NotesActivity n = notes();
        List<String> titles = rows(n);
        // Row 1 opens the pager at page 1, so page index follows row order.
        ViewNoteEventFragmentActivity a = open(n, 1);
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(titles.get(1), headerText(page(a), R.id.nameTV));
        // the page beside shows its note before it is swiped to
        Fragment beside = ((MemberFragmentActivity.ScreenSlidePagerAdapter<?>) pager.getAdapter()).getFragment(0);
        assertEquals(titles.get(0), headerText(beside.getView().findViewById(R.id.commentsLV), R.id.nameTV));
        // An unread note counts as status 1 and a read one as 0, so a sum of 1 means only the
        // shown note is read and the preloaded neighbour is not.
        assertEquals(1, cached()[0].getStatus() + cached()[1].getStatus()); // the note shown is read
        pager.setCurrentItem(0);
        settle();
        assertEquals(titles.get(0), headerText(page(a), R.id.nameTV));
        assertEquals(0, cached()[0].getStatus() + cached()[1].getStatus()); // both read: their rows lose the dot
    }

    @Test
    public void j74_postNoteWithVideo() throws Exception {
        NotesActivity n = notes();
        clickText(n, "Add note");
        EditNoteActivity e = start(EditNoteActivity.class, nextStarted(n));
        type(e, R.id.descriptionET, "Bring music");
        clickText(e, "Save");
        // Saving without a title shows this toast and leaves the screen open.
        assertEquals("Title is required.", toast());
        type(e, R.id.nameET, "Rehearsal");
        click(e, R.id.videoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose video");
        // 8,000,001 bytes is just over the limit, so the pick is refused with a toast; the
        // 2048-byte clip after it is accepted.
        pick(e, video("big.mp4", 8_000_001));
        assertEquals("You cannot upload a video larger than 8 MB", toast());
        click(e, R.id.videoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose video");
        pick(e, video("clip.mp4", 2048));
        clickText(e, "Save");
        assertTrue(e.isFinishing());
        // The group's only note, so index 0.
        JsonNode held = held().get(0);
        assertEquals("Rehearsal", held.get("name").asText());
        assertEquals("Bring music", held.get("description").asText());
        assertTrue(held.get("video").asText().endsWith(".mp4"));
        assertEquals(held.get("video").asText(), cached()[0].getVideo());
        // a video refused on edit is not uploaded when the note is saved
        e = edit(open(notes(), 0));
        click(e, R.id.videoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose video");
        pick(e, video("long.mp4", 8_000_001));
        clickText(e, "Save");
        // The stored video name stays as before the refused pick.
        assertEquals(held.get("video").asText(), held().get(0).get("video").asText());
    }

    @Test
    public void j75_editNoteChangeOrRemovePhoto() throws Exception {
        int id = note(ann, "Poster");
        // Gives the note a photo first, so there is an old value to compare with.
        upload(ann.token, String.format(Consts.EDIT_NOTE_SUFFIX, id), "photo");
        String old = held(id).get("photo").asText();
        ViewNoteEventFragmentActivity v = open(notes(), 0);
        EditNoteActivity e = edit(v);
        click(e, R.id.photoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose photo");
        // Picking the gallery photo next replaces this choice, so the saved photo comes from
        // photo().
        pick(e, cloudPhoto()); // its provider gives no file path
        click(e, R.id.photoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose photo");
        pick(e, photo());
        clickText(e, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        String changed = held(id).get("photo").asText();
        assertNotEquals(old, changed);
        assertEquals(changed, cached()[0].getPhoto());
        // The result reaches the note screen before it is edited again.
        back(v, e);
        e = edit(v);
        click(e, R.id.photoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Delete photo");
        clickText(e, "Save");
        // The server sends JSON null for a removed photo.
        assertTrue(held(id).get("photo").isNull());
        assertNull(cached()[0].getPhoto());
    }

    // ---- ViewNewsItemActivity, from the group's latest news ----

    @Test
    public void j83_newsItemWithComments() {
        int id = note(bob, "Trip");
        comment(bob, id, "First");
        ViewNewsItemActivity a = item(id);
        ListView lv = a.findViewById(R.id.commentsLV);
        assertEquals("Trip", headerText(lv, R.id.nameTV));
        // The header shows the author's full display name.
        assertEquals("Bob Tester", headerText(lv, R.id.noteAuthorTV));
        assertEquals(1, comments(lv).size());
        comment(bob, id, "Second");
        pull(a.findViewById(R.id.ptr_layout));
        // The list puts the newest comment first after the pull.
        assertTrue(comments(lv).get(0).startsWith("Second"));
        assertTrue(comments(lv).get(1).startsWith("First"));
    }

    @Test
    public void j84_addEditOrDeleteCommentOnNewsItem() {
        int id = note(bob, "Trip");
        comment(bob, id, "Who drives?");
        ListView lv = item(id).findViewById(R.id.commentsLV);
        // Position 0 with id 0 is the header, which no dialog follows.
        lv.performItemClick(header(lv), 0, 0); // the header row is no comment: the tap opens nothing
        sendComment(lv, "Me");
        // The server keeps comments oldest first, so Ann's reply is index 1 there but first on
        // screen.
        assertEquals("Me", held(id).get("comments").get(1).get("text").asText());
        assertTrue(comments(lv).get(0).startsWith("Me"));
        // any comment opens the dialog here; the server lets Ann, the group's admin, change Bob's
        changeComment(lv, 1, "Who drives back?");
        assertEquals("Who drives back?", held(id).get("comments").get(0).get("text").asText());
        // Row 0 is Ann's "Me"; deleting it leaves Bob's edited comment.
        changeComment(lv, 0, null);
        assertEquals(1, held(id).get("comments").size());
        assertEquals(1, comments(lv).size());
    }

    @Test
    public void j85_editOrDeleteNewsItem() {
        int mine = note(ann, "Trip");
        int bobs = note(bob, "Party");
        // Opening the list fills the cache, so the deletion's effect on it can be checked.
        notes(); // the group's notes are in the local cache now
        ViewNewsItemActivity a = item(mine);
        EditNoteActivity e = edit(a);
        type(e, R.id.nameET, "Road trip");
        clickText(e, "Save");
        back(a, e);
        assertEquals("Road trip", headerText(a.findViewById(R.id.commentsLV), R.id.nameTV));
        clickText(a, "Delete");
        assertEquals("Are you sure you want to delete this note?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        settle();
        assertNull(held(mine));
        assertTrue(a.isFinishing());
        // gone from the local cache too
        assertEquals(1, cached().length);
        assertEquals("Party", cached()[0].getName());
        // a second item's owner message names its author; the dialog shows the current message
        ViewNewsItemActivity b = item(bobs);
        clickText(b, "Delete");
        // Ann isn't Bob's note's owner: Delete shows the permission message, then Edit shows the
        // owner message.
        assertEquals("You have no permissions for this action.", message());
        clickText(b, "Edit");
        assertEquals("Bob Tester is owner of this note.", message());
        // an item whose load failed (deleted meanwhile): Edit and Delete do nothing
        ViewNewsItemActivity gone = item(mine);
        clickText(gone, "Edit");
        clickText(gone, "Delete");
        assertNull(shadowOf(gone).getNextStartedActivityForResult());
    }

    @Test
    public void j86_shareNewsItem() {
        ViewNewsItemActivity a = item(note(bob, "Trip"));
        clickText(a, "Share");
        clickText(ShadowDialog.getLatestDialog(), "SMS");
        // The SMS body is the name, a newline, then the description.
        assertEquals("Trip\nTrip text", nextStarted(a).getStringExtra("sms_body"));
        clickText(a, "Share");
        clickText(ShadowDialog.getLatestDialog(), "Mail");
        // Mail goes through a chooser, and the mail intent is wrapped in EXTRA_INTENT.
        Intent mail = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text adds a blank line and the author's name after the SMS text.
        assertEquals("Trip\nTrip text\n\nBob Tester", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
