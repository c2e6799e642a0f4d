/*
 * Shows one checkbox per string in the "options" extra and pre-checks those named in the
 * semicolon-separated "checked_options" extra. On submit it returns the checked labels in that
 * same format under "checked_options", so a caller can pass a result back in as the next input.
 */
package com.sylazo.mobile.android.qgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckboxActivity extends CustomActionBarActivityBase {
	
	private ArrayList<CheckBox> checkboxes = new ArrayList<CheckBox>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkbox);
		
		String[] options = getIntent().getStringArrayExtra("options");
		String checkedOptionsString = getIntent().getStringExtra("checked_options");
		List<String> checkedOptions = new ArrayList<String>();
		if(checkedOptionsString != null) {
			// Labels are matched by exact text, so a label that itself contains a semicolon is
			// split and never pre-checked; with no extra the list stays empty.
			checkedOptions =  Arrays.asList(checkedOptionsString.split(";"));
		}
		
		LinearLayout checkboxesContainer = (LinearLayout) findViewById(R.id.checkboxesContainer);
		for(String option: options) {
			CheckBox checkbox = new CheckBox(this);
			checkbox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			checkbox.setText(option);
			if(checkedOptions.contains(option))
				checkbox.setChecked(true);
			checkboxes.add(checkbox);
			checkboxesContainer.addView(checkbox);
		}
	}
	
	public void submitCheckboxes(View v) {
		StringBuilder builder = new StringBuilder();
		for(CheckBox checkbox: checkboxes) {
			if(checkbox.isChecked()) {
				// The separator goes only before the second and later labels, so ticking A and C
				// of A, B, C gives "A;C", and ticking none gives an empty string.
				if(builder.length() != 0) builder.append(";");
				builder.append(checkbox.getText());
			}
		}
		
		Intent intent = new Intent();
    	intent.putExtra("checked_options", builder.toString());
    	setResult(RESULT_OK,intent);
    	finish();
	}
}
