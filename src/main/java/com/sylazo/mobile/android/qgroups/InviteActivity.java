/*
 * Shows the invite screen for one group and the ways to send its invite codes. onCreate reads the
 * Group passed under "group_key" and titles the screen with its nickname or, failing that, its
 * name. It then fetches the group's invite codes with a GET task while a modal progress dialog is
 * shown. The fetched Invite is kept in mInvite, and the tell, mail and text handlers each do
 * nothing unless it and the code they need are non-null. The Facebook handler needs no code and
 * opens the SDK's app invite dialog instead.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.sylazo.mobile.android.qgroups.models.ApiResponse;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.Invite;
import com.sylazo.mobile.android.qgroups.network.HttpRequestAsyncTask;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Settings;

public class InviteActivity extends GroupSearchableActivityBase {
    /**
     * Extra key under which tellClicked hands the manual code to TellPeopleActivity.
     */
    public static final String MANUAL_CODE_KEY = "manual_code_key";
    /**
     * Link and preview image passed to the app invite dialog in inviteDialog.
     */
    protected String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
    protected String previewImageUrl = "https://lh5.ggpht.com/phQA0giAxTYEFCZ4pys-TOjGQWRwd68GYUGrhJSzEERHtfXZVmeY-z0kAtFlkZwAwYI=w300-rw";
    /**
     * Set once in onCreate from the intent and read by every click handler.
     */
    private Group mGroup;
    /**
     * Null until the invite request succeeds, and set back to null when it fails.
     */
    private Invite mInvite;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // The caller must supply a Group under "group_key", since the following lines read it
        // without a null check.
        mGroup = (Group) getIntent().getSerializableExtra("group_key");

        String title = null;
        if (mGroup.getSettings() != null) {
            title = mGroup.getSettings().getNickname();
        }
        // A blank nickname such as "  " counts as none, so the group name is used instead.
        if ((title == null) || (title.trim().equals(""))) {
            title = mGroup.getName();
        }
        setTitle(title);

        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the dialog up over a half-loaded screen; only
        // onPostExecute, or onDestroy when the screen goes first, dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Loading...");

        getInviteCodes();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getInviteCodes() {

        // The group id is substituted into the format pattern made of BASE_URL and
        // GET_INVITATION_SUFFIX.
        new HttpRequestAsyncTask<Invite>(
                String.format(Consts.BASE_URL + Consts.GET_INVITATION_SUFFIX, mGroup.getId()),
                HttpRequestAsyncTask.RequestType.GET, Invite.class
        ) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before the request starts, so the dialog
                // covers the whole load.
                mProgressDialog.show();
            }

            @Override
            protected void onPostExecute(ApiResponse<Invite> inviteApiResponse) {
                super.onPostExecute(inviteApiResponse);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (inviteApiResponse.isSuccessful()) {
                    // The main container becomes visible only after a successful load.
                    findViewById(R.id.mainContainer).setVisibility(View.VISIBLE);
                    mInvite = inviteApiResponse.getResponse();
                    Log.i("", "myinvitecodes: " + mInvite);
                } else {
                    Toast.makeText(InviteActivity.this, inviteApiResponse.getHttpError(), Toast.LENGTH_SHORT).show();
                    mInvite = null;
                }
            }
        }.execute();
    }

    public void facebookClicked(View view) {
        // The SDK is initialised on each click, before inviteDialog uses AppInviteDialog.
        FacebookSdk.sdkInitialize(getApplicationContext());
        inviteDialog();
    }

    protected void inviteDialog() {
        // When the dialog cannot be shown, the failure is only logged and the user sees no
        // message.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        } else {
            Log.e("Error", "Cannot show App invite dialog");
        }
    }

    public void tellClicked(View view) {
        // Both a failed load (null mInvite) and a missing manual code make the button do nothing.
        boolean hasErrors = mInvite == null || mInvite.getManualCode() == null;
        if (!hasErrors) {
            Intent intent = new Intent(this, TellPeopleActivity.class);
            intent.putExtra(MANUAL_CODE_KEY, mInvite.getManualCode());
            // The group travels with the code, so the next screen needs no second request.
            intent.putExtra("group_key", mGroup);
            startActivity(intent);
        }
    }

    public void mailClicked(View view) {
        boolean hasErrors = mInvite == null || mInvite.getEmailCode() == null;
        if (!hasErrors) {
            //for html
            StringBuilder text = new StringBuilder();
            // The body is built as HTML and turned into styled text by Html.fromHtml, so <br/>
            // gives line breaks and the anchors become links in mail clients that keep spans; the
            // names are escaped so that they show as typed.
            text.append(TextUtils.htmlEncode(Settings.getInstance().getUser().getFirstName())).append(" ").append(TextUtils.htmlEncode(Settings.getInstance().getUser().getLastName()));
            text.append(" invites you to join \"").append(TextUtils.htmlEncode(mGroup.getName())).append("\"<br/><br/>");
            text.append("You will get phone numbers and email for everybody and a shared calendar.<br/><br/>");
            text.append("1. Download the Q Groups app for free from ");
            text.append("<a href=\"https://play.google.com/store/apps/details?id=com.sylazo.mobile.android.qgroups\">Google Play</a>");
            text.append(" or ");
            text.append("<a href=\"https://itunes.apple.com/us/app/q-groups/id735224853?ls=1&mt=8\">App Store</a>");
            text.append("<br/><br/>");
            // The formatted join link takes the email code and is followed by the quoted, escaped
            // group name.
            text.append("2. ").append(String.format(Consts.HTML_JOIN_LINK,
                    mInvite.getEmailCode())).append(" \"").append(TextUtils.htmlEncode(mGroup.getName())).append("\"");

            Intent email = new Intent(Intent.ACTION_SEND);
            /* Fill it with Data */
            email.putExtra(Intent.EXTRA_SUBJECT, "Invitation to join \"" + mGroup.getName() + "\"");
            // The subject is plain text, so the group name is left unescaped there, while
            // EXTRA_TEXT carries the styled text returned by Html.fromHtml rather than the raw
            // markup.
            email.setType("text/html");
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));
            /* Send it off to the Activity-Chooser */
            startActivity(Intent.createChooser(email, "Send Email"));
        }
    }

    public void textClicked(View view) {
        boolean hasErrors = mInvite == null || mInvite.getSmsCode() == null;
        if (!hasErrors) {
            //check if the device can send sms messages
            PackageManager pm = getPackageManager();
            // Devices without telephony get a toast, and no intent is built.
            if (!pm.hasSystemFeature((PackageManager.FEATURE_TELEPHONY))) {
                Toast.makeText(this, "You cannot send an sms message from this device", Toast.LENGTH_SHORT).show();
            } else {
                StringBuilder text = new StringBuilder();
                text.append("1.Download the Q Groups app for free from Google Play ");
                text.append("https://play.google.com/store/apps/details?id=com.sylazo.mobile.android.qgroups");
                text.append(" or from App Store ");
                text.append("https://itunes.apple.com/us/app/q-groups/id735224853?ls=1&mt=8");
                text.append("\n\n");
                // SMS bodies are plain text, so the group name is not escaped and the store URLs
                // are written out in full.
                text.append("2. Join \"").append(mGroup.getName()).append("\" ");
                // For example, with SMS code "abc" the link is BASE_URL followed by
                // "redirect?code=abc".
                text.append(Consts.BASE_URL).append("redirect?code=").append(mInvite.getSmsCode());

                Intent sendSms = new Intent(Intent.ACTION_VIEW);
                // This MIME type targets the messaging app, and the "sms_body" extra pre-fills the
                // message text.
                sendSms.setType("vnd.android-dir/mms-sms");
                sendSms.putExtra("sms_body", text.toString());

                // startActivity throws ActivityNotFoundException when no app handles the intent,
                // so a toast is shown instead of a crash.
                try {
                    startActivity(sendSms);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app on this device can send an sms message", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes must not leave its dialog on the dead window.
        mProgressDialog.dismiss();
        super.onDestroy();
    }
}
