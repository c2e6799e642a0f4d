package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the PDF in the intent data (a plain file path) to Android's print framework, and closes
 * once the print dialog is done with it.
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent data must be a file URI. Only its path is used.
		final File pdfFile = new File(getIntent().getData().getPath());
		String title = getIntent().getStringExtra("title");

		PrintDocumentAdapter adapter = new PrintDocumentAdapter() {

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				// A cancelled layout must be reported as cancelled, not as finished.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}
				// No page count is set, so it stays unknown. Passing true marks the layout as
				// changed, so onWrite follows.
				callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdfFile.getName())
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				try {
					// The whole file is written whatever pages were asked for, and it is reported
					// as ALL_PAGES.
					copy(pdfFile, new FileOutputStream(destination.getFileDescriptor()));
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				}
			}

			@Override
			public void onFinish() {
				finish();
			}
		};

		// The print dialog belongs to this activity and closes with it, so the activity finishes
		// only in onFinish. Without a print service no job is returned and it finishes at once.
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		if (printManager == null || printManager.print(title, adapter, null) == null) {
			finish();
		}
	}

	/**
	 * Closes out as well as the file, so the caller hands the stream over.
	 */
	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of file. With an 8192-byte buffer it never returns 0 before
			// that.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
