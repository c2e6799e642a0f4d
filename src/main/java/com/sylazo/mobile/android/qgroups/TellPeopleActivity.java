/*
 * Shows a group's join instructions, with the group name and the manual join code highlighted, and
 * offers to share that screen by email as a PNG or for printing as a one-page A4 PDF. Both actions
 * render the mainContainer view to a bitmap through ImageUtils and write a file to the root of
 * external storage. Email passes the file's Uri to a chooser; print passes the PDF to
 * PrintDialogActivity. The PDF is built on a background task between mProgressDialog's show and
 * dismiss.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class TellPeopleActivity extends CustomActionBarActivityBase {

    /**
     * Taken from the "manual_code_key" and "group_key" extras; both are dereferenced without
     * checks, so both must be supplied.
     */
    private String mManualCode;
    private Group mGroup;
    private ProgressDialog mProgressDialog;

    /**
     * Prefixes whose lengths mark where the coloured part of each title begins.
     */
    private String join = "Join ", enter = "Enter group code ";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tellpeople);

        mManualCode = getIntent().getStringExtra("manual_code_key");
        mGroup = (Group) getIntent().getSerializableExtra("group_key");

        // The title prefers the nickname from the group's settings and falls back to the group
        // name when that nickname is missing or blank.
        String groupName = null;
        if (mGroup.getSettings() != null)
            groupName = mGroup.getSettings().getNickname();
        if (groupName == null || groupName.trim().equals(""))
            groupName = mGroup.getName();

        this.setTitle(groupName);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);

        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.orange_button_colo));
        Spannable titleString = new SpannableStringBuilder(join + mGroup.getName());
        // With "Join " being 5 characters and a group named "Chess", the span runs from 5 to 10
        // and covers exactly "Chess".
        titleString.setSpan(fcs, join.length(), join.length() + mGroup.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) findViewById(R.id.joinTitle)).setText(titleString);

        titleString = new SpannableStringBuilder(enter + mManualCode);
        titleString.setSpan(fcs, enter.length(), enter.length() + mManualCode.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) findViewById(R.id.enterGroupTitle)).setText(titleString);
    }

    /**
     * Writes the rendered view to mail_instructions.png, replacing any earlier copy, then opens a
     * chooser for ACTION_SEND with a subject, text from HTML and the file attached as
     * EXTRA_STREAM.
     */
    public void mailClicked(View v) {

        Bitmap bitmap = ImageUtils.loadBitmapFromView(this, findViewById(R.id.mainContainer));

        FileOutputStream fOut = null;
        File imageFile = new File(Environment.getExternalStorageDirectory(), "mail_instructions.png");

        try {
            fOut = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

        } catch (Exception ex) {
            ex.printStackTrace();
            // No mail without its attachment.
            Toast.makeText(this, "Could not create image file", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                fOut.close();
            } catch (Throwable ex2) {
            }
        }

        String message = "In this attachement you will find instructions about how to join your group";
        String subject = "Invite instructions";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

        Uri uri = Uri.fromFile(imageFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * The view is rendered to a bitmap on the UI thread, where views must be read. The background
     * task then compresses it to PNG bytes, places them as an image on an A4 page of
     * QGroupsInstructions.pdf and recycles the bitmap on success or failure.
     */
    public void printClicked(View v) throws DocumentException, MalformedURLException, IOException {

        Bitmap bitmap = ImageUtils.loadBitmapFromView(this, findViewById(R.id.mainContainer));
        AsyncTask<Bitmap, Void, String> task = new AsyncTask<Bitmap, Void, String>() {

            @Override
            protected String doInBackground(Bitmap... params) {

                // A null result makes onPostExecute show the "Could not create Pdf file" toast.
                if (params == null || params.length == 0 || params[0] == null)
                    return null;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                params[0].compress(Bitmap.CompressFormat.PNG, 100, stream);

                Document document = new Document(PageSize.A4);
                File pdfFile = new File(Environment.getExternalStorageDirectory(), "QGroupsInstructions.pdf");
                try {

                    PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
                    document.open();
                    Image image = Image.getInstance(stream.toByteArray());
                    document.add(image);
                    document.close();

                    // Recycling is possible here because the pixels were already copied into the
                    // PNG byte stream.
                    params[0].recycle();

                    return pdfFile.getAbsolutePath();
                } catch (Exception e) {

                    params[0].recycle();

                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                if (result != null) {
                    Intent printIntent = new Intent(TellPeopleActivity.this, PrintDialogActivity.class);
                    // The path has no scheme, so the parsed Uri carries only that path, tagged
                    // with the PDF MIME type for PrintDialogActivity.
                    printIntent.setDataAndType(Uri.parse(result), "application/pdf");
                    printIntent.putExtra("title", "Join Instructions");
                    startActivity(printIntent);
                } else {
                    Toast.makeText(TellPeopleActivity.this, "Could not create Pdf file", Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute(bitmap);
    }

    @Override
    protected void onDestroy() {
        // A Pdf still being made when the screen goes must not leave its dialog on the dead window.
        mProgressDialog.dismiss();
        super.onDestroy();
    }
}
