/*
 * Drives the account screens end to end under a Robolectric runner, against the in-process
 * QGroupsServer. It covers login, the saved session, password recovery, registration, the terms
 * and web pages, the forced update, profile editing, password change and log-out. Each test starts
 * from reset(), usually registers a member through TestSupport, and starts activities from
 * intents. It then types into fields and clicks labels, and checks the toast, the next started
 * intent and what the server stored. The helpers here read the "StartActivity" preferences and the
 * server's member list, so the checks rest on persisted data rather than on screen text.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.server.QGroupsServer;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.LinkClickableSpan;
import com.sylazo.mobile.android.qgroups.utils.Settings;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account jobs: J1-J8 (StartActivity), J23, J26, J28 (UserProfileActivity), J92 (WebPageActivity). */
@RunWith(QGroupsTestRunner.class)
public class AccountJobsTest {
    /**
     * In tests that register this address first, member(0) in the server state is this account.
     */
    static final String ANN = "ann@example.com";

    @Before
    public void setUp() {
        // Runs before every test, so no registration, session or server state carries over from an
        // earlier test.
        reset();
    }

    /**
     * Both fields are filled before the click, so this serves for failing attempts (checked by
     * toast) and succeeding ones (checked by the started intent).
     */
    static void logIn(StartActivity a, String email, String password) {
        type(a, R.id.emailET, email);
        type(a, R.id.passET, password);
        clickText(a, "Log in");
    }

    static String startedClass(Activity a) {
        // nextStarted may return null when nothing was started, and getComponent() would then
        // throw; tests that expect no navigation use assertNull(nextStarted(...)) instead.
        return nextStarted(a).getComponent().getClassName();
    }

    static String regId() {
        // Reads the push registration id from StartActivity's private "StartActivity" preferences;
        // returns null when none was stored.
        return context().getSharedPreferences("StartActivity", Context.MODE_PRIVATE).getString(StartActivity.PROPERTY_REG_ID, null);
    }

    static JsonNode member(int i) {
        // Indexes the server's "members" array; in these tests the first registered account is
        // index 0 and the second is index 1 (see registerOpensHome).
        return QGroupsServer.state().get("members").get(i);
    }

    /** "Me" in a group's drawer, as GroupInfoActivity opens it. */
    static UserProfileActivity profile(TestSupport.Account me) {
        // The group is created by me and then fetched as me, so the profile opens with my own view
        // of the group in the "group_key" extra.
        Group g = groupOf(me, createGroup(me, "Choir", true).getId());
        return start(UserProfileActivity.class, new Intent(context(), UserProfileActivity.class).putExtra("group_key", g));
    }

    /** The page's loaded URL and its title. */
    static String shown(WebPageActivity w) {
        // The WebView is taken as the first child of the content frame. The last loaded URL and
        // the action bar title are joined by a space, so one assertEquals checks both, e.g.
        // Consts.PAGE_FAQ + " FAQ".
        return shadowOf((WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl() + " "
                + ((TextView) w.getActionBar().getCustomView().findViewById(R.id.actionbarTitle)).getText();
    }

    @Test // J1, J8
    public void logInSendsPushRegistration() {
        register("Ann", ANN);
        StartActivity a = start(StartActivity.class);
        // The registration id is already stored when StartActivity starts, before any login.
        String regId = regId();
        assertTrue(regId.startsWith("device-"));
        clickText(a, "Log in");
        // With empty fields all three messages arrive in one toast, and the email is also reported
        // invalid although it is empty.
        assertEquals("Email is required.\nPassword is required.\nEmail is invalid.", toast());
        logIn(a, "ann@example", "secret1");
        assertEquals("Email is invalid.", toast());
        logIn(a, ANN, "wrong1");
        assertEquals("Wrong e-mail or password", toast());
        // A rejected password starts no activity.
        assertNull(nextStarted(a));
        logIn(a, ANN, "secret1");
        assertEquals(HomeTabActivity.class.getName(), startedClass(a));
        assertTrue(a.isFinishing());
        // A successful login sends this device's registration id and the "android" platform to the
        // server.
        assertEquals(regId, member(0).get("registrationId").asText());
        assertEquals("android", member(0).get("platform").asText());
        // Dropping the token from memory and reloading the saved profile settings proves the token
        // was persisted, not just held in Settings.
        Settings.getInstance().setAccessToken(null);
        Utils.loadCurrentUserProfileSettings(context());
        assertNotNull(Settings.getInstance().getAccessToken());
    }

    @Test // J2
    public void savedSessionGoesStraightHome() {
        // signIn leaves a saved session, so StartActivity forwards to Home and finishes without
        // showing the form.
        signIn(register("Ann", ANN));
        StartActivity a = start(StartActivity.class);
        assertEquals(HomeTabActivity.class.getName(), startedClass(a));
        assertTrue(a.isFinishing());
    }

    @Test // J3
    public void forgotPasswordSendsResetMail() {
        register("Ann", ANN);
        StartActivity a = start(StartActivity.class);
        clickText(a, "Forgot password?");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = d.findViewById(R.id.forgotEmailET);
        Button reset = d.getButton(AlertDialog.BUTTON_POSITIVE);
        reset.performClick();
        // The dialog's own messages are compared verbatim, spacing included; they differ from the
        // login form's.
        assertEquals("Email  is required.", toast());
        email.setText("ann");
        reset.performClick();
        assertEquals("Email  is invalid.", toast());
        email.setText(ANN);
        reset.performClick();
        // settle() lets the reset request finish before the toast, the dismissed dialog and the
        // server's recover code are checked.
        settle();
        assertEquals("Reset email successfully sent!", toast());
        assertFalse(d.isShowing());
        assertNotNull(QGroupsServer.recoverCode(ANN));
    }

    @Test // J4
    public void recoverLinkSetsNewPassword() {
        // The request goes out with no token, as a logged-out user would send it; it makes the
        // server create a recover code for the address.
        signIn(register("Ann", ANN));
        get(null, Consts.FORGOT_PASSWORD_SUFFIX + "?email=" + ANN);
        String code = QGroupsServer.recoverCode(ANN);
        StartActivity a = start(StartActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1/api/recover?recoverCode=" + code), context(), StartActivity.class));
        // A recover link must win over the saved session from signIn.
        Intent next = nextStarted(a); // the saved session is dropped: no Home
        assertEquals(RecoverActivity.class.getName(), next.getComponent().getClassName());
        RecoverActivity r = start(RecoverActivity.class, next);
        type(r, R.id.passwordET, "newpass1");
        type(r, R.id.repeatPasswordET, "newpass2");
        clickText(r, "Save password");
        // A mismatch is reported before anything is sent, so the second attempt on the same screen
        // is still possible.
        assertEquals("Password and repeat password doens't match", toast());
        type(r, R.id.repeatPasswordET, "newpass1");
        clickText(r, "Save password");
        assertEquals("Password changed, please log in", toast());
        assertTrue(r.isFinishing());
        assertTrue(QGroupsServer.passwordMatches(ANN, "newpass1"));
        // The StartActivity started earlier is reused, so the login runs with the password the
        // server now holds.
        logIn(a, ANN, "newpass1");
        assertEquals(HomeTabActivity.class.getName(), startedClass(a));
    }

    @Test // J5
    public void registerOpensHome() {
        // This registration exists so the duplicate-address case below has an address to collide
        // with.
        register("Ann", ANN);
        StartActivity a = start(StartActivity.class);
        clickText(a, "Register");
        RegisterActivity r = start(RegisterActivity.class, nextStarted(a));
        clickText(r, "Sign up");
        // Five required fields are listed in form order; the phone field is not among them.
        assertEquals("First name is required.\nLast name is required.\nEmail is required.\nPassword is required.\n"
                + "Repeat password is required.", toast());
        type(r, R.id.firstNameET, "Bob");
        type(r, R.id.lastNameET, "Brown");
        type(r, R.id.emailET, "bob@");
        type(r, R.id.phoneET, "5550111");
        type(r, R.id.passwordET, "bobpass1");
        type(r, R.id.repeatPasswordET, "bobpass2");
        clickText(r, "Sign up");
        // A format error and a password mismatch are reported together in one toast.
        assertEquals("Email is invalid.\nPassword and repeat password doens't match", toast());
        type(r, R.id.emailET, ANN);
        type(r, R.id.repeatPasswordET, "bobpass1");
        clickText(r, "Sign up");
        assertEquals("This e-mail is already registered", toast());
        type(r, R.id.emailET, "bob@example.com");
        clickText(r, "Sign up");
        assertEquals(HomeTabActivity.class.getName(), startedClass(r));
        // The new account is the second member, after the one registered at the start.
        JsonNode bob = member(1);
        assertEquals("Bob Brown 5550111 bob@example.com", bob.get("firstName").asText() + " " + bob.get("lastName").asText()
                + " " + bob.get("phone").asText() + " " + bob.get("email").asText());
        assertEquals(regId(), bob.get("registrationId").asText());
        assertTrue(QGroupsServer.passwordMatches("bob@example.com", "bobpass1"));
        // Registration also sets the current user in Settings, not only the server record.
        assertEquals("Bob", Settings.getInstance().getUser().getFirstName());
    }

    @Test // J6, J92
    public void termsLinksOpenPages() {
        // No account is needed: the links are on the logged-out start screen.
        StartActivity a = start(StartActivity.class);
        TextView terms = a.findViewById(R.id.termsTV);
        // The spans are collected from the terms text in order: terms of use first, then the
        // privacy policy, matching the pages array.
        LinkClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), LinkClickableSpan.class);
        String[] pages = {Consts.PAGE_TERMS_OF_USE + " Terms & Conditions", Consts.PAGE_PRIVACY_POLICY + " Privacy Policy"};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            // Clicking a span only starts WebPageActivity; the test then starts that intent itself
            // to read what the page loads.
            links[i].onClick(terms);
            assertEquals(pages[i], shown(start(WebPageActivity.class, nextStarted(a))));
        }
        // the FAQ, by the key that Home's menu passes (faqFromHome)
        assertEquals(Consts.PAGE_FAQ + " FAQ", shown(start(WebPageActivity.class,
                new Intent(context(), WebPageActivity.class).putExtra("page_key", "faq"))));
        // the about page shows the about text, not its title as an address
        assertEquals("data:text/html;charset=utf-8," + Uri.encode(context().getString(R.string.about_description)) + " About",
                shown(start(WebPageActivity.class, new Intent(context(), WebPageActivity.class).putExtra("page_key", "about"))));
    }

    @Test // J7
    public void oldVersionMustUpdate() {
        // The installed versionName is set to "0.9" before start; StartActivity then goes to
        // UpdateActivity and finishes.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "0.9";
        StartActivity a = start(StartActivity.class);
        Intent next = nextStarted(a);
        assertTrue(a.isFinishing());
        UpdateActivity u = start(UpdateActivity.class, next);
        assertEquals("Current version: 1.0", text(u, R.id.updateVersionTV));
        assertEquals("This version is no longer supported. Please update Q Groups.", text(u, R.id.releaseNotesTV));
        clickText(u, "Update on Google Play");
        // The update button opens an intent whose data is the Google Play link.
        assertEquals(Consts.GOOGLE_PLAY_LINK, nextStarted(u).getDataString());
        signIn(register("Ann", ANN)); // a saved session: Home's check logs out, the badge request then fails
        HomeTabActivity home = start(HomeTabActivity.class);
        // Home sends the user back to StartActivity and clears the access token.
        assertEquals(StartActivity.class.getName(), startedClass(home));
        assertNull(Settings.getInstance().getAccessToken());
    }

    @Test // J23
    public void profileSavedOnBack() throws Exception {
        UserProfileActivity p = profile(signIn(register("Ann", ANN)));
        type(p, R.id.firstName, "Anna");
        type(p, R.id.lastName, "Smith");
        type(p, R.id.phoneNumber, "5550199");
        type(p, R.id.email, "anna@example.com");
        // A 300x300 JPEG is written to the cache; its bytes are reused for the content URI below.
        File jpg = new File(context().getCacheDir(), "me.jpg");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        Uri cloud = Uri.parse("content://com.example.photos/me"); // no file to read its EXIF data from
        // The supplier builds a new stream on each call, so the image can be opened more than
        // once.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(cloud, () -> new ByteArrayInputStream(bytes));
        // Three picks go through the photo dialog's second option and an ACTION_PICK result: a
        // file URI, a content URI that only gives a stream, and TestSupport's cloudPhoto().
        for (Uri photo : new Uri[] {Uri.fromFile(jpg), cloud, cloudPhoto()}) {
            click(p, R.id.photoImageButton);
            ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1).performClick();
            Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        }
        // Edits are only sent when leaving; settle() waits for the upload and the profile request
        // before the checks.
        p.onBackPressed();
        settle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        JsonNode ann = member(0);
        assertEquals("Anna Smith 5550199 anna@example.com", ann.get("firstName").asText() + " " + ann.get("lastName").asText()
                + " " + ann.get("phone").asText() + " " + ann.get("email").asText());
        // The stored photo points into the server's file store, so the picked image was uploaded.
        assertTrue(ann.get("photo").asText().contains("/api/files/"));
        Utils.loadCurrentUserProfileSettings(context()); // what the next start reads
        assertEquals("Anna", Settings.getInstance().getUser().getFirstName());
    }

    @Test // J26
    public void changePassword() {
        UserProfileActivity p = profile(signIn(register("Ann", ANN)));
        clickText(p, "Change password");
        ChangePasswordActivity c = start(ChangePasswordActivity.class, nextStarted(p));
        clickText(c, "Done");
        // contains() is used because the toast may list more missing fields than the old password.
        assertTrue(toast().contains("Old password is required."));
        type(c, R.id.oldPassword, "wrong1");
        type(c, R.id.passwordET, "newpass1");
        type(c, R.id.repeatPasswordET, "newpass2");
        clickText(c, "Done");
        assertEquals("Password and repeat password doens't match", toast());
        type(c, R.id.repeatPasswordET, "newpass1");
        clickText(c, "Done");
        assertEquals("The old password is wrong", toast());
        // A wrong old password keeps the screen open, so the same form is retried below.
        assertFalse(c.isFinishing());
        type(c, R.id.oldPassword, "secret1");
        clickText(c, "Done");
        assertEquals("Password changed", toast());
        assertTrue(c.isFinishing());
        assertTrue(QGroupsServer.passwordMatches(ANN, "newpass1"));
    }

    @Test // J28
    public void logOutClearsSession() {
        UserProfileActivity p = profile(signIn(register("Ann", ANN)));
        clickText(p, "Log out");
        Intent next = nextStarted(p);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK is set on the intent, so the previous activities are dropped from the back
        // stack.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(p.isFinishing());
        assertNull(Settings.getInstance().getAccessToken());
        // With the token cleared, StartActivity stays on its login form instead of forwarding.
        assertNull(nextStarted(start(StartActivity.class, next))); // the login form, not Home
    }
}
