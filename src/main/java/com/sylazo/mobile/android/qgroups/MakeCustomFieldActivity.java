/*
 * Lets the user add one Date, Text or Checkbox field to the lists it returns to its caller.
 * resultIntent starts with an empty list under each type key; a Date or Text choice asks for a
 * name in a dialog and adds the field only if that name is in neither the list from the launching
 * intent nor the result list for that type. A Checkbox choice hands off to
 * MakeCheckboxFieldActivity with both lists as names to avoid and appends the field it returns.
 * Each successful add calls onBackPressed, which always sets RESULT_OK with resultIntent.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.util.ArrayList;

public class MakeCustomFieldActivity extends CustomActionBarActivityBase{

	private Intent resultIntent=new Intent();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.make_custom_field_title);
		setContentView(R.layout.activity_make_custom_field);
		
		// Seeds one empty list per field type, so addField and onActivityResult can read each key
		// without a null check.
		resultIntent.putExtra(GroupFieldsMakerBaseActivity.FIELD_DATE_KEY, new ArrayList<GroupField>());
		resultIntent.putExtra(GroupFieldsMakerBaseActivity.FIELD_TEXT_KEY, new ArrayList<GroupField>());
		resultIntent.putExtra(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY,new ArrayList<GroupField>());
	}

	
	public void fieldClicked(View v){
		final String fieldKey;
		final Consts.GROUP_FIELD_TYPE type;
		// Any view id other than the date and checkbox buttons is treated as a Text field.
		switch(v.getId()){
		case R.id.dateFieldBtn:
			type=Consts.GROUP_FIELD_TYPE.Date;
			fieldKey=GroupFieldsMakerBaseActivity.FIELD_DATE_KEY;
			break;
		case R.id.checkboxBtn:
			////HANDLE CHECKBOX FIELD SPECIAL SITUATION
			ArrayList<GroupField> alreadyAddedFields= (ArrayList<GroupField>) getIntent().getExtras().getSerializable(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY);
			ArrayList<GroupField> aboutToBeAddedFields= (ArrayList<GroupField>) resultIntent.getExtras().getSerializable(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY);
			// Names to avoid are the checkbox fields from the launching intent plus those already
			// added to the result.
			ArrayList<GroupField> invalidFields=new ArrayList<GroupField>(alreadyAddedFields);
			invalidFields.addAll(aboutToBeAddedFields);
			Intent intent=new Intent(this,MakeCheckboxFieldActivity.class);
			intent.putExtra(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY, invalidFields);
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(intent, 0);
			return;
		default:
			type=Consts.GROUP_FIELD_TYPE.Text;
			fieldKey=GroupFieldsMakerBaseActivity.FIELD_TEXT_KEY;
			break;
		}
		////END SPECIAL HANDLING FOR CHECKBOX FIELD
		final String title = (String) ((Button) v).getText();
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_simple_input_layout, null);
			AlertDialog fieldNameDialog=new AlertDialog.Builder(this).setCancelable(true).
					setMessage(R.string.please_insert_field_name).setTitle(title).setView(dialogView).
					setNegativeButton(R.string.cancel_button, null).
					setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						String  text=((EditText) dialogView.findViewById(R.id.text)).getText().toString();
						if(text!=null&& !text.trim().equals("")){
						addField(text,fieldKey,type);}
						else
							Toast.makeText(MakeCustomFieldActivity.this, R.string.filed_name_cannot_be_emtpy, Toast.LENGTH_SHORT).show();}}
						).create();
			
			fieldNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			fieldNameDialog.show();
		
	}

	private void addField(String title,String key,Consts.GROUP_FIELD_TYPE type) {
		Log.d("","addField title:"+title+" type: "+key);
		// The name is checked first against the caller's fields of this type, then against the
		// ones already in the result.
		ArrayList<GroupField> currentFields = (ArrayList<GroupField>) getIntent().getSerializableExtra(key);
		boolean found=false;
		for(GroupField groupField:currentFields){
			if(groupField.getLabel().equals(title)){
				//NAME ALREADY USED
				found=true;
				break;
			}
		}
		if(!found){
			for(GroupField groupField:(ArrayList<GroupField>) resultIntent.getSerializableExtra(key)){
				if(groupField.getLabel().equals(title)){
					//NAME ALREADY USED
					found=true;
					break;
				}
			}
		}
		if(found){
			Toast.makeText(this, getString(R.string.field_name_already_added, title), Toast.LENGTH_SHORT).show();
		}else{
			((ArrayList<GroupField>) resultIntent.getSerializableExtra(key)).add(0,new GroupField(type.toString(), title));
			onBackPressed();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK && data != null) {
				GroupField field = (GroupField) data.getSerializableExtra(GroupFieldsMakerBaseActivity.CHECKBOX_FIELD_OBJECT_KEY);
				((ArrayList<GroupField>) resultIntent.getSerializableExtra(GroupFieldsMakerBaseActivity.FIELD_CHECKBOX_KEY)).add(field);
				onBackPressed();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Sets RESULT_OK even when nothing was added, in which case the caller receives the three
		// empty lists.
		setResult(RESULT_OK,resultIntent);
		super.onBackPressed();
	}
	
	
}
