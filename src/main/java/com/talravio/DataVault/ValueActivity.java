/*
 * Edits one label/value entry with a mask flag, filled from the "label", "value" and "mask"
 * extras. A button opens PwdGenActivity for a result, and a "gen" extra in the reply replaces the
 * value text. Done returns "LabelResult", "ValueResult" and "MaskResult" with RESULT_OK, while the
 * Up button returns RESULT_CANCELED. The keyboard is shown on resume and hidden on pause and
 * before leaving.
 */
package com.talravio.DataVault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ValueActivity extends MyActivity {

	/**
	 * Same value as in TypeActivity; it only has to match the check in onOptionsItemSelected.
	 */
	public static final int DONE_ID = Menu.FIRST + 110;
	
	private EditText _labelField;
	private EditText _valueField;
	private CheckBox _maskField;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The request code is not checked; any successful result carrying "gen" overwrites the
		// value field, and the generator launched with code 100 is the only activity started here.
		if (resultCode == RESULT_OK) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				String generated = extra.getString("gen");
				if (generated != null)
					_valueField.setText(generated);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Closes straight away when no DataController instance exists, before any view is set up.
		if (DataController.getInstance() == null) {
			finish();
			return;
		}		
		setContentView(R.layout.edit_value);
		
		this.setTitle("                 ");
		
		Bundle bundle = getIntent().getExtras();
		
		_labelField = (EditText)findViewById(R.id.label);
		_labelField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		_labelField.setText(bundle.getString("label"));
		
		_valueField = (EditText)findViewById(R.id.value);
		_valueField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		_valueField.setText(bundle.getString("value"));
		_valueField.requestFocus();
		
		_maskField = (CheckBox)findViewById(R.id.checkbox);
		String mask = bundle.getString("mask");
		// The "mask" extra must be present; only "yes" ticks the box, and any other value leaves
		// it unchecked.
		if(mask.equals("yes")) {
			_maskField.setChecked(true); 
		} else {
			_maskField.setChecked(false);
		}
			
		Button genButton = (Button) findViewById(R.id.gen_button);
		genButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Hides the keyboard before the generator screen opens.
				ValueActivity.this.hideKeyboard(_labelField);

				// Show passwords generator
				Intent myIntent = new Intent(ValueActivity.this, PwdGenActivity.class);
				ValueActivity.this.startActivityForResult(myIntent, 100);
			}
		});
		
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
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
				hideKeyboard(_labelField);
				hideKeyboard(_valueField);
				setResult(RESULT_CANCELED, new Intent());
				finish();
				break;

			case DONE_ID:{
				// Hide keyboard
				hideKeyboard(_labelField);

				Intent intent = new Intent();
				intent.putExtra("LabelResult", _labelField.getText().toString());
				intent.putExtra("ValueResult", _valueField.getText().toString());
				// The mask flag travels as the string "yes" or "no", the same form read from the
				// "mask" extra in onCreate.
				intent.putExtra("MaskResult", _maskField.isChecked() ? "yes" : "no");
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		return true;

	}
	
	@Override
	public void onPause() {
		//Hide Keyboard when paused.
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Uses the value field's window token to hide the keyboard before the activity pauses.
		inputManager.hideSoftInputFromWindow(_valueField.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		showKeyboard(_valueField);	

		// A second showSoftInput after 300 ms, posted on the field, gives another attempt in case
		// the first request in onResume comes too early.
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
