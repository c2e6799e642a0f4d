/*
 * Builds one checkbox field from a label and a list of option names, either fresh or by editing a
 * field passed in the launching intent. Option rows are inflated into optionsContainer, each
 * tagged with its order index, restyled by position after every change, removable through
 * DeleteListener and reorderable by dragging their handle. The order tags, maxFieldIndex and the
 * drag fields are shared state that the add, delete and drag code must keep in step with the
 * children's positions. done() checks the label against the names in the intent's list and
 * requires at least two options before returning the field with RESULT_OK.
 */
package com.sylazo.mobile.android.qgroups;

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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.util.ArrayList;

public class MakeCheckboxFieldActivity extends CustomActionBarActivityBase {

	private DeleteListener deleteListener;
	private Intent resultIntent = new Intent();

	/**
	 * Order tag of the row being dragged; it is updated each time the row is moved into another
	 * slot during the drag.
	 */
	protected int draggedViewIndex;
	protected View draggedView;
	/**
	 * Count of option rows added so far; it is also the order tag and insertion index that the
	 * next new row receives.
	 */
	protected int maxFieldIndex = 0;
	/**
	 * Field being edited, or null when the intent carries none; done() updates it in place or
	 * creates a new one.
	 */
	GroupField receivedCheckboxField;

	/**
	 * Fields whose labels the new checkbox field's name must not match.
	 */
	private ArrayList<GroupField> invalidFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deleteListener = new DeleteListener();
		setTitle(R.string.make_checkbox_field_title);
		setContentView(R.layout.activity_make_checkbox_field);
		optionsContainer = (LinearLayout) findViewById(R.id.optionsContainer);
		mainContentLayout = (ScrollView) findViewById(R.id.main_container);
		mainContentLayout.setOnDragListener(new DragEventListener());
		// This list must be present before done() runs, because fieldAlreadyExists iterates it.
		invalidFields = (ArrayList<GroupField>) getIntent().getExtras()
				.getSerializable(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY);
		initViews();
	}

	private class DeleteListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The delete button sits directly inside the option row, so its parent is the row to
			// remove.
			View optionView = (View) v.getParent();
			int currentRemovedViewIndex = (Integer) optionView
					.getTag(R.id.checkbox_options_order);
			// Each later row's tag is shifted down by one before the removal, while getChildAt(i)
			// still gives the old positions; with four rows, deleting tag 1 turns tags 2 and 3
			// into 1 and 2.
			for (int i = currentRemovedViewIndex + 1; i < maxFieldIndex; i++) {
				optionsContainer.getChildAt(i).setTag(
						R.id.checkbox_options_order, i - 1);
			}
			optionsContainer.removeView(optionView);
			maxFieldIndex--;
			updateViewsBackground();
		}
	}

	/**
	 * Restyles every row by its position: a lone row gets the single rounded background, otherwise
	 * the first gets the top, the last the bottom and the rest the middle background.
	 */
	private void updateViewsBackground() {
		int childCount = optionsContainer.getChildCount();
		if (childCount == 0)
			return;
		else if (childCount == 1) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionsContainer.getChildAt(0)
					.getLayoutParams();
			params.height = (int) getResources().getDimension(
					R.dimen.standard_group_field_height);
			params.setMargins(0, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			optionsContainer.getChildAt(0).setBackgroundResource(
					R.drawable.rounded_input_field_bkg_single);
			optionsContainer.getChildAt(0).setLayoutParams(params);
		} else {
			for (int i = 0; i < childCount; i++) {

				View child = optionsContainer.getChildAt(i);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.height = (int) getResources().getDimension(
						R.dimen.standard_group_field_height);
				params.gravity = Gravity.CENTER_VERTICAL;
				if (i == 0) {
					params.setMargins(0, 0, 0, 0);
					child.setBackgroundResource(R.drawable.rounded_input_field_bkg_top);
				} else if (i == childCount - 1) {
					// The -2 top margin pulls each row after the first up two pixels so its
					// background overlaps the row above.
					params.setMargins(0, -2, 0, 0);
					child.setBackgroundResource(R.drawable.rounded_input_field_bkg_bottom);
				} else {
					params.setMargins(0, -2, 0, 0);
					optionsContainer
							.getChildAt(i)
							.setBackgroundResource(
									R.drawable.rounded_input_field_bkg_middle);
				}
				child.setLayoutParams(params);
			}
		}
	}

	private LinearLayout optionsContainer;

	protected ScrollView mainContentLayout;

	private void initViews() {
		receivedCheckboxField = (GroupField) getIntent().getExtras()
				.getSerializable(GroupFieldsMakerBaseActivity.CHECKBOX_FIELD_OBJECT_KEY);

		if (receivedCheckboxField != null) {
			EditText fieldNameET = (EditText) findViewById(R.id.fieldName);
			fieldNameET.setText(receivedCheckboxField.getLabel());
			// Puts the cursor after the prefilled label.
			fieldNameET.setSelection(receivedCheckboxField.getLabel().length());
			String[] options = receivedCheckboxField.getOptions();
			// Reset so the rebuilt rows get tags 0 to n-1, matching the indexes they are inserted
			// at.
			maxFieldIndex = 0;
			if (options != null && options.length > 0) {
				for (String option : options) {
					View optionView = getLayoutInflater()
							.inflate(
									R.layout.layout_field_to_fill_with_delete,
									null, false);
					((TextView) optionView.findViewById(R.id.title))
							.setText(option);
					optionView.findViewById(R.id.delete).setOnClickListener(
							deleteListener);
					optionView.setTag(R.id.checkbox_options_order,
							maxFieldIndex++);
					optionView.findViewById(R.id.draggable).setOnTouchListener(
							new DragAndDropTouchListener());
					optionView.findViewById(R.id.field_layout)
							.setOnDragListener(new DragEventListener());
					// Inserting at the row's own tag keeps the rows in the order of the stored
					// options.
					optionsContainer.addView(optionView, (Integer) optionView
							.getTag(R.id.checkbox_options_order));
				}
			}
			updateViewsBackground();

		}
	}

	/**
	 * Asks for an option name in a dialog; whitespace-only input only shows a toast, any other
	 * text goes to addOptionToFields, which rejects duplicates.
	 */
	public void addOption(View v) {
		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_simple_input_layout, null);
		AlertDialog fieldNameDialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setMessage(R.string.please_insert_field_name)
				.setTitle("Option Field").setView(dialogView)
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = ((EditText) dialogView
								.findViewById(R.id.text)).getText().toString();
						if(text!=null&& !text.trim().equals("")){
							addOptionToFields(text);
						}else
							Toast.makeText(MakeCheckboxFieldActivity.this, R.string.option_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();
					}

				}).create();

		fieldNameDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		fieldNameDialog.show();

	}

	/**
	 * Compares the trimmed title with each label exactly, so a label that differs only in case
	 * still counts as new.
	 */
	private boolean fieldAlreadyExists(String title) {
		Log.d("",(invalidFields==null)+" null fields");
		for (GroupField field : invalidFields)
			if (field.getLabel().equals(title.trim()))
				return true;
		return false;
	}

	public void done(View v) {
		String title = ((TextView) findViewById(R.id.fieldName)).getText()
				.toString();
		// The duplicate check runs before the empty check.
		if (fieldAlreadyExists(title)) {
			Toast.makeText(this,
					getString(R.string.field_name_already_added, title),
					Toast.LENGTH_SHORT).show();
		} else if (title == null || title.trim().equals("")) {
			Toast.makeText(this, getString(R.string.filed_name_cannot_be_emtpy),
					Toast.LENGTH_SHORT).show();
		} else {
			// The last child of the container is left out of the count, and options are read from
			// the children before it in their current order.
			final int optionsCount =optionsContainer.getChildCount()-1;
			if (optionsCount >= 2) {
				final String[] options=new String[optionsCount];
				for(int i=0;i<optionsCount;i++){
					options[i]=((TextView) optionsContainer.getChildAt(i).findViewById(R.id.title)).getText().toString();
				}
				// When editing, the same object is updated so the caller gets back the field it
				// passed in.
				if(receivedCheckboxField==null){
				receivedCheckboxField = new GroupField(
						Consts.GROUP_FIELD_TYPE.Checkbox.toString(), title, options
						);}else{
							receivedCheckboxField.setLabel(title);
							receivedCheckboxField.setOptions(options);
						}
				resultIntent.putExtra(GroupFieldsMakerBaseActivity.CHECKBOX_FIELD_OBJECT_KEY,
						receivedCheckboxField);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else
				Toast.makeText(this, getString(R.string.you_must_have_at_least_2_option_fields),
						Toast.LENGTH_LONG).show();
		}
	}

	private void addOptionToFields(String title) {
		Log.d("","add chechbox Field title:"+title);
		// Scans the same range of children as done().
		final int optionsCount =optionsContainer.getChildCount()-1;
		for(int i=0;i<optionsCount;i++){
			// Both sides are trimmed for the comparison, but the row keeps the title exactly as
			// typed.
			if(((TextView) optionsContainer.getChildAt(i).findViewById(R.id.title)).getText().toString().trim().equals(title.trim())){
				Toast.makeText(this, getString(R.string.duplicate_option_field), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		View optionView = getLayoutInflater().inflate(
				R.layout.layout_field_to_fill_with_delete, null, false);
		((TextView) optionView.findViewById(R.id.title)).setText(title);
		optionView.findViewById(R.id.delete)
				.setOnClickListener(deleteListener);
		// The row is tagged with the current count before it is incremented; with three rows, the
		// new row gets tag 3, is inserted at index 3, and maxFieldIndex becomes 4.
		optionView.setTag(R.id.checkbox_options_order,
				maxFieldIndex++);
		optionView.findViewById(R.id.draggable).setOnTouchListener(
				new DragAndDropTouchListener());
		optionView.findViewById(R.id.field_layout).setOnDragListener(
				new DragEventListener());
		optionsContainer.addView(optionView,
				(Integer) optionView.getTag(R.id.checkbox_options_order));
		updateViewsBackground();
	}

	/**
	 * On ACTION_DOWN on a row's handle, starts dragging the whole row with the row as local state
	 * and hides the original; it returns false for other actions, so they are not consumed.
	 */
	protected class DragAndDropTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ClipData data = ClipData.newPlainText("", "");
				View view = (ViewGroup) v.getParent();
				draggedView = view;
				draggedViewIndex = (Integer) view
						.getTag(R.id.checkbox_options_order);
				CustomDragShadowBuilder shadowBuilder = new CustomDragShadowBuilder(
						view);
				view.startDrag(data, shadowBuilder, view, 0);
				view.setVisibility(View.INVISIBLE);
				return true;
			} else
				return false;
		}
	}

	/**
	 * Attached to the scroll view and to each row's field_layout; entering a row moves the hidden
	 * dragged row into that row's slot, while entering or leaving the scroll view hides or shows
	 * the dragged row.
	 */
	protected class DragEventListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			final int action = event.getAction();
			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				return true;
			case DragEvent.ACTION_DRAG_LOCATION:
				return true;
			case DragEvent.ACTION_DROP:
				// Only a drop on the scroll view shows the row and restyles the list; a drop
				// elsewhere breaks out and returns false.
				if (v.getId() == mainContentLayout.getId()) {
					draggedView.setVisibility(View.VISIBLE);
					updateViewsBackground();
					return true;
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				return true;
			case DragEvent.ACTION_DRAG_ENTERED:
				// move the dragged view into the slot of the entered option
				if (v.getId() != mainContentLayout.getId()) {
					// Moving one slot up works as a swap of tags: dragging tag 2 onto tag 1
					// reinserts the dragged row at index 1, the entered view gets tag 2, and
					// draggedViewIndex becomes 1.
					int targetIndex = (Integer) v
							.getTag(R.id.checkbox_options_order);
					optionsContainer.removeView(draggedView);
					optionsContainer.addView(draggedView, targetIndex);
					v.setTag(R.id.checkbox_options_order,
							draggedViewIndex);
					draggedViewIndex = targetIndex;
					draggedView.setTag(R.id.checkbox_options_order,
							draggedViewIndex);
				} else {
					// Over the scroll view itself the row stays hidden until a drop or exit.
					draggedView.setVisibility(View.INVISIBLE);
				}
				return true;
			case DragEvent.ACTION_DRAG_EXITED:
				// Leaving the scroll view shows the row again so it is not lost when the drag ends
				// outside.
				if (v.getId() == mainContentLayout.getId()) {
					draggedView.setVisibility(View.VISIBLE);
					updateViewsBackground();
				}
				return true;
			default:
				Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
				break;
			}
			return false;
		}
	}

	/**
	 * Drag shadow drawn from a bitmap of the dragged row.
	 */
	private class CustomDragShadowBuilder extends
			View.DragShadowBuilder {

		View v;

		// Defines the constructor
		public CustomDragShadowBuilder(View v) {

			super(v);
			this.v = v;

		}

		// Defines a callback that sends the drag shadow dimensions and touch
		// point back to the system.
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			size.set(v.getWidth(), v.getHeight());
			// For a 400 by 100 row, the shadow is 400 by 100 and the finger sits at (380, 50), 20
			// pixels from the right edge at half height.
			touch.set(v.getWidth() - 20, v.getHeight() / 2);

		}

		// Defines a callback that draws the drag shadow in a Canvas that the
		// system
		// constructs from the dimensions passed in onProvideShadowMetrics().
		@Override
		public void onDrawShadow(Canvas canvas) {
			super.onDrawShadow(canvas);
			canvas.drawBitmap(getBitmapFromView(v), 0, 0, null);
		}

	}

	/**
	 * Renders the view into an ARGB_8888 bitmap of its current size; createBitmap throws if the
	 * width or height is zero.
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
