/*
 * Edits one category: a name field plus a spinner for choosing its parent among top-level, not
 * deleted categories, with the choice returned to the caller through result extras. onCreate reads
 * the "value", "parent" and optional "id" extras and builds _categories and the spinner entries in
 * the same order, so a spinner position indexes _categories directly. Done sends back "value", the
 * selected parent's hex id and a "refresh" flag, while the Up button cancels. delete() confirms
 * with a dialog and, on Yes, deletes through DataController and finishes with "refresh" set to
 * "yes".
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class TypeActivity extends MyActivity implements AdapterView.OnItemSelectedListener {
	
	public static final int DONE_ID = Menu.FIRST + 110;
	
	/**
	 * Holds the categories in spinner order; spinner position i is _categories.get(i), which Done
	 * uses to look up the parent id.
	 */
	private ArrayList<Category> _categories = new ArrayList<Category>();
	private Spinner _spinner;
	private EditText _valueField;
	/**
	 * Stays null when no "id" extra was passed, that is for a type not yet saved, and delete()
	 * refuses to run in that case.
	 */
	private ID _id;
	/**
	 * Set by onItemSelected and returned as the "refresh" extra on Done.
	 */
	private boolean _needRefresh = false;
	
	void delete() {
		if (_id == null) {
			this.showMessage("You cannot delete not saved type. Please click 'Discard' button.");
			return;
		}

		final Category type = DataController.getInstance().getType(_id);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		final CheckBox checkBox = new CheckBox(this);
		// When the type has nested items the dialog shows a warning plus a checkbox; otherwise a
		// plain message is used and the checkbox is never displayed, so isChecked() stays false.
		boolean disableDelete = DataController.getInstance().hasNestedItems(type);

		if (disableDelete) {
			checkBox.setText("Are you sure you want to delete?");

			TextView label = new TextView(this);
			label.setText("The folder you are about to delete contains items.");

			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(label);
			ll.addView(checkBox);

			alertDialog.setView(ll);
		} 
		else
			alertDialog.setMessage("Are you sure you want to delete?");

		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					// The checkbox state goes in as the second argument, so it is true only if the
					// user ticked it in the nested-items dialog.
					DataController.getInstance().deleteCategory(_id, checkBox.isChecked());

					Intent intent = new Intent();
					intent.putExtra("refresh", "yes");
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					// On failure the activity stays open and only the error text is shown.
					showMessage("TypeActivity: Error:" + e.getMessage());
				}
			}
		});

		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});

		alertDialog.show();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Without a DataController instance the screen closes at once; returning here keeps the
		// rest of onCreate from using it.
		if (DataController.getInstance() == null) {
			finish();
			return;
		}		
		setContentView(R.layout.edit_type);
		
		this.setTitle("                ");
	
		Bundle bundle = getIntent().getExtras();
		
		_valueField = (EditText)findViewById(R.id.value);
		_valueField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		_valueField.setText(bundle.getString("value"));
		_valueField.setHint(getResources().getString(R.string.enter_type_name));
		
		ID parentId = new ID(bundle.getString("parent"));
		String idString = bundle.getString("id");
		if (idString != null)
			_id = new ID(idString);
		
		// Only top-level, not deleted categories can be chosen as parent
		ArrayList<Category> list = DataController.getInstance().getCategoryList();
		// index counts only accepted categories so it matches spinner positions; selection stays 0
		// when the parent is not among them. Example: list [A top, B child of A, C top] with
		// parent C gives _categories [A, C] and selection 1.
		int index = 0;
		int selection = 0;
		for (int j = 0; j < list.size(); j++) {
			Category c = list.get(j);
			if (c.parentId != null || c.deleteTime != 0)
				continue;
			_categories.add(c);
			if (c.id.equals(parentId))
				selection = index;
			index ++;
		}
		
		String[] values = new String[_categories.size()]; 
		for (int i = 0; i < _categories.size(); i++) 
			values[i] = _categories.get(i).name;
				
		_spinner = (Spinner)findViewById(R.id.spinner);
        _spinner.setOnItemSelectedListener(this);
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner.setAdapter(dataAdapter);
        _spinner.setSelection(selection);
		
		// The action bar can be absent; when present, the Up arrow arrives in
		// onOptionsItemSelected as android.R.id.home.
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
			
		 Button delButton = (Button) findViewById(R.id.del_button);
		 delButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					delete();
			  }
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, DONE_ID, 0, "Done")
			.setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			case android.R.id.home:
				// This is received when user presses Back button on top left corner 
				// (on Actionbar). It has id 'android.R.id.home'.
				
				// Hide keyboard
				hideKeyboard(_valueField);

				setResult(RESULT_CANCELED, new Intent());
				finish();
				break;

			case DONE_ID:{
				// Hide keyboard
				hideKeyboard(_valueField);

				Intent intent = new Intent();
				intent.putExtra("value", _valueField.getText().toString());
				// The spinner position is used directly as an index into _categories, relying on
				// both having been built in the same order in onCreate.
				intent.putExtra("parent", _categories.get(_spinner.getSelectedItemPosition()).id.toHexString());
				intent.putExtra("refresh", _needRefresh ? "yes" : "no");
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		_needRefresh = true;
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onPause(){
		//Hide Keyboard when paused.
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(_valueField.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The keyboard is requested before and after focusing the field, then once more after 300
		// ms from the field's queue, giving a later attempt if the earlier ones come before the
		// window is ready.
		showKeyboard(_valueField);	

		_valueField.requestFocus();
		showKeyboard(_valueField);	

		_valueField.postDelayed(new Runnable() {
			@Override
			public void run() {

				InputMethodManager inputManager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(_valueField, 0);
			}
		},300L);
	}

}
