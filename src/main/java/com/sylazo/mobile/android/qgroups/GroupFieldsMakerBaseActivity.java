/*
 * Shows a group's fields as a vertical list of rows and lets the user add, rename, edit, delete
 * and drag-reorder them. Each row view carries its GroupField as the tag R.id.field_object. Each
 * field's orderId is kept equal to its row's index, and the drag and remove code rely on that to
 * find rows. onCreate reads the group from the intent, and the subclass's later setContentView
 * call builds the rows from it. Adding a field and editing a checkbox run in other activities
 * started for a result, and onActivityResult then appends or retitles the row.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public abstract class GroupFieldsMakerBaseActivity extends
        GroupSearchableActivityBase {

    /**
     * One instance of each listener is shared by every row; they find their field through the
     * clicked view's tag, not through their own state.
     */
    private DeleteFieldClickedListener deleteFieldListener = new DeleteFieldClickedListener();
    private SimpleFieldEditClickedListener simpleFieldClickedListener = new SimpleFieldEditClickedListener();
    private CheckboxFieldEditClickedListener checkboxFieldClickedListener = new CheckboxFieldEditClickedListener();

    public static final String LOG_TAG = "GroupMakerBaseActivity";

    /**
     * Intent extra keys. The three FIELD_*_KEY values carry field lists both to the editor
     * activities and back in their results. CHECKBOX_FIELD_OBJECT_KEY carries the checkbox field
     * being edited in both directions.
     */
    public static final String GROUP_KEY = "group_key";
    public static final String FIELD_TEXT_KEY = "field_text_key";
    public static final String FIELD_DATE_KEY = "field_date_key";
    public static final String FIELD_CHECKBOX_KEY = "field_checkbox_key";
    public static final String CHECKBOX_FIELD_OBJECT_KEY = "checkbox_field_object_key";

    protected ScrollView mainContentLayout;
    protected LinearLayout fieldsContainer;
    private Button makeFieldTV;
    /**
     * Row whose checkbox edit is pending; set when the editor opens and read when
     * REQUEST_EDIT_FIELD returns.
     */
    private View updatedView;

    /**
     * Clones of the loaded group's fields, split by type and taken before orderIds are renumbered.
     * Later row edits act on the rows' own objects, not on these.
     */
    protected ArrayList<GroupField> initialDateFields = new ArrayList<GroupField>();
    protected ArrayList<GroupField> initialTextFields = new ArrayList<GroupField>();
    protected ArrayList<GroupField> initialCheckboxFields = new ArrayList<GroupField>();
    protected Group mGroup;

    /**
     * Request codes that onActivityResult uses to tell an added field from an edited one.
     */
    public static final int REQUEST_ADD_FIELD = 0;
    public static final int REQUEST_EDIT_FIELD = 1;
    /**
     * Number of rows, and the orderId given to the next added field; set to the loaded field
     * count, raised on add and lowered on remove.
     */
    protected int maxFieldIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView runs, because initGroupFieldsContainers builds rows from
        // mGroup; a missing extra leaves it null and the list starts empty.
        mGroup = (Group) getIntent().getSerializableExtra(GROUP_KEY);
    }

    /**
     * Every layout set here must contain fieldsContainer, main_container and makeFieldTV, since
     * they are looked up and used right after inflation.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initGroupFieldsContainers();
    }

    private void initGroupFieldsContainers() {
        fieldsContainer = (LinearLayout) findViewById(R.id.fieldsContainer);

        mainContentLayout = (ScrollView) findViewById(R.id.main_container);
        // The scroll view's drag listener shows the dragged row again when the drag leaves the
        // list or is dropped outside a row.
        mainContentLayout.setOnDragListener(new DragEventListener());

        makeFieldTV = (Button) findViewById(R.id.makeFieldTV);

        if (mGroup == null) {
            updateMakeFieldBkg();
        } else {

            GroupField[] fields = mGroup.getGroupFields();
            if (fields != null) {
                fieldsContainer.setVisibility(View.VISIBLE);
                // Fields with equal orderId compare as ties and keep their saved order.
                Arrays.sort(fields, new Comparator<GroupField>() {
                    public int compare(GroupField lhs, GroupField rhs) {
                        return lhs.getOrderId() < rhs.getOrderId() ? -1 : (lhs.getOrderId() == rhs.getOrderId() ? 0 : 1);
                    }
                });

                maxFieldIndex = fields.length;
                int i = 0;
                // A field is copied into the initial list whose type matches after lowercasing; a
                // field of any other type is still shown as a row. Its orderId is then replaced by
                // its position after sorting, so saved orderIds 5, 2 and 9 become 0, 1 and 2.
                for (GroupField groupField : fields) {
                    if (groupField
                            .getType()
                            .toLowerCase()
                            .equals(Consts.GROUP_FIELD_TYPE.Text.toString())) {
                        initialTextFields.add(groupField.clone());
                    } else if (groupField
                            .getType()
                            .toLowerCase()
                            .equals(Consts.GROUP_FIELD_TYPE.Date.toString())) {
                        initialDateFields.add(groupField.clone());
                    } else if (groupField
                            .getType()
                            .toLowerCase()
                            .equals(Consts.GROUP_FIELD_TYPE.Checkbox.toString())) {
                        initialCheckboxFields.add(groupField.clone());
                    }

                    // The renumbering must come before addField, because drag and removal treat
                    // orderId as the row's child index.
                    groupField.setOrderId(i);
                    addField(groupField);
                    i++;
                }

                updateMakeFieldBkg();
            } else {
                updateMakeFieldBkg();
            }

        }
    }

    /**
     * Restyles the add-field button below the list: bottom-rounded when rows sit above it, fully
     * rounded when the list is empty. The height is reset to the standard field height each time.
     */
    protected void updateMakeFieldBkg() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) makeFieldTV
                .getLayoutParams();
        params.height = (int) getResources().getDimension(
                R.dimen.standard_group_field_height);

        if (fieldsContainer.getChildCount() > 0) {
            makeFieldTV
                    .setBackgroundResource(R.drawable.rounded_input_field_bkg_bottom);
            params.setMargins(0, 0, 0, 0);
        } else {

            makeFieldTV
                    .setBackgroundResource(R.drawable.rounded_input_field_bkg_single);

            params.setMargins(0, 0, 0, 0);
        }
        makeFieldTV.setLayoutParams(params);
    }

    /**
     * Appends a row at the end of the container and styles it as top when it is the first row,
     * middle otherwise. The caller sets orderId first, to the index the row will take.
     */
    private void addField(GroupField groupField) {
        if (fieldsContainer.getChildCount() == 0) {
            fieldsContainer.setVisibility(View.VISIBLE);
        }

        View v = getLayoutInflater().inflate(
                R.layout.layout_field_to_fill_with_delete, fieldsContainer,
                false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(
                        R.dimen.standard_group_field_height));
        v.setFocusable(false);
        v.setTag(R.id.field_object, groupField);
        ((TextView) v.findViewById(R.id.title)).setText(groupField.getLabel());

        // The type is compared here without lowercasing: an exact checkbox match opens the
        // checkbox editor, and anything else opens the rename dialog.
        v.setOnClickListener(groupField.getType().equals(
                Consts.GROUP_FIELD_TYPE.Checkbox.toString()) ? checkboxFieldClickedListener
                : simpleFieldClickedListener);

        // DeleteFieldClickedListener removes the delete button's parent, so that parent must be
        // the row.
        v.findViewById(R.id.delete).setOnClickListener(deleteFieldListener);

        // Pressing the handle starts a drag of the row; the row's field_layout reacts when another
        // row is dragged over it.
        v.findViewById(R.id.draggable).setOnTouchListener(
                new DragAndDropTouchListener());
        v.findViewById(R.id.field_layout).setOnDragListener(
                new DragEventListener());

        if (fieldsContainer.getChildCount() == 0) {
            v.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
            params.setMargins(0, 0, 0, 0);
        } else {
            v.setBackgroundResource(R.drawable.rounded_input_field_bkg_middle);
            params.setMargins(0, 0, 0, 0);
        }

        fieldsContainer.addView(v, params);
    }

    /**
     * Simple field dialog and update dialog
     */
    private class SimpleFieldEditClickedListener implements
            View.OnClickListener {

        /**
         * Shows a rename dialog for the tapped row. Cancel does nothing. Update passes the text to
         * updateSimpleField, but a blank or whitespace-only name only shows a toast and changes
         * nothing.
         */
        @Override
        public void onClick(final View clickedFieldView) {
            final String oldName = ((TextView) clickedFieldView
                    .findViewById(R.id.title)).getText().toString();

            Log.d("", "fieldupdatesimple: " + oldName + " "
                    + clickedFieldView.getTag(R.id.field_object));
            final View dialogView = getLayoutInflater().inflate(
                    R.layout.dialog_simple_input_layout, null);

            AlertDialog fieldNameDialog = new AlertDialog.Builder(GroupFieldsMakerBaseActivity.this)
                    .setCancelable(true).setMessage(R.string.please_insert_field_name)
                    .setTitle("Update Field " + oldName).setView(dialogView)
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String text = ((EditText) dialogView
                                    .findViewById(R.id.text)).getText()
                                    .toString();
                            if (text == null || text.trim().equals("")) {
                                Toast.makeText(GroupFieldsMakerBaseActivity.this,
                                        R.string.filed_name_cannot_be_emtpy,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                updateSimpleField(clickedFieldView,
                                        text);
                            }
                        }
                    }).create();

            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            fieldNameDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            fieldNameDialog.show();
        }
    }

    protected final ArrayList<GroupField> computeAlreadyAddedFields(
            Consts.GROUP_FIELD_TYPE type) {
        // The one-argument form passes false, so the type is ignored and every row's field is
        // returned.
        return computeAlreadyAddedFields(type, false);
    }

    /**
     * Walks the rows in display order and returns the GroupField object tagged on each, not
     * copies. With considerType set, only fields whose type string equals type.toString() exactly
     * are kept.
     */
    protected final ArrayList<GroupField> computeAlreadyAddedFields(
            Consts.GROUP_FIELD_TYPE type, boolean considerType) {
        ArrayList<GroupField> list = new ArrayList<GroupField>();
        GroupField field;
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            field = (GroupField) fieldsContainer.getChildAt(i).getTag(
                    R.id.field_object);
            if (considerType) {
                if (field.getType().equals(type.toString())) {
                    list.add(field);
                }
            } else {
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Opens MakeCustomFieldActivity for a new field, passing the current fields under the text,
     * date and checkbox keys; the answer arrives under REQUEST_ADD_FIELD.
     */
    public void addAnotherField(View v) {
        Intent intent = new Intent(GroupFieldsMakerBaseActivity.this,
                MakeCustomFieldActivity.class);
        intent.putExtra(FIELD_TEXT_KEY,
                computeAlreadyAddedFields(Consts.GROUP_FIELD_TYPE.Text));
        intent.putExtra(FIELD_DATE_KEY,
                computeAlreadyAddedFields(Consts.GROUP_FIELD_TYPE.Date));
        intent.putExtra(FIELD_CHECKBOX_KEY,
                computeAlreadyAddedFields(Consts.GROUP_FIELD_TYPE.Checkbox));
        startActivityForResult(intent, REQUEST_ADD_FIELD);
    }

    /**
     * Opens the checkbox field editor for the clicked field
     */
    private class CheckboxFieldEditClickedListener implements
            View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The list sent to the checkbox editor holds every row's field except the tapped one.
            // That field is removed by equals and sent separately under CHECKBOX_FIELD_OBJECT_KEY.
            ArrayList<GroupField> alreadyAddedFields = computeAlreadyAddedFields(Consts.GROUP_FIELD_TYPE.Checkbox);
            GroupField field = (GroupField) view.getTag(R.id.field_object);
            alreadyAddedFields.remove(field);
            Intent intent = new Intent(GroupFieldsMakerBaseActivity.this,
                    MakeCheckboxFieldActivity.class);
            intent.putExtra(FIELD_CHECKBOX_KEY, alreadyAddedFields);
            intent.putExtra(CHECKBOX_FIELD_OBJECT_KEY, field);
            Log.d("", "TEST: " + field.getLabel());
            // Kept so the returned field can replace this row's tag and title.
            updatedView = view;
            startActivityForResult(intent, REQUEST_EDIT_FIELD);
        }
    }

    /**
     * Shared by the touch listener that starts a drag and the drag listener that moves the row;
     * the drag listener reads the row from here, not from the drag event.
     */
    protected View draggedView;
    protected int draggedViewIndex;

    /**
     * Defines a custom drag shadow.
     */
    private class CustomDragShadowBuilder extends View.DragShadowBuilder {

        View v;

        public CustomDragShadowBuilder(View v) {
            super(v);

            this.v = v;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);

            // The snapshot is drawn over whatever the default builder has drawn.
            canvas.drawBitmap(getBitmapFromView(v), 0, 0, null);

        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize,
                                           Point outShadowTouchPoint) {
            // For a 400 by 60 row, the touch point is (380, 30): 20 pixels in from the right edge
            // and halfway down.
            outShadowSize.set(v.getWidth(), v.getHeight());
            // Sets the point where drag started
            outShadowTouchPoint.set(v.getWidth() - 20, v.getHeight() / 2);
        }
    }

    /**
     * Starts a drag when the handle is pressed. The handle's direct parent is taken as the row and
     * recorded with its orderId. The row is then hidden so only the shadow shows. Every other
     * touch action returns false.
     */
    protected class DragAndDropTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View view = (ViewGroup) v.getParent();

                draggedView = view;
                draggedViewIndex = ((GroupField) view
                        .getTag(R.id.field_object)).getOrderId();

                CustomDragShadowBuilder shadowBuilder = new CustomDragShadowBuilder(
                        view);

                // The clip data is empty because the drag listeners work from draggedView.
                view.startDrag(data, shadowBuilder, view, 0);
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles drag events on the scroll view and on each row. Returning true for a started drag
     * keeps the view receiving the later events. Entering a row moves the dragged row there.
     * Leaving the scroll view, or dropping on it, shows the row again and restyles every row and
     * the button. A drop on a row returns false.
     */
    protected class DragEventListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean result = false;
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.e("TAG", "Entered : " + draggedViewIndex);
                    // Entering another row moves the dragged row into that row's index, and every
                    // row takes its new index as orderId, so indexes and orderIds stay equal. For
                    // example, dragging index 3 onto index 1 gives the dragged row orderId 1 and
                    // the rows that were at 1 and 2 orderIds 2 and 3.
                    if (v.getId() != mainContentLayout.getId()) {
                        int targetIndex = (((GroupField) v
                                .getTag(R.id.field_object)).getOrderId());

                        // The row is removed before being re-added, because a view can have only
                        // one parent. Removal shifts later rows up, so moving index 1 onto index 3
                        // puts the rows from 2 and 3 at 1 and 2 and the dragged row at 3.
                        fieldsContainer.removeView(draggedView);
                        fieldsContainer.addView(draggedView, targetIndex);
                        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
                            ((GroupField) fieldsContainer.getChildAt(i).getTag(R.id.field_object))
                                    .setOrderId(i);
                        }
                        draggedViewIndex = targetIndex;
                    } else {
                        // Entering the scroll view itself only keeps the dragged row hidden.
                        draggedView.setVisibility(View.INVISIBLE);
                    }
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // Leaving the list area shows the row again and resets every background, since
                    // moved rows still have the top or middle style they had before the move.
                    if (v.getId() == mainContentLayout.getId()) {
                        draggedView.setVisibility(View.VISIBLE);
                        // Child 0 exists here because the dragged row is still in the container.
                        fieldsContainer.getChildAt(0).setBackgroundResource(
                                R.drawable.rounded_input_field_bkg_top);
                        for (int i = 1; i < fieldsContainer.getChildCount(); i++) {
                            fieldsContainer
                                    .getChildAt(i)
                                    .setBackgroundResource(
                                            R.drawable.rounded_input_field_bkg_middle);
                        }
                        updateMakeFieldBkg();
                    }
                    result = true;
                    break;

                case DragEvent.ACTION_DROP:
                    Log.e("TAG", "Drop : " + draggedViewIndex
                            + getResources().getResourceName(v.getId()));
                    // Only a drop on the scroll view is accepted; it runs the same restore as
                    // leaving the list.
                    if (v.getId() == mainContentLayout.getId()) {
                        draggedView.setVisibility(View.VISIBLE);
                        fieldsContainer.getChildAt(0).setBackgroundResource(
                                R.drawable.rounded_input_field_bkg_top);
                        for (int i = 1; i < fieldsContainer.getChildCount(); i++) {
                            fieldsContainer
                                    .getChildAt(i)
                                    .setBackgroundResource(
                                            R.drawable.rounded_input_field_bkg_middle);
                        }
                        updateMakeFieldBkg();
                        result = true;
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    result = true;
                    break;

                default:
                    Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                    break;
            }
            return result;
        }
    }

    /**
     * Results are handled only for RESULT_OK, and data is expected to be non-null then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_FIELD) {
                // The added field comes from the first non-empty list among the text, date and
                // checkbox keys, in that order, and only its first element is used.
                ArrayList<GroupField> fields = (ArrayList<GroupField>) data
                        .getSerializableExtra(FIELD_TEXT_KEY);
                if (fields == null || fields.isEmpty()) {
                    fields = (ArrayList<GroupField>) data
                            .getSerializableExtra(FIELD_DATE_KEY);
                }
                if (fields == null || fields.isEmpty()) {
                    fields = (ArrayList<GroupField>) data
                            .getSerializableExtra(FIELD_CHECKBOX_KEY);
                }
                if (fields != null && !fields.isEmpty()) {
                    // With three rows, the new field gets orderId 3 and maxFieldIndex becomes 4,
                    // so orderId matches the index addField appends at.
                    fields.get(0).setOrderId(maxFieldIndex++);
                    addField(fields.get(0));
                }
                updateMakeFieldBkg();
            } else if (requestCode == REQUEST_EDIT_FIELD) {
                // The returned checkbox field replaces the row's tag, so later reads of that row
                // see the edited object.
                GroupField updatedField = (GroupField) data.getExtras()
                        .getSerializable(CHECKBOX_FIELD_OBJECT_KEY);
                if (updatedView != null) {
                    updatedView.setTag(R.id.field_object, updatedField);

                    ((TextView) updatedView.findViewById(R.id.title))
                            .setText(updatedField.getLabel());
                }
            }
        }
    }

    private class DeleteFieldClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears its own listener first so a second tap on the same button cannot remove the
            // row again.
            v.setOnClickListener(null);

            View fieldView = (View) v.getParent();
            removeField(fieldView);
        }

    }

    /**
     * Removes a row and closes the gap in orderIds. The loop runs before removeView, so child
     * indexes are still the old ones. Removing orderId 1 out of four rows gives the rows at 2 and
     * 3 orderIds 1 and 2, and maxFieldIndex drops from 4 to 3.
     */
    private void removeField(View view) {
        int currentRemovedViewIndex = ((GroupField) view
                .getTag(R.id.field_object)).getOrderId();

        for (int i = currentRemovedViewIndex + 1; i < maxFieldIndex; i++) {
            ((GroupField) fieldsContainer.getChildAt(i)
                    .getTag(R.id.field_object)).setOrderId(i - 1);
        }
        maxFieldIndex--;
        fieldsContainer.removeView(view);

        // The new first row gets the top style; when no rows remain, the button becomes fully
        // rounded.
        if (fieldsContainer.getChildCount() > 0) {
            View firstChild = fieldsContainer.getChildAt(0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) firstChild
                    .getLayoutParams();
            firstChild.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
            params.setMargins(0, 0, 0, 0);

        } else {
            updateMakeFieldBkg();
        }

    }

    /**
     * Renames a simple field unless the trimmed name already matches a trimmed label in any row,
     * the renamed row included, so re-entering the current name changes nothing.
     */
    private void updateSimpleField(View fieldView, String newTitle) {
        ViewGroup container = (ViewGroup) fieldView.getParent();
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (((GroupField) container.getChildAt(i).getTag(R.id.field_object))
                    .getLabel().trim().equals(newTitle.trim())) {
                // TODO The label already exists so give the user a warning
                return;
            }
        }

        ((GroupField) fieldView.getTag(R.id.field_object)).setLabel(newTitle);
        ((TextView) fieldView.findViewById(R.id.title)).setText(newTitle);

    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its size. The view must be laid out, since
     * Bitmap.createBitmap throws for zero width or height.
     */
    private Bitmap getBitmapFromView(View view) {
        // Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            // has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            // does not have background drawable, then draw white background on
            // the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        // return the bitmap
        return returnedBitmap;
    }
}
