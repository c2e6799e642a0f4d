/*
 * Base for activities with a custom action bar. onCreate hides the platform title, home icon and
 * logo, and shows the actionbar_title layout. It stores that layout's left button, right button
 * and title view in protected fields for subclasses, then sets the default title. Subclasses must
 * call super.onCreate before using those fields or setTitle.
 */
package com.sylazo.mobile.android.qgroups;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

public abstract class CustomActionBarActivityBase extends FragmentActivity {
	
	protected TextView titleTextView;
	protected Button leftActionBarButton;
	protected Button rightActionBarButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setCustomView(R.layout.actionbar_title);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		leftActionBarButton = (Button)getActionBar().getCustomView().findViewById(R.id.leftButton);
		rightActionBarButton = (Button)getActionBar().getCustomView().findViewById(R.id.rightButton);
		titleTextView = (TextView)getActionBar().getCustomView().findViewById(R.id.actionbarTitle);
		
		titleTextView.setText("Q Groups");
		
	}

	/**
	 * Sends title changes to the custom title view because the built-in title is hidden. Called
	 * before onCreate, it would find titleTextView still null.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleTextView.setText(title);
	}

}
