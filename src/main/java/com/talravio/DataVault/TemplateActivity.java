/*
 * Edits one template: its name, its icon and up to ten labelled values, each changed in a child
 * activity started for a result. Request codes 0 to 9 stand for value rows, 100 for the name and
 * 300 for the icon. Every accepted edit calls save, which adds the template to DataController on
 * the first save and updates it afterwards, then sends a local broadcast. _needRefresh records
 * whether anything was saved and is returned as the "refresh" extra on Back or Up; a confirmed
 * delete always returns "yes".
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TemplateActivity extends MyActivity {
	/**
	 * Extra key under which both the name and value editor and the icon picker result are read in
	 * onActivityResult.
	 */
	public static final String LABEL = "LabelResult";
	public static final String VALUE = "ValueResult";

	/**
	 * Null for a new template until its first save; save, delete and the default switch all branch
	 * on it.
	 */
	private ID _templateID;
	private boolean _needRefresh = false;
	private TextView _templateNameField;
	private ImageView _iconField;
	private int _iconID;

	/**
	 * One slot per possible row, indexed by row number; slots past the last added row stay null.
	 */
	private TextView _valueArray[] = new TextView[10];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DataController.getInstance() == null) {
			finish();
			return;
		}
		setContentView(R.layout.temp);

		try {
			// With no "Template" extra the screen edits a new template with a blank name, icon 0
			// and one empty row.
			Template t = getIntent().getParcelableExtra("Template");
			if(t != null) {
				_templateID = t.id;
			}
			_iconID = (t != null ? t.iconId: 0);

			_iconField = (ImageView) findViewById(R.id.icon);
			// The icon number picks a resource by name, for example icon 3 looks up "icon3".
			_iconField.setImageResource(getResId("icon"+ _iconID));
			_iconField.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("value", ""+_iconID);
					i.setClass(TemplateActivity.this, IconMatrixActivity.class);
					TemplateActivity.this.startActivityForResult(i,300);
				}
			});

			_templateNameField = (TextView) findViewById(R.id.label);
			_templateNameField.setText((t != null ? t.name : ""));
			_templateNameField.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("caption", getResources().getString(R.string.template_name_hint));
					i.putExtra("value", _templateNameField.getText().toString());
					i.setClass(TemplateActivity.this, TextActivity.class);
					TemplateActivity.this.startActivityForResult(i,100);
				}
			});

			TableLayout table = (TableLayout)findViewById(R.id.table2);
			table.removeAllViewsInLayout();
			// Scans down from index 9 to the last non-empty value. For example, values filled at
			// indexes 0 and 2 show rows 0 to 2 plus a blank row 3. A new template ends the scan at
			// -1 and gets only row 0. t.values needs at least ten entries.
			int lastVisibleValue = 9;
			for(; lastVisibleValue >= 0; lastVisibleValue--) {
				String text = (t != null ? t.values[lastVisibleValue] : "");
				if(!text.equals("")) {
					break;
				}
			}
			for(int i = 0; i <= lastVisibleValue; i++) {
				addRow(i, (t != null ? t.values[i] : ""));
			}
			if(lastVisibleValue < 9) {
				addRow(lastVisibleValue+1, "");
			}

			final Switch defaultTemp = (Switch) findViewById(R.id.defaultTemp);
			defaultTemp.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						// A template not yet saved has no ID to store, so the switch is forced
						// back off.
						if(_templateID == null) {
							defaultTemp.setChecked(false);
						} else if(defaultTemp.isChecked()) {
							// The default is kept as the ID's hex string in the "DefaultTemplate"
							// option; unchecking stores an empty string.
							DataController.getInstance().updateOption("DefaultTemplate", _templateID.toHexString());
						} else {
							DataController.getInstance().updateOption("DefaultTemplate", "");
						}
					} catch (Exception ec) {
						showMessage(ec.getMessage());
					}
				}
			});
			// a new template has no ID yet, so it cannot be the default one
			if(_templateID != null && DataController.getInstance().getOption("DefaultTemplate").equals(_templateID.toHexString())) {
				defaultTemp.setChecked(true);
			} else {
				defaultTemp.setChecked(false);
			}

			Button delButton = (Button)findViewById(R.id.del_button);
			delButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					delete();
				}
			});
		} catch (Exception ec) {
			showMessage("Error:"+ ec);
		}

		if(getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false); 
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void addRow(int i, String value) {
		TableLayout table = (TableLayout)findViewById(R.id.table2);

		// Converts a 100dp label width to pixels for the current display density.
		int listViewMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

		TableRow tableRow;
		TextView lableView;
		TextView valueView;

		tableRow = new TableRow(this);

		lableView = new TextView(this);
		lableView.setWidth(listViewMinWidth);
		lableView.setText("Label" + (i + 1) + ":");
		lableView.setTypeface(Typeface.DEFAULT_BOLD);
		lableView.setPadding(10, 1, 1, 3);
		lableView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		lableView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
		lableView.setMinHeight( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

		valueView = new TextView(this);
		valueView.setText(value);
		valueView.setPadding(1,1,1,1);
		valueView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector2));
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		valueView.setMinHeight( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// The row index is also the view id, which the click handler uses to find the slot and
		// editValue uses as the request code.
		valueView.setId(i);
		_valueArray[i] = valueView;
		valueView.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();

				editValue(_valueArray[id].getText().toString(), id);
			}
		});

		// Adds a one-pixel grey separator before every row except the first.
		if(i > 0) {
			View separator = new View(this);
			separator.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,1));
			separator.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
			table.addView(separator);
		}

		tableRow.addView(lableView);
		tableRow.addView(valueView);
		table.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void editValue(String value, int valueIndex){
		Intent i = new Intent();

		i.putExtra("caption", getResources().getString(R.string.label_name_hint));
		i.putExtra("value", value);
		i.setClass(TemplateActivity.this, TextActivity.class);
		// The row index is the request code, so onActivityResult treats every code other than 100
		// and 300 as a row number.
		TemplateActivity.this.startActivityForResult(i, valueIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// A cancelled edit changes nothing and is not saved.
		if(resultCode != RESULT_OK) {
			return;
		}

		Bundle b =  i.getExtras();
		if (requestCode == 100) {
			_templateNameField.setText(b.getString(LABEL));
			save();
		} else if (requestCode == 300) {
			// The icon picker returns the icon number as a string; a non-numeric value throws
			// NumberFormatException.
			_iconID = Integer.parseInt(b.getString(LABEL));
			int iconId = getResId("icon" + b.getString(LABEL));

			_iconField.setImageResource(iconId);
			save();
		} else {
			_valueArray[requestCode].setText(b.getString(LABEL));
			save();

			// Finds the highest row created so far. If it is below 9 and was just filled, a blank
			// row is appended so one free slot stays available, up to ten rows. For example,
			// filling row 2 when rows 0 to 2 exist adds row 3. Editing an earlier row leaves the
			// blank last row in place and adds nothing.
			int lastRow;
			for(lastRow = 9; lastRow >= 0; lastRow--) {
				if(_valueArray[lastRow] != null) {
					break;
				}
			}

			if(lastRow < 9 && !_valueArray[lastRow].getText().toString().equals("")) {
				addRow(lastRow+1, "");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always returns RESULT_OK, and refresh is "yes" only if save ran during this
			// visit.
			Intent i = new Intent();
			i.putExtra("refresh", _needRefresh ? "yes" : "no");
			setResult(RESULT_OK, i);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK, new Intent().putExtra("refresh", _needRefresh ? "yes" : "no"));
			finish();
			break;
		default:;
		}
		return true;
	}

	void delete() {
		// Nothing has been stored for an unsaved template, so the screen closes without asking and
		// requests no refresh.
		if(_templateID == null) {
			Intent i = new Intent();
			i.putExtra("refresh", "no");
			setResult(RESULT_OK, i);
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.delete_warning));
		builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// If deletion throws, the screen stays open and shows the error.
					DataController.getInstance().deleteTemplate(_templateID);

					Intent i = new Intent();
					i.putExtra("refresh", "yes");
					setResult(RESULT_OK, i);
					finish();
				} catch (Exception ec) {
					showMessage("TemplateActivity: Error:" + ec.getMessage());
				}	  
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	void save() {
		// Set before the try, so a refresh is requested even when saving throws.
		_needRefresh = true;
		try {
			Template t = new Template();
			t.name = _templateNameField.getText().toString();
			t.iconId = _iconID;
			// Times are stored in whole seconds since the epoch.
			t.modifiedTime = System.currentTimeMillis() / 1000;
			t.values = new String[10];

			// Rows never created are saved as empty strings, so values always holds ten non-null
			// entries.
			for(int i = 0; i < 10; i++)  {
				if(_valueArray[i] != null) {
					t.values[i] = _valueArray[i].getText().toString();
				} else {
					t.values[i] = "";
				}
			}

			// The first save creates an ID and a created time and adds the template; later saves
			// reuse the same ID and call updateTemplate, with createdTime left unset on the new
			// object.
			if(_templateID == null) {
				t.id = Utils.getUniqueID();
				_templateID = t.id;

				t.createdTime = System.currentTimeMillis() / 1000;

				DataController.getInstance().addTemplate(t);
			} else {
				t.id = _templateID;
				DataController.getInstance().updateTemplate(t);
			}

			Intent intent = new Intent("");
			// Notifies local listeners after each successful add or update.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} catch (Exception ec) {
			showMessage("Save template error:" + ec);
		}
	}
}
