/*
 * Robolectric tests that drive the group screens end to end, from a member's own settings,
 * answers, leaving and background to an admin editing a group, making groups and joining them by
 * code or by search. Each test starts from reset() with two accounts: Olga, who owns every group
 * made through group(), and Mia, who joins. Screens are started with the group as an intent extra,
 * and their widgets are driven directly. Results of child screens are handed back by hand through
 * shadowOf(...).receiveResult, using the same intent that started the child. Checks then read the
 * saved state back with requests made under an account's token, or read toasts, preferences and
 * the next started intent.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupSettings;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J24-J37: my settings and answers in a group, leaving it, the background, running, making and joining groups. */
@RunWith(QGroupsTestRunner.class)
public class GroupAdminJobsTest {
    /**
     * Owner of every group that group() makes, and the admin whose approval join() is given in
     * mine() and J36.
     */
    private Account olga;
    /**
     * The member or applicant; the screens under test mostly run signed in as her.
     */
    private Account mia;

    @Before
    public void setUp() {
        // Runs before the two registrations, so every test starts from the same two fresh
        // accounts.
        reset();
        olga = register("Olga", "olga@example.com");
        mia = register("Mia", "mia@example.com");
    }

    /** Olga's group, asking these required questions (type, label); a checkbox one offers Mon and Tue. */
    private Group group(String name, boolean isPublic, String... questions) {
        // Questions come in (type, label) pairs, so the loop steps by two; an odd count throws
        // ArrayIndexOutOfBoundsException at questions[i + 1]. For example ("textfield", "Shirt
        // size", "checkbox", "Days") posts two required fields, and only the checkbox one gets the
        // options "Mon;Tue", the other an empty options string.
        Group g = createGroup(olga, name, isPublic);
        for (int i = 0; i < questions.length; i += 2) {
            post(olga.token, String.format(Consts.ADD_GROUP_FIELD_SUFFIX, g.getId()), "type", questions[i], "label",
                    questions[i + 1], "isRequired", "true", "options", questions[i].equals("checkbox") ? "Mon;Tue" : "");
        }
        return g;
    }

    /** The group as my app holds it once I (Mia, signed in here) am its member. */
    private Group mine(Group g) {
        // Joining comes before signing in, so the group fetched for Mia already lists her as a
        // member; callers get her copy, not the one group() returned to Olga.
        join(mia, g, olga);
        signIn(mia);
        return groupOf(mia, g.getId());
    }

    private static Intent with(Class<?> screen, Group g) {
        // The group goes in under "group_key" as a Serializable extra, the same key J36 reads back
        // with getSerializableExtra.
        return new Intent(context(), screen).putExtra("group_key", g);
    }

    private static String fields(Group g, Function<GroupField, String> part) {
        // Joins one part of each question with "|" in the group's field order, e.g. labels "Shirt
        // size|Birthday|Days"; a group with no fields gives "".
        return Arrays.stream(g.getGroupFields()).map(part).collect(Collectors.joining("|"));
    }

    /** Taps this entry of GroupInfo's drawer; gives the request it starts. */
    private static Intent drawer(GroupInfoActivity info, int position) {
        ((ListView) info.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        // Entry 1 opens the member's profile and entry 2 the administration screen in these tests;
        // the returned intent is later passed to receiveResult so the result reaches info.
        return nextStarted(info);
    }

    /** Types the text in the open name dialog and presses its positive button. */
    private static void answer(String text) {
        // Takes the most recent AlertDialog, so it must be called straight after the click that
        // opened the name dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.text)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void date(View field, int year, int month, int day) {
        // The month is zero-based, as DatePickerDialog counts it: (2001, 2, 4) is stored as
        // 04/03/2001 and (2010, 0, 31) as 31/01/2010.
        field.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Ticks these options in the CheckboxActivity just asked for and hands its answer back. */
    private static void tick(Activity a, String... options) {
        // The same intent both starts CheckboxActivity and is the request whose result is
        // delivered to a, so the result matches the request a made.
        Intent ask = nextStarted(a);
        CheckboxActivity c = start(CheckboxActivity.class, ask);
        for (String o : options) {
            clickText(c, o);
        }
        clickText(c, "Done");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    /** "Add a field", then the type's button: a name, or for a checkbox its name and options. */
    private static void newQuestion(Activity a, String type, String name, String... options) {
        // Two levels: the type chooser is started from a. A text or date type asks for its name in
        // a dialog, while a checkbox starts MakeCheckboxFieldActivity. The inner result must reach
        // the chooser before the chooser's own result is handed to a.
        clickText(a, "Add a field");
        Intent ask = nextStarted(a);
        MakeCustomFieldActivity kind = start(MakeCustomFieldActivity.class, ask);
        clickText(kind, type);
        if (options.length == 0) {
            answer(name);
        } else {
            Intent ask2 = nextStarted(kind);
            MakeCheckboxFieldActivity box = start(MakeCheckboxFieldActivity.class, ask2);
            type(box, R.id.fieldName, name);
            for (String o : options) {
                clickText(box, "Add option");
                answer(o);
            }
            clickText(box, "Done");
            shadowOf(kind).receiveResult(ask2, Activity.RESULT_OK, shadowOf(box).getResultIntent());
        }
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, shadowOf(kind).getResultIntent());
    }

    /** A 33x21 photo that the camera put in the phone's gallery (MediaStore). */
    private static Uri galleryPhoto() throws IOException {
        // Makes a MediaStore row, reads the file path from its DATA column and writes a 33x21 JPEG
        // there; J29 checks that width of 33 after decoding.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver media = context().getContentResolver();
        Uri photo = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Cursor row = media.query(photo, null, null, null, null);
        row.moveToFirst();
        File jpg = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        // The directory that the row's path names may not exist yet, so it is made before ImageIO
        // writes the file.
        jpg.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(33, 21, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        return photo;
    }

    /** The photo button, "Choose photo" in its dialog, and the gallery answers with the photo. */
    private static void pickPhoto(Activity a, Uri photo) {
        // "Choose photo" starts a request; the reply carries the photo's URI as its data, the way
        // a gallery answers.
        click(a, R.id.photoImageButton);
        clickText(ShadowDialog.getLatestDialog(), "Choose photo");
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, new Intent().setData(photo));
    }

    /**
     * Opens the chooser from the profile's background view, picks a grid position and hands the
     * result back; J29 uses position 3 (a built-in drawable) and 14 (the gallery photo).
     */
    private static void chooseBackground(UserProfileActivity me, int position) throws InterruptedException {
        click(me, R.id.iv_groupBackground);
        Intent ask = nextStarted(me);
        ChooseBackgroundActivity c = start(ChooseBackgroundActivity.class, ask);
        GridView grid = c.findViewById(R.id.backgroundsGV);
        // Waits up to 300 rounds of 10 ms, about three seconds, for all 15 entries; if they never
        // arrive the loop just ends and the click below goes ahead.
        for (int i = 0; i < 300 && grid.getAdapter().getCount() < 15; i++) {
            Thread.sleep(10); // the gallery is read on a thread of its own, its list handed to the main thread
            settle();
        }
        grid.performItemClick(null, position, position);
        shadowOf(me).receiveResult(ask, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    /** Drags this row by its handle straight over the first row, then drops it on the screen. */
    private static void dragOverFirstRow(ViewGroup rows, int row) {
        // ACTION_DOWN on the row's handle begins the drag. STARTED and LOCATION at (10, 10) go to
        // the rows container to move the row over the first one, and STARTED and DROP go to the
        // main container, so the drop lands on the screen and not on a row.
        rows.getChildAt(row).findViewById(R.id.draggable).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION}) {
            rows.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(10).build());
        }
        View screen = rows.getRootView().findViewById(R.id.main_container);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(10).build());
        }
    }

    /**
     * No search button is pressed; typing the keyword alone is enough for the list to fill before
     * settle() returns control.
     */
    private static JoinQGroupActivity search(String keyword) {
        JoinQGroupActivity join = start(JoinQGroupActivity.class);
        type(join, R.id.groupKeywordET, keyword);
        settle();
        return join;
    }

    /**
     * Taps row 0 of the results list; settle() follows so that any toast or started intent can be
     * checked.
     */
    private static void tapFirst(JoinQGroupActivity join) {
        ((ListView) join.findViewById(R.id.groupsLV)).performItemClick(null, 0, 0);
        settle();
    }

    @Test // J24
    public void myNicknameAndSettingsAreSavedOnBack() {
        Group g = mine(group("Hikers", true));
        GroupInfoActivity info = start(GroupInfoActivity.class, with(GroupInfoActivity.class, g));
        // Drawer entry 1 opens Mia's own profile for this group.
        Intent ask = drawer(info, 1);
        UserProfileActivity me = start(UserProfileActivity.class, ask);
        type(me, R.id.nickname, "Mimi");
        // After one tap on each switch, the saved badges flag reads false and sync-all-events
        // reads true, while sync-invited-events stays false, as the expected "Mimi false true
        // false" shows.
        click(me, R.id.showCalloutSwitch);
        click(me, R.id.autoSyncAllEventsSwitch);
        me.onBackPressed();
        settle();
        GroupSettings s = groupOf(mia, g.getId()).getSettings();
        assertEquals("Mimi false true false", s.getNickname() + " " + s.isBadges() + " " + s.isSyncAllEvents() + " "
                + s.isSyncInvitedEvents());
        // Handing the profile's result to GroupInfo is what puts the new nickname in its action
        // bar title.
        shadowOf(info).receiveResult(ask, shadowOf(me).getResultCode(), shadowOf(me).getResultIntent());
        assertEquals("Mimi", text(info, R.id.actionbarTitle));
        // removed from the group meanwhile
        post(olga.token, String.format(Consts.DELETE_MEMBER_SUFFIX, g.getId()), "memberID", "" + mia.user.getId());
        // Reopens the profile with the same request after Mia was removed; the save now fails with
        // a toast, yet the screen still finishes.
        me = start(UserProfileActivity.class, ask);
        type(me, R.id.nickname, "M");
        me.onBackPressed();
        settle();
        assertEquals("Settings Update Failed", toast());
        assertTrue(me.isFinishing());
    }

    @Test // J25
    public void myAnswersToTheGroupsQuestionsAreSavedOnBack() {
        Group g = mine(group("Hikers", true, "textfield", "Shirt size", "datefield", "Birthday", "checkbox", "Days"));
        UserProfileActivity me = start(UserProfileActivity.class, with(UserProfileActivity.class, g));
        // In this container the odd children are the inputs: 1 is the text, 3 the date and 5 the
        // checkbox row, whose first child opens the option picker.
        ViewGroup box = me.findViewById(R.id.groupFieldsContainer);
        ((TextView) box.getChildAt(1)).setText("L");
        date(box.getChildAt(3), 2001, 2, 4);
        ((ViewGroup) box.getChildAt(5)).getChildAt(0).performClick();
        tick(me, "Mon", "Tue");
        // Once two options are ticked, the checkbox row holds two children.
        assertEquals(2, ((ViewGroup) box.getChildAt(5)).getChildCount());
        me.onBackPressed();
        settle();
        // Saved values are stored in field order, with the date as day/month/year and the ticked
        // options joined by ";".
        assertEquals("L|04/03/2001|Mon;Tue", fields(groupOf(mia, g.getId()), GroupField::getValue));
    }

    @Test // J27
    public void leavingTheGroupTakesMeHome() {
        Group g = mine(group("Hikers", true));
        UserProfileActivity me = start(UserProfileActivity.class, with(UserProfileActivity.class, g));
        clickText(me, "Leave this group");
        // Confirms the leave dialog; Home is started, the profile finishes, and Mia's group list
        // from the server is then empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(HomeTabActivity.class.getName(), nextStarted(me).getComponent().getClassName());
        assertTrue(me.isFinishing());
        assertEquals(0, get(mia.token, Consts.GET_GROUPS_SUFFIX).get("groups").size());
        // the only admin may not leave her members
        join(mia, g, olga);
        signIn(olga);
        UserProfileActivity her = start(UserProfileActivity.class, with(UserProfileActivity.class, groupOf(olga, g.getId())));
        clickText(her, "Leave this group");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Make another member an admin before you leave", toast());
        assertFalse(her.isFinishing());
    }

    @Test // J29
    public void homeShowsTheBackgroundIChoose() throws Exception {
        Uri photo = galleryPhoto();
        Group g = mine(group("Hikers", true));
        // Home is built and kept alive, so pause().resume() can later make it show the newly saved
        // background.
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        settle();
        UserProfileActivity me = start(UserProfileActivity.class, with(UserProfileActivity.class, g));
        chooseBackground(me, 3);
        SharedPreferences p = context().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // A built-in background is saved as type 1 with its drawable resource id; a gallery photo
        // is saved as type 2 with the URI string.
        assertEquals(1, p.getInt("background_type", 0));
        assertEquals(R.drawable.bg3, p.getInt("background_image", 0));
        home.pause().resume();
        View all = home.get().findViewById(R.id.allLayout);
        assertEquals(R.drawable.bg3, shadowOf(all.getBackground()).getCreatedFromResId());
        chooseBackground(me, 14);
        assertEquals(2, p.getInt("background_type", 0));
        assertEquals(photo.toString(), p.getString("background_image", null));
        home.pause().resume();
        // A width of 33 shows that Home decoded the JPEG that galleryPhoto wrote.
        assertEquals(33, ((BitmapDrawable) all.getBackground()).getBitmap().getWidth());
        // a gallery photo with no file to read its EXIF data from is shown as it is, here and on the next start
        byte[] bytes = context().getContentResolver().openInputStream(photo).readAllBytes();
        Uri cloud = Uri.parse("content://com.example.photos/1");
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(cloud, () -> new ByteArrayInputStream(bytes));
        // The click only starts the chooser's request; its reply is delivered straight away with
        // type 2 and the new URI, without the chooser screen ever running.
        click(me, R.id.iv_groupBackground);
        shadowOf(me).receiveResult(nextStarted(me), Activity.RESULT_OK,
                new Intent().putExtra("background_type", 2).putExtra("background_image", cloud.toString()));
        assertEquals(cloud.toString(), p.getString("background_image", null));
        // A new profile screen reads the saved URI back, and the 33-pixel-wide bitmap shows the
        // photo was decoded from the bytes alone.
        me = start(UserProfileActivity.class, with(UserProfileActivity.class, g));
        ImageView shown = me.findViewById(R.id.iv_groupBackground);
        assertEquals(33, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test // J30
    public void adminEditsTheGroupsNameAboutVisibilityAndPhoto() throws Exception {
        Uri photo = galleryPhoto();
        // signIn(olga) is passed to groupOf, so the group is fetched as Olga, the admin, sees it.
        Group g = groupOf(signIn(olga), group("Hikers", true).getId());
        GroupInfoActivity info = start(GroupInfoActivity.class, with(GroupInfoActivity.class, g));
        Intent ask = drawer(info, 2);
        AdministrationActivity a = start(AdministrationActivity.class, ask);
        type(a, R.id.groupName, "Night hikers");
        // An about text of a single space is refused: back shows the toast and does not save.
        type(a, R.id.aboutTheGroup, " ");
        a.onBackPressed();
        assertEquals("Group about is required.", toast());
        type(a, R.id.aboutTheGroup, "Walks by moonlight");
        // The visibility switch turns a public group private, so the saved isPublic reads false.
        click(a, R.id.groupVisibleSwitch);
        pickPhoto(a, cloudPhoto());
        pickPhoto(a, photo);
        a.onBackPressed();
        // Going back asks for confirmation, and only its positive button saves the changes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Group s = groupOf(olga, g.getId());
        assertEquals("Night hikers|Walks by moonlight|false", s.getName() + "|" + s.getAbout() + "|" + s.getIsPublic());
        assertTrue(s.getPhoto().contains("/api/files/"));
        // Handing the admin screen's result back updates GroupInfo's title to the new name.
        shadowOf(info).receiveResult(ask, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("Night hikers", text(info, R.id.aboutGroupTitle));
    }

    @Test // J31
    public void adminAddsRenamesReordersEditsAndDeletesQuestions() {
        Group g = groupOf(signIn(olga), group("Hikers", true, "textfield", "Shirt size", "datefield", "Birthday",
                "checkbox", "Days", "textfield", "Allergies").getId());
        AdministrationActivity a = start(AdministrationActivity.class, with(AdministrationActivity.class, g));
        ViewGroup rows = a.findViewById(R.id.fieldsContainer);
        // The new question is appended, so the rows are Shirt size, Birthday, Days, Allergies,
        // Phone model; row 0 is then renamed, first to a blank name that is refused, then to
        // "T-shirt size".
        newQuestion(a, "Text field", "Phone model");
        rows.getChildAt(0).performClick();
        answer(" ");
        assertEquals("Field name cannot be empty", toast());
        rows.getChildAt(0).performClick();
        answer("T-shirt size");
        // Order trace: Birthday moves to the top, giving Birthday, T-shirt size, Days, Allergies,
        // Phone model, so row 2 below is Days and row 3 is Allergies.
        dragOverFirstRow(rows, 1); // Birthday
        rows.getChildAt(2).performClick();
        Intent ask = nextStarted(a);
        MakeCheckboxFieldActivity days = start(MakeCheckboxFieldActivity.class, ask);
        clickText(days, "Add option");
        answer("Wed");
        clickText(days, "Done");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, shadowOf(days).getResultIntent());
        // Deleting Allergies leaves Phone model at row 3; dragging it to the top gives the saved
        // order Phone model, Birthday, T-shirt size, Days.
        rows.getChildAt(3).findViewById(R.id.delete).performClick();
        dragOverFirstRow(rows, 3); // Phone model, in one quick move over the rows between
        clickText(a, "Save");
        assertTrue(a.isFinishing());
        Group s = groupOf(olga, g.getId());
        assertEquals("Phone model|Birthday|T-shirt size|Days", fields(s, GroupField::getLabel));
        // The checkbox keeps Mon and Tue from group() and gains the Wed added while editing.
        assertEquals("Mon|Tue|Wed", String.join("|", s.getGroupFields()[3].getOptions()));
    }

    @Test // J32
    public void makesAGroupWithAPhotoThatHomeShows() throws Exception {
        Uri photo = galleryPhoto();
        signIn(olga);
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        settle();
        clickText(home.get(), "Make QGroup");
        MakeQGroupActivity make = start(MakeQGroupActivity.class, nextStarted(home.get()));
        // Creating with no name is refused; contains() is used so the check holds even if the
        // toast carries more text.
        clickText(make, "Create group");
        assertTrue(toast().contains("Group name is required."));
        type(make, R.id.groupNameET, "Hikers");
        type(make, R.id.groupAboutET, "Weekend walks");
        // One tap makes the group public, as the saved isPublic true shows.
        click(make, R.id.groupIsPublicSwitch);
        pickPhoto(make, cloudPhoto());
        pickPhoto(make, photo);
        clickText(make, "Create group");
        assertTrue(make.isFinishing());
        // Olga has no other group, so entry 0 of her list is the one just made.
        Group made = as(get(olga.token, Consts.GET_GROUPS_SUFFIX).get("groups").get(0), Group.class);
        assertEquals("Hikers|Weekend walks|true", made.getName() + "|" + made.getAbout() + "|" + made.getIsPublic());
        assertTrue(made.getPhoto().contains("/api/files/"));
        home.pause().resume();
        settle();
        // clickText on the name serves as the check that the resumed Home lists the new group.
        clickText(home.get(), "Hikers"); // Home shows it
    }

    @Test // J33
    public void newGroupGetsItsQuestionsBeforeSaving() {
        signIn(olga);
        MakeQGroupActivity make = start(MakeQGroupActivity.class, new Intent(context(), MakeQGroupActivity.class));
        type(make, R.id.groupNameET, "Hikers");
        type(make, R.id.groupAboutET, "Weekend walks");
        newQuestion(make, "Text field", "Shirt size");
        newQuestion(make, "Date field", "Birthday");
        // This chooser is never given a result: it only checks that a second "Birthday" is refused
        // even with a different type, and that a checkbox with one option is refused.
        clickText(make, "Add a field");
        MakeCustomFieldActivity kind = start(MakeCustomFieldActivity.class, nextStarted(make));
        clickText(kind, "Text field");
        answer("Birthday");
        assertEquals("A field named \"Birthday\" already exists", toast());
        clickText(kind, "Checkbox field");
        MakeCheckboxFieldActivity box = start(MakeCheckboxFieldActivity.class, nextStarted(kind));
        type(box, R.id.fieldName, "Days");
        clickText(box, "Add option");
        answer("Mon");
        clickText(box, "Done");
        assertEquals("You must have at least 2 options", toast());
        // A complete pass adds Days with two options; only the three accepted questions are sent,
        // all required and in the order they were added.
        newQuestion(make, "Checkbox field", "Days", "Mon", "Tue");
        clickText(make, "Create group");
        assertTrue(make.isFinishing());
        Group made = as(get(olga.token, Consts.GET_GROUPS_SUFFIX).get("groups").get(0), Group.class);
        assertEquals("Shirt size|Birthday|Days", fields(made, GroupField::getLabel));
        assertEquals("textfield|datefield|checkbox", fields(made, GroupField::getType));
        assertEquals("true|true|true", fields(made, f -> String.valueOf(f.getIsRequired())));
        assertEquals("Mon|Tue", String.join("|", made.getGroupFields()[2].getOptions()));
    }

    @Test // J34, and J37 with a code
    public void joinsByCodeAndHomeShowsTheAppliedNotice() {
        Group g = group("Choir", false, "textfield", "Voice");
        // The private group's invitation code is read as Olga, its admin.
        String code = get(olga.token, String.format(Consts.GET_INVITATION_SUFFIX, g.getId())).get("manualCode").asText();
        signIn(mia);
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        settle();
        clickText(home.get(), "Join QGroup");
        JoinQGroupActivity join = start(JoinQGroupActivity.class, nextStarted(home.get()));
        type(join, R.id.groupCodeET, "WRONG1");
        clickText(join, "Join");
        assertEquals("No group has the code WRONG1", toast());
        // the screen goes (a rotation) while its join request runs: nothing opens from the dead screen
        ActivityController<JoinQGroupActivity> turned = Robolectric.buildActivity(JoinQGroupActivity.class).setup();
        type(turned.get(), R.id.groupCodeET, code);
        turned.get().codeClicked(null); // its Join button
        turned.pause().stop().destroy();
        settle();
        assertNull(nextStarted(turned.get()));
        // The real code on the first screen opens the application form, marked as coming from a
        // code.
        type(join, R.id.groupCodeET, code);
        clickText(join, "Join");
        Intent next = nextStarted(join);
        assertTrue(next.getBooleanExtra(ApplyForMembershipActivity.HAS_CODE_KEY, false));
        ApplyForMembershipActivity apply = start(ApplyForMembershipActivity.class, next);
        ((TextView) ((ViewGroup) apply.findViewById(R.id.groupFieldsContainer)).getChildAt(0)).setText("Alto");
        clickText(apply, "Apply for membership");
        // The form's next intent is delivered to the running Home, which then shows the "applied"
        // notice in a dialog.
        home.newIntent(nextStarted(apply));
        assertEquals(context().getString(R.string.applied_for_membership),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Read as Olga, Mia's membership is still awaiting approval and holds her answer to the
        // group's one question.
        JsonNode me = get(olga.token, "members/" + mia.user.getId() + "?groupID=" + g.getId()).get("user");
        assertFalse(me.get("isApproved").asBoolean());
        assertEquals("Alto", me.get("groupFields").get(0).get("value").asText());
    }

    @Test // J35
    public void findsPublicGroupsByKeyword() {
        group("Hikers", true);
        // Only public groups whose name matches are listed: "Hiking club" is private and "Choir"
        // does not match "hik", so only "Hikers" is shown.
        group("Hiking club", false);
        group("Choir", true);
        signIn(mia);
        JoinQGroupActivity join = search("hik");
        ListView list = join.findViewById(R.id.groupsLV);
        // populateItems lays out the list's rows so getChildCount can count them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("Hikers", ((TextView) list.getChildAt(0)).getText().toString());
        // Focusing the keyword field shows the cancel control, and Cancel empties the results
        // adapter.
        join.findViewById(R.id.groupKeywordET).requestFocus();
        assertEquals(View.VISIBLE, join.findViewById(R.id.cancelSearch).getVisibility());
        clickText(join, "Cancel");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test // J36
    public void aFoundGroupOpensTheApplicationUnlessIAmAMember() {
        Group g = group("Hikers", true);
        signIn(mia);
        JoinQGroupActivity join = search("Hikers");
        tapFirst(join);
        // The first tap opens the application, carrying the found group under "group_key".
        Intent apply = nextStarted(join);
        assertEquals(ApplyForMembershipActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(g.getId(), ((Group) apply.getSerializableExtra("group_key")).getId());
        join(mia, g, olga);
        // After Mia joins, the same row still shows in the list, but tapping it only gives a toast
        // and starts nothing.
        tapFirst(join);
        assertEquals("You allready are a member of this group", toast());
        assertNull(nextStarted(join));
    }

    @Test // J37
    public void answersTheRequiredQuestionsAndSendsTheApplication() {
        Group g = group("Hikers", true, "textfield", "Voice", "datefield", "Since", "checkbox", "Days");
        signIn(mia);
        JoinQGroupActivity join = search("Hikers");
        tapFirst(join);
        ApplyForMembershipActivity apply = start(ApplyForMembershipActivity.class, nextStarted(join));
        assertEquals("Hikers requires the following info from all members", text(apply, R.id.joinTitle));
        // Sending with no answers lists every required question in a single toast.
        clickText(apply, "Apply for membership");
        assertEquals("Days is required.\nSince is required.\nVoice is required.", toast()); // in HashMap order
        // Here the inputs are children 0, 1 and 2 in question order, unlike the profile's odd
        // positions.
        ViewGroup box = apply.findViewById(R.id.groupFieldsContainer);
        ((TextView) box.getChildAt(0)).setText("Alto");
        date(box.getChildAt(1), 2010, 0, 31);
        ((ViewGroup) box.getChildAt(2)).getChildAt(0).performClick();
        tick(apply, "Tue");
        clickText(apply, "Apply for membership");
        // The group is public, and the intent to Home carries the applied notice together with
        // IS_APPROVED_KEY set to true.
        Intent home = nextStarted(apply);
        assertEquals(HomeTabActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(context().getString(R.string.applied_for_membership), home.getStringExtra(HomeTabActivity.NOTIFICATION));
        assertTrue(home.getBooleanExtra(ApplyForMembershipActivity.IS_APPROVED_KEY, false));
        // The answers are saved as Mia's values in question order, with the date as
        // day/month/year.
        assertEquals("Alto|31/01/2010|Tue", fields(groupOf(mia, g.getId()), GroupField::getValue));
        assertEquals(g.getId(), db().getGroups()[0].getId()); // Home's cache holds it at once
    }
}
