package com.sylazo.mobile.android.qgroups;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.facebook.FacebookSdk;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylazo.mobile.android.qgroups.database.DatabaseHelper;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.User;
import com.sylazo.mobile.android.qgroups.server.QGroupsServer;
import com.sylazo.mobile.android.qgroups.utils.BadgesManager;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test steps: a clean server and session per test, requests of other members' devices
 * straight to the server stand-in, and running the app's requests to their end.
 */
final class TestSupport {
    /**
     * Server answers may carry fields the models lack, so unknown properties are skipped. A lone
     * value where a list is expected is read as a one-element list.
     */
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    /** A member with a session on the server. */
    static final class Account {
        final String token;
        final User user;

        Account(String token, User user) {
            this.token = token;
            this.user = user;
        }
    }

    private TestSupport() {
    }

    /** Empty server and no session; the app's AsyncTasks run their request in execute(), their result on settle(). */
    static void reset() {
        QGroupsServer.reset();
        // Tasks run inline on the calling thread, but their results still wait for settle(). The
        // override outlives a test, so it is set again here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tasks handed to the Facebook SDK are dropped and never run.
        FacebookSdk.setExecutor(command -> { });
        Utils.clearCurrentUserProfileSettings(context());
        BadgesManager.getInstance().setBadges(null); // lives as long as the process: nothing fetched yet
    }

    /** A photo that a cloud photo app offers: its provider names it but gives no file path (no DATA column). */
    static Uri cloudPhoto() throws IOException {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A real encoded JPEG, so code that decodes the picked photo gets a readable image.
        ImageIO.write(new BufferedImage(33, 21, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Uri photo = Uri.parse("content://com.example.photos/2");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][] {{"IMG_2.jpg"}});
        // A query on this exact uri gets one row holding only the display name.
        shadowOf(context().getContentResolver()).setCursor(photo, row);
        // A new stream per open, so the photo can be read more than once.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpg.toByteArray()));
        return photo;
    }

    /** The screen goes (turned or backed out) while its work is still on its way: its dialog goes with it. */
    static void leaveMidway(Class<? extends Activity> type, Intent intent, Consumer<Activity> act) {
        // Tasks are dropped, so the work never ends and its dialog stays up until the screen goes.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        ActivityController<? extends Activity> left = Robolectric.buildActivity(type, intent).setup();
        act.accept(left.get());
        Dialog working = ShadowDialog.getLatestDialog();
        assertTrue(working.isShowing());
        left.pause().stop().destroy();
        assertFalse(working.isShowing());
        // Back to inline runs. A failed assertion above skips this line; the next reset() sets it
        // again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers every result and message the main looper holds. */
    static void settle() {
        shadowOf(getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Clicks a view of the activity, found by id, and lets its requests finish. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Clicks the view whose text is this label, as a user taps a labelled button. */
    static void clickText(Activity activity, String label) {
        // The search is depth-first from the decor view. The first view whose whole text equals
        // the label wins, and case counts.
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no view labelled " + label);
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes one started intent off the shadow's list, or gives null when none is left.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // ---- other devices, straight to the server ----

    static JsonNode post(String token, String path, String... keyValues) {
        MultipartEntityBuilder body = MultipartEntityBuilder.create();
        // Values come in key, value pairs, and an odd count throws on the last key. The parts
        // carry no filename, so the server reads them as text values.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.addBinaryBody(keyValues[i], keyValues[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        HttpPost post = new HttpPost(url(token, path));
        post.setEntity(body.build());
        return send(post);
    }

    static JsonNode get(String token, String path) {
        return send(new HttpGet(url(token, path)));
    }

    private static String url(String token, String path) {
        // Example: token T and path "groups/5/members?x=1" give BASE_URL +
        // "groups/5/members?x=1&accessToken=T". The token is not URL-encoded.
        return Consts.BASE_URL + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "accessToken=" + token);
    }

    private static JsonNode send(HttpUriRequest request) {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            JsonNode envelope = JSON.readTree(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            // HttpClient does not throw on an error status, so a refused request fails here. The
            // message is the whole envelope, errorDetail included.
            assertEquals(envelope.toString(), 200, envelope.path("meta").path("code").asInt());
            return envelope.get("response");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T as(JsonNode node, Class<T> type) {
        try {
            return JSON.treeToValue(node, type);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static Account register(String firstName, String email) {
        // The server refuses an e-mail that is already registered, so each account in a test needs
        // its own.
        JsonNode auth = post(null, Consts.REGISTER_SUFFIX, "firstName", firstName, "lastName", "Tester",
                "email", email, "phone", "5550100", "password", "secret1", "platform", "android");
        return new Account(auth.get("accessToken").asText(), as(auth.get("user"), User.class));
    }

    /** The session that a login leaves on this device. */
    static Account signIn(Account account) {
        // Both the stored profile and the Settings singleton get this session.
        Utils.saveCurrentUserProfileSettings(account.user, account.token, context());
        Settings.getInstance().setAccessToken(account.token);
        Settings.getInstance().setUser(account.user);
        return account;
    }

    static Group createGroup(Account owner, String name, boolean isPublic) {
        return as(post(owner.token, Consts.CREATE_GROUP_SUFFIX, "name", name, "about", "About " + name,
                "isPublic", String.valueOf(isPublic)).get("group"), Group.class);
    }

    /** The member joins with the group's code and, where the group is private, the owner approves. */
    static void join(Account member, Group group, Account owner) {
        // getInvitation answers only approved members, hence the owner's token.
        String code = get(owner.token, String.format(Consts.GET_INVITATION_SUFFIX, group.getId())).get("manualCode").asText();
        // A private group leaves the member pending until an admin approves.
        if (!post(member.token, Consts.JOIN_GROUP_SUFFIX, "code", code).get("isApproved").asBoolean()) {
            post(owner.token, String.format(Consts.APPROVE_MEMBER_SUFFIX, group.getId()), "memberID",
                    String.valueOf(member.user.getId()));
        }
    }

    /** The group as this member's app receives it. */
    static Group groupOf(Account member, int groupId) {
        // Only groups where the member is approved are listed, so a pending member ends in the
        // AssertionError.
        for (JsonNode g : get(member.token, Consts.GET_GROUPS_SUFFIX).get("groups")) {
            if (g.get("id").asInt() == groupId) {
                return as(g, Group.class);
            }
        }
        throw new AssertionError("not a member of group " + groupId);
    }

    /** Clicks the view labelled so inside a dialog (buttons of its own layout), and lets its requests finish. */
    static void clickText(Dialog dialog, String label) {
        View view = find(dialog.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no view labelled " + label);
        }
        view.performClick();
        settle();
    }

    /** Uploads a small JPEG as one file part (a photo picked on another device). */
    static JsonNode upload(String token, String path, String part) {
        HttpPost post = new HttpPost(url(token, path));
        // Four bytes are sent as image/jpeg with filename part + ".jpg". The server keeps them as
        // they are and names the file .jpg.
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody(part, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9},
                org.apache.http.entity.ContentType.create("image/jpeg"), part + ".jpg").build());
        return send(post);
    }
    /** This device's cache, named as the app names it for the signed-in member. */
    static DatabaseHelper db() {
        User me = Settings.getInstance().getUser();
        // This needs a signed-in member. Example: first name Ann and id 7 give Ann7.db.
        return new DatabaseHelper(context(), me.getFirstName() + me.getId() + ".db");
    }

    /** What a finished pull-down does: SwipeRefreshLayout calls its listener. */
    static void pull(View layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        settle();
    }
}
