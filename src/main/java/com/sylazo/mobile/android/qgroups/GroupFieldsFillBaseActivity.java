/*
 * Builds an input form for a group's fields inside the groupFieldsContainer of a subclass's
 * layout, ordered by ascending order id. setContentView triggers the build, so onCreate here must
 * have read the "group_key" extra into mGroup before a subclass sets its layout. Checkbox fields
 * show one read-only row per chosen value, and tapping a row opens CheckboxActivity. The result
 * arrives in onActivityResult, which rebuilds the rows of the layout remembered when the picker
 * was opened. Date fields open a date picker, Text fields become editable, and any other type is
 * shown as read-only text.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.utils.Consts;
import com.sylazo.mobile.android.qgroups.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class GroupFieldsFillBaseActivity extends GroupSearchableActivityBase {

    public static final int REQUEST_SELECT_OPTIONS = 0;
    protected Group mGroup;
    protected LinearLayout mGroupFieldsContainer;
    protected GroupField mLastGroupField;
    private LinearLayout mLastLinearLayout;
    /**
     * Captured once at construction: the date picker starts here when a date field is empty. The
     * month is zero-based, as Calendar returns it.
     */
    private final int year;
    private final int month;
    private final int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroup = (Group) getIntent().getSerializableExtra("group_key");
    }


    public GroupFieldsFillBaseActivity() {
        final Calendar c = Calendar.getInstance();
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Building the fields here means they exist as soon as a subclass sets its layout, which
     * requires mGroup to be set already.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initViews();
    }

    private void initViews() {

        mGroupFieldsContainer = (LinearLayout) findViewById(R.id.groupFieldsContainer);
        assert mGroupFieldsContainer != null : "The layout must contain a LinearLayout with groupFieldsContainer id";

        if (mGroup.getGroupFields() != null) {

            // Orders the fields by ascending order id, so fields appear in that order in the form.
            Arrays.sort(mGroup.getGroupFields(), new Comparator<GroupField>() {
                public int compare(GroupField a, GroupField b) {
                    // Equal order ids compare as ties and keep their given order.
                    return a.getOrderId() < b.getOrderId() ? -1 : (a.getOrderId() == b.getOrderId() ? 0 : 1);
                }
            });

            for (final GroupField groupField : mGroup.getGroupFields()) {
                Log.d("", groupField.getType());
                TextView fieldTitleView = (TextView) getLayoutInflater().inflate(R.layout.layout_field_to_fill_title_textview, null, false);
                fieldTitleView.setText(groupField.getLabel());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.vertical_section_margin);
                String value = groupField.getValue();
                // A null value becomes empty so that setText and the split in
                // populateCheckBoxContainer always get a string.
                if (value == null) {
                    value = "";
                }
                mGroupFieldsContainer.addView(fieldTitleView, params);
                if (groupField.getType().equals(Consts.GROUP_FIELD_TYPE.Checkbox.toString())) {
                    LinearLayout checkboxLayout = new LinearLayout(this);
                    checkboxLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    populateCheckBoxContainer(checkboxLayout, groupField, value);
                    mGroupFieldsContainer.addView(checkboxLayout, layoutParams);

                } else {
                    // The default is a read-only text view. Text fields replace it with an edit
                    // text, and Date fields keep it and gain a picker click handler.
                    View fieldView = getLayoutInflater().inflate(R.layout.layout_field_to_fill_textview, null, false);
                    fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
                    if (groupField.getType().equals(Consts.GROUP_FIELD_TYPE.Text.toString())) {
                        fieldView = getLayoutInflater().inflate(R.layout.layout_field_to_fill_edittext, null, false);
                        fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
                    } else if (groupField.getType().equals(Consts.GROUP_FIELD_TYPE.Date.toString())) {
                        prepareDatefield((TextView) fieldView);
                    }
                    ((TextView) fieldView).setText(value);
                    ((TextView) fieldView).setHint("n/a");
                    fieldView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.standrad_input_field_height)));
                    // The tag carries the field's required flag. Checkbox rows use their tag for
                    // their containing layout instead.
                    fieldView.setTag(groupField.getIsRequired());

                    // Only edit texts take focus; date and plain text fields respond to clicks
                    // only.
                    if (!(fieldView instanceof EditText)) {
                        fieldView.setFocusable(false);
                    }
                    mGroupFieldsContainer.addView(fieldView);
                }
            }
        }
    }


    private void populateCheckBoxContainer(LinearLayout checkboxLayout, GroupField groupField, String values) {
        checkboxLayout.removeAllViews();
        if (values == null) {
            values = "";
        }
        // Splitting "" gives one empty element, so an empty field still shows one single-style row
        // with the "n/a" hint. "a;b;c" gives three rows styled top, middle and bottom. Split drops
        // trailing empty parts, so "a;" gives one row. A value made only of separators gives no
        // elements, which leaves the layout empty.
        String[] checkboxValues = values.split(";");
        if (checkboxValues != null) {
            if (checkboxValues.length != 1) {
                for (int i = 0; i < checkboxValues.length; i++) {
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView fieldView = (TextView) getLayoutInflater().inflate(R.layout.layout_field_to_fill_textview, null, false);
                    fieldView.setText(checkboxValues[i]);
                    fieldView.setFocusable(false);
                    fieldView.setHint("n/a");

                    if (i == 0) {
                        fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
                        viewParams.topMargin = 0;
                    } else if (i == checkboxValues.length - 1) {
                        fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_bottom);
                        // The -2 margin pulls each later row up so that its border overlaps the
                        // row above.
                        viewParams.topMargin = -2;
                    } else {
                        fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_middle);
                        viewParams.topMargin = -2;
                    }
                    // Every row opens the picker with the whole value string, not just its own
                    // entry.
                    prepareCheckbox(fieldView, groupField.getOptions(), checkboxLayout, values, groupField);
                    fieldView.setTag(checkboxLayout);
                    checkboxLayout.addView(fieldView, viewParams);
                }
                // The layout's tag keeps the raw semicolon-joined value string.
                checkboxLayout.setTag(values);
            } else {
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewParams.topMargin = 0;
                TextView fieldView = (TextView) getLayoutInflater().inflate(R.layout.layout_field_to_fill_textview, null, false);
                fieldView.setBackgroundResource(R.drawable.rounded_input_field_bkg_single);
                fieldView.setHint("n/a");
                fieldView.setText(checkboxValues[0]);
                fieldView.setFocusable(false);
                checkboxLayout.addView(fieldView, viewParams);
                prepareCheckbox(fieldView, groupField.getOptions(), checkboxLayout, values, groupField);
                checkboxLayout.setTag(values);
            }

        }
    }

    protected void prepareCheckbox(TextView fieldView, final String[] options, final LinearLayout checkboxLayout, final String checkboxValues, final GroupField groupField) {
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupFieldsFillBaseActivity.this, CheckboxActivity.class);
                intent.putExtra("options", options);
                intent.putExtra("checked_options", checkboxValues);
                // Remembers which layout and field opened the picker, because onActivityResult
                // gets only the result intent. If the activity is recreated before the result
                // arrives, these fields are not restored, and the null check there drops the
                // result.
                mLastLinearLayout = checkboxLayout;
                mLastGroupField = groupField;
                startActivityForResult(intent, REQUEST_SELECT_OPTIONS);
            }
        });
    }

    protected void prepareDatefield(final TextView fieldView) {
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentYear = year;
                int currentMonth = month;
                int currentDay = day;


                // The text is read back in the day, month, year form that onDateSet writes, split
                // on DATE_DELIMITER. onDateSet stores the month plus one, and this subtracts one,
                // so the month survives the round trip. The text must have three numeric parts.
                if (fieldView.getText().length() > 0) {
                    String[] dateChunks = fieldView.getText().toString().split(Consts.DATE_DELIMITER);
                    currentDay = Integer.valueOf(dateChunks[0]);
                    currentMonth = Integer.valueOf(dateChunks[1]) - 1;
                    currentYear = Integer.valueOf(dateChunks[2]);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(GroupFieldsFillBaseActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
                        fieldView.setText(Utils.padDate(dayOfMonth) + Consts.DATE_DELIMITER + Utils.padDate(monthOfYear + 1) + Consts.DATE_DELIMITER + selectedYear);
                    }
                }, currentYear, currentMonth, currentDay);
                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored. A missing checked_options extra
        // clears the field to one empty row.
        if (requestCode == REQUEST_SELECT_OPTIONS) {
            if (resultCode == RESULT_OK) {
                if (mLastLinearLayout != null) {
                    String checkedOptions = data.getStringExtra("checked_options");
                    if (checkedOptions == null) {
                        checkedOptions = "";
                    }
                    // The new rows' click handlers capture the returned string, so reopening the
                    // picker shows the latest selection.
                    populateCheckBoxContainer(mLastLinearLayout, mLastGroupField, checkedOptions);
                }
            }
        }
    }
}
