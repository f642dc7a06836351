/*
 * Shows one stored record as a table of up to ten label/value fields, together with its name,
 * type, category, icon and memo, and lets the user edit, copy, mask, call, email, open, duplicate
 * or delete it. onCreate loads the record from the singleton data controller, or starts an empty
 * one. It then resolves the record's type and parent category and builds the field rows with
 * addRow. Taps open a quick-action popup, and its shared handlers read the _id field to learn
 * which part was tapped. Editing happens in child activities started with startActivityForResult.
 * onActivityResult writes their results into _labels, _values and _mask and then calls saveItem,
 * which stores the record, may start a backup file write and broadcasts the record's uid.
 */
package com.talravio.DataVault;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DetailActivity extends MyActivity {
	/**
	 * Keys for the extras read from child results in onActivityResult: VALUE, LABEL and MASK come
	 * back from the field editor, and LABEL also carries the new name, the memo text and the
	 * chosen icon number.
	 */
	static final public String VALUE="ValueResult";
	static final public String LABEL="LabelResult";
	static final public String MASK="MaskResult";
	static final public String TEMPLATE="Template";
	static final public String TYPE="Type";
	static final public String CATEGORY="Category";
	/**
	 * Menu item ids; SAVE_ID is also the request code for editing the item name, so the name
	 * result and the menu save share this number.
	 */
	static final public int SAVE_ID=100;
	static final public int EDIT_ID=101;
	static final public int EMAIL_ID=102;
	static final public int TEMPLATE_ID=103;
	static final public int DELETE_ID=104;

	/**
	 * Request code for the runtime call permission, handled in onRequestPermissionsResult and kept
	 * apart from the activity request codes.
	 */
	static final private int REQUEST_CALL_PHONE = 112;

	/**
	 * Number of the icon; the drawable is found through getResId with the name "icon" followed by
	 * this number.
	 */
	private int _iconID;
	private TextView _memoField;
	private TextView _modifiedTimeField;
	private TextView _itemNameField;
	private TableLayout _table;
	/**
	 * Views for each of the ten field slots, indexed like _labels and _values; a slot stays null
	 * until addRow has built its row.
	 */
	private TextView[] _labelArray = new TextView[10];
	private TextView[] _valueArray = new TextView[10];
	private ImageView _addButton;
	/**
	 * Set by saveItem so that leaving with back or home tells the caller to reload.
	 */
	private boolean _needRefresh=false;
	/**
	 * Label and value text of the ten slots; onCreate puts a string in every slot, empty when
	 * absent, so later equals calls need no null test.
	 */
	private String[] _labels;
	private String[] _values;
	/**
	 * Bit i set means field i is shown as asterisks; for example 5 (binary 101) masks fields 0 and
	 * 2.
	 */
	private int _mask;
	/**
	 * Null for a record that has not been stored yet; saveItem assigns a fresh ID on the first
	 * save.
	 */
	private ID _itemID;
	/**
	 * Target of the current quick action: 0 to 9 for a field, 1000 for the name, 1001 for the
	 * type, 1002 for the category and 1003 for the memo.
	 */
	private int _id;
	private Category _type;
	private Category _category;
	/**
	 * Creation time in seconds since the epoch, kept so that updates write the same value back.
	 */
	private long _createdTime;
	/**
	 * Type the record had when it was opened; the menu save compares against it to decide whether
	 * the caller must refresh.
	 */
	private ID _originalTypeID;
	private ImageView _iconField;

	/**
	 * Popup entries shared by every QuickAction; their listeners are set once in onCreate and act
	 * on whatever _id holds at tap time.
	 */
	private ActionItem editAction = new ActionItem();
	private ActionItem copyAction = new ActionItem();
	private ActionItem copyWSAction = new ActionItem();
	private ActionItem unmaskAction = new ActionItem();
	private ActionItem openURLAction = new ActionItem();
	private ActionItem callAction = new ActionItem();
	private ActionItem emailAction = new ActionItem();

	private QuickAction _quickAction;

 	/**
 	 * Builds the table row for one field index from a label view and a value view, and stores both
 	 * in _labelArray and _valueArray so onActivityResult can update them later. An empty hint
 	 * marks a filled row, which is followed by a grey separator one pixel high. A non-empty hint
 	 * marks the trailing placeholder row that invites the user to add a field.
 	 */
 	void addRow(final int index, final String hint)
     {
 		TableRow tr = new TableRow(this);
 		tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
 		//Label
 		TextView t = new TextView(this);
 		// applyDimension converts dp to pixels, so at a display density of 2.0 the 130 dp label
 		// width becomes 260 pixels.
 		t.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics()));
 		t.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
 		t.setSingleLine(false);
 		t.setPadding(10, 1, 1, 1);
 		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
 		t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
 		t.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
 		// A label that is blank after trimming gets no colon, so an empty slot does not show a
 		// lone ":".
 		if(_labels[index].trim().equals(""))
 			t.setText(_labels[index]);
 		else
 			t.setText(_labels[index]+":");
 		_labelArray[index] = t;
 		t.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				_id = index;
 				String value = _valueArray[index].getText().toString();

 				// An empty hint means a filled row, which gets the popup; the placeholder row has
 				// a hint and opens the field editor directly.
 				if(_valueArray[index].getHint().length()==0) {
 					_quickAction = new QuickAction(v);
 					_quickAction.addActionItem(editAction);
 					// value is the text on screen, which for a masked field is the asterisk
 					// placeholder and not the stored value.
 					if(!value.equals(""))
 						_quickAction.addActionItem(copyAction);
 					if(!value.equals(""))
 						_quickAction.addActionItem(copyWSAction);
 					if(isMasked(index)) //only for masked item
 						_quickAction.addActionItem(unmaskAction);
 					// Calls are offered only for unmasked fields whose text passes the phone
 					// check.
 					if(!isMasked(index) && Utils.isPhoneValid(value))
 	 					_quickAction.addActionItem(callAction);
 					if(Utils.isEmailValid(value))
 						_quickAction.addActionItem(emailAction);
 					if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://") || value.startsWith("www."))
 	 					_quickAction.addActionItem(openURLAction);
 					_quickAction.show();
 				} else {
 		 			// Stops here when _id lies outside 0 to 10, before the arrays are indexed.
 		 			if(_id<0 || _id>10) return;
 		 			editValue(_labels[_id], _values[_id], _id);
 				}
 			}
 		}
 		);

 		//Value
 		TextView valueView = new TextView(this);
 		valueView.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
 		// At build time a masked value is never put in the view; unmaskAction swaps the stored
 		// value in when the user asks for it.
 		if(isMasked(index))
 			valueView.setText("* * * * * * *");
 		else
 			valueView.setText(_values[index]);
 		valueView.setPadding(18, 1, 1, 1);
 		valueView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector2));
 		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
 		// The view id is the field index.
 		valueView.setId(index);
 		valueView.setHint(hint);
 		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
 		valueView.setSingleLine(false);
 		valueView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
 		_valueArray[index] = valueView;

 		// Same logic as the label listener, so tapping either half of a row behaves the same way.
 		valueView.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				_id = index;
 				String value = _valueArray[index].getText().toString();

 				if(_valueArray[index].getHint().length()==0) {
 					_quickAction = new QuickAction(v);
 					_quickAction.addActionItem(editAction);
 					if(!value.equals(""))
 						_quickAction.addActionItem(copyAction);
 					if(!value.equals(""))
 						_quickAction.addActionItem(copyWSAction);
 					if(isMasked(index)) //only for masked item
 						_quickAction.addActionItem(unmaskAction);
 					if(!isMasked(index) && Utils.isPhoneValid(value))
 						_quickAction.addActionItem(callAction);
 					if(Utils.isEmailValid(value))
 						_quickAction.addActionItem(emailAction);
 					if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://") || value.startsWith("www."))
 						_quickAction.addActionItem(openURLAction);
 					_quickAction.show();
 				} else {
 		 			if(_id<0 || _id>10) return;
 		 			editValue(_labels[_id], _values[_id], _id);
 				}
 			}
 		}
 		);

     	tr.addView(t);
     	tr.addView(valueView);
 		_table.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

     	// Only filled rows get a separator, so the placeholder row stays the last child of the
     	// table.
     	if(hint.equals("")) {
     		View separator = new View(this);
     		separator.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1));
     		separator.setBackgroundColor(Color.rgb(128, 128, 128));
     		_table.addView(separator);
     	}

     }

 	/**
 	 * Called just before the permission dialog is requested; onRequestPermissionsResult turns the
 	 * timeout back on through enableTimeOut.
 	 */
 	void disableTimeOut() {
 		((DataVaultApp)getApplication()).disableTimeout();
 	}

 	/**
 	 * Opens ManageActivity to pick a category; the choice comes back under request code 700 as the
 	 * CATEGORY extra.
 	 */
 	void editCategory() {
		Intent in = new Intent();
 		in.putExtra("mode", "0");
 		in.putExtra("type", "1");
    	in.setClass(this, ManageActivity.class);
    	startActivityForResult(in, 700);
 	}

 	/**
 	 * Opens the text editor filled with the current name; the new name comes back under SAVE_ID in
 	 * the LABEL extra.
 	 */
 	void editItem() {
 		Intent in = new Intent();
    	in.putExtra("caption", getResources().getString(R.string.item_name_hint));
    	in.putExtra("value", _itemNameField.getText().toString());
    	in.setClass(this, TextActivity.class);
    	startActivityForResult(in, SAVE_ID);
 	}

 	/**
 	 * Opens the memo editor with the current memo; the result comes back under request code 200.
 	 */
 	void editMemo() {
		Intent in = new Intent();
    	in.putExtra("caption", "");
    	in.putExtra("value", _memoField.getText().toString());
    	in.setClass(this, MemoActivity.class);
    	startActivityForResult(in, 200);
 	}

 	/**
 	 * Opens ManageActivity with the current category as parent, so the type choice comes from that
 	 * category; the result returns under 800 as the TYPE extra.
 	 */
 	void editType() {
    	Intent in = new Intent();
 		in.putExtra("mode", "1");
 		in.putExtra("type", "1");
 		in.putExtra("parent", _category.id.toHexString());
    	in.setClass(this, ManageActivity.class);
    	startActivityForResult(in, 800);
 	}

 	/**
 	 * The field index doubles as the request code, so the last branch of onActivityResult treats
 	 * any code it does not handle as a field index. The mask flag goes out as "yes" or "false",
 	 * and the editor returns it under MASK.
 	 */
 	void editValue(String label, String value, int id) {
		Intent in = new Intent();
    	in.putExtra("label", label);
    	in.putExtra("value", value);
    	in.putExtra("mask", isMasked(id)?"yes":"false");
    	in.setClass(this, ValueActivity.class);
    	startActivityForResult(in, id);
 	}

 	void enableTimeOut() {
 		((DataVaultApp)getApplication()).enableTimeout();
 	}

 	/**
 	 * Returns false as soon as a slot has neither a label view nor a value view, so it is true
 	 * only when all ten rows have been built.
 	 */
 	boolean isAllValuesFilled() {
		for(int i=0;i<10;i++)
			if(_labelArray[i]==null && _valueArray[i]==null)
				return false;

		return true;
	}

 	/**
 	 * Tests bit id of _mask; with _mask 5, isMasked(2) computes 5 & 4 = 4 and returns true, while
 	 * isMasked(1) computes 5 & 2 = 0 and returns false.
 	 */
 	boolean isMasked(int id) {
 		return (_mask & (1<<id))!=0;
 	}

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK) {
			Bundle bu = data.getExtras();
			if(requestCode==SAVE_ID) {
				_itemNameField.setText(bu.getString(LABEL));
			} else if(requestCode==200) {
			if(bu.getString(LABEL)!=null)
					_memoField.setText(bu.getString(LABEL));
			} else if(requestCode==300) {
				// The icon picker returns the icon number as a string; it is parsed into _iconID
				// and also used to build the drawable name.
				_iconID = Integer.parseInt(bu.getString(LABEL));
				int resID = getResId("icon"+bu.getString(LABEL));
				_iconField.setImageResource(resID);
			} else if(requestCode==700) { // change category
				// A new category resets the type to the first type listed in it, since the old
				// type belongs to the previous category.
				Category cat = (Category)data.getParcelableExtra(CATEGORY);
				if(cat!=null) {
					_category = cat;
					TextView category = (TextView)findViewById(R.id.category);
					category.setText(_category.name);
					TextView type = (TextView)findViewById(R.id.type);
					ArrayList<Category> types = DataController.getInstance().getTypeList(_category.id);
					if(types.size()>0)	{
						_type = types.get(0);
						type.setText(_type.name);
					} else {
						type.setText(getResources().getString(R.string.tap_type_name));
						_type = null;
						showMessage(getResources().getString(R.string.empty_category_error));
						return;
					}
				}
			} else if(requestCode==800) { // change type
				Category type = (Category)data.getParcelableExtra(TYPE);
				if(type!=null) {
					_type = type;
					TextView typeView = (TextView)findViewById(R.id.type);
					typeView.setText(_type.name);
				}
			} else if(requestCode==900) { // Select a template
				// Copies every template text into the label slots, empty ones included; slots
				// whose rows are not built yet change only in _labels.
				Template template = data.getParcelableExtra(TEMPLATE);
				if(template!=null) {
					for(int i=0;i<template.values.length;i++) {
						_labels[i] = template.values[i];
						if(_labelArray[i]!=null)
							_labelArray[i].setText(template.values[i]);
					}
					_iconID = template.iconId;
					int resID = getResId("icon"+template.iconId);
					_iconField.setImageResource(resID);
				}
			} else {
				// Any other request code is a field index from editValue; the mask bit, label and
				// value are stored before the views are updated.
				if(bu.getString(MASK).equals("yes"))
					setMasked(true, requestCode);
				else
					setMasked(false, requestCode);
				_labels[requestCode] = bu.getString(LABEL);
				_values[requestCode] = bu.getString(VALUE);
				// Clearing the hint turns a placeholder row into a filled row, so later taps on it
				// open the popup.
				_valueArray[requestCode].setHint("");
				_labelArray[requestCode].setText(bu.getString(LABEL));
				if(isMasked(requestCode))
					_valueArray[requestCode].setText("* * * * * * *");
				else
					_valueArray[requestCode].setText(bu.getString(VALUE));
				// Checks whether any built row is still a placeholder.
				boolean availableLabel = false;
				for(int i=9;i>=0;i--) {
					if(_valueArray[i]!=null && _valueArray[i].getHint().length()!=0) {
						availableLabel = true;
						break;
					}
				}

				// If none is, a new placeholder row is added after the highest built slot. For
				// example, with rows 0 to 3 built and slot 3 just filled, addRow(4, ...) runs;
				// when slot 9 is built, nothing is added because there are only ten slots.
				if(!availableLabel) {
					for(int i=9;i>=0;i--) {
						if(_valueArray[i]==null && _labelArray[i]==null)
							continue;
						if(i<9)
							addRow(i+1, getResources().getString(R.string.tap_title));
						break;
					}
			    }
			}
			saveItem();
		}
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		if(DataController.getInstance()==null){
			finish();
			return;
		}

        setContentView(R.layout.details);

		try {
			editAction.setTitle(getResources().getString(R.string.edit_title));
			editAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
			// Edit dispatches on _id, which the tapped view's listener set before it showed the
			// popup.
			editAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
					if(_id==1000) editItem();
					else if(_id==1001) editType();
					else if(_id==1002) editCategory();
					else if(_id==1003) editMemo();
		 			else if(_id>=0 && _id<=10)
		 				editValue(_labels[_id], _values[_id], _id);
				}
			});

			copyAction.setTitle(getResources().getString(R.string.copy_title));
			copyAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
			copyAction.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		 			// Copies the name, the memo or a stored field value; for a masked field the
		 			// stored value, not the asterisks, goes to the clipboard.
		 			if(_id==1000) cm.setText(_itemNameField.getText().toString()); //name
		 			else if(_id==1003) cm.setText(_memoField.getText().toString());		//memo
		 			else if(_id>=0 && _id<=10) {
		 				if(_values[_id]!=null)
		 					cm.setText(_values[_id]);
		 			}
				}
			});

			copyWSAction.setTitle(getResources().getString(R.string.copy_space_title));
			copyWSAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
			copyWSAction.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		 			if(_id<0 || _id>10) return;
		 			// Removes every ordinary space before copying, so "1234 5678" is copied as
		 			// "12345678".
		 			String newValue = _values[_id].replace(" ", "");			//remove spaces
		 			if(_values[_id]!=null)
		 				cm.setText(newValue);
				}
			});

			unmaskAction.setTitle(getResources().getString(R.string.unmask_title));
			unmaskAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
			unmaskAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
		 			if(_id<0 || _id>10) return;
		 			// The toggle follows what the view shows now: asterisks are replaced by the
		 			// stored value and the title changes to the mask wording; anything else goes
		 			// back to asterisks.
		 			if(!isMasked(_id)) return;
		 			if(!_valueArray[_id].getText().toString().equals("* * * * * * *")) {
		 				_valueArray[_id].setText("* * * * * * *");
		 				unmaskAction.setTitle(getResources().getString(R.string.unmask_title));
		 			} else {
		 				_valueArray[_id].setText(_values[_id]);
		 				unmaskAction.setTitle(getResources().getString(R.string.mask_title));
		 			}
				}
			});

			openURLAction.setTitle(getResources().getString(R.string.open_browser_title));
			openURLAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
			openURLAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
		 			// Works for fields and for the memo (1003); actionValue picks the matching
		 			// text.
		 			if((_id<0 || _id>10) && _id!=1003) return;
		 			String value = actionValue();
		 			if(!value.startsWith("http://") && !value.startsWith("https://") && !value.startsWith("ftp://"))
		 				value = "http://"+value;
		 			Intent viewIntent =	new Intent(Intent.ACTION_VIEW, Uri.parse(value));
					startActivity(viewIntent);
				}
			});

			callAction.setTitle(getResources().getString(R.string.call_title));
			callAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
			callAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
		 			if((_id<0 || _id>10) && _id!=1003) return;
					// From API level M on, CALL_PHONE must be granted at run time. If it is
					// missing, only the request is made, and onRequestPermissionsResult places the
					// call using the same _id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						//check permission
						boolean permissionGranted = ActivityCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED;
						if(!permissionGranted) {
							disableTimeOut();
							ActivityCompat.requestPermissions(
									DetailActivity.this,
									new String[]{Manifest.permission.CALL_PHONE},
									REQUEST_CALL_PHONE
							);
						}
						else {
							String number = actionValue();
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + number));
							startActivity(callIntent);
						}
					} else {
						String number = actionValue();
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + number));
						startActivity(callIntent);
					}
				}
			});

			emailAction.setTitle(getResources().getString(R.string.email_title));
			emailAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
			emailAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_quickAction.dismiss();
		 			if((_id<0 || _id>10) && _id!=1003) return;
					String email = actionValue();
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto",email, null));
					// Starts the mail app as a new task.
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(emailIntent);
				}
			});

			// Both arrays are created before any lookup, so every path below fills ten slots.
			_labels = new String[10];
			_values = new String[10];
			// After the activity is recreated the saved uid is restored; an empty string stands
			// for a record that has no ID yet.
			if(b!=null) {
				String uid = b.getString("uid");
				if(uid.isEmpty())
					_itemID = null;
				else
					_itemID = new ID(uid);
			}
			// An item passed in the intent takes precedence over the restored uid; either way the
			// record is read again from the data controller.
			Item itemExtra = (Item)getIntent().getParcelableExtra("item");
			ID id = null;
	    	if(itemExtra!=null)
	    		id = itemExtra.getID();
	    	Item item;
	    	if(id!=null)
	    		item = DataController.getInstance().getItem(id);
	    	else if(_itemID!=null)
	    		item = DataController.getInstance().getItem(_itemID);
	    	else
	    		item = null;
	    	if(item!=null) {
	    		_itemID = item.getID();
	    		_originalTypeID = item.getTypeUID();
	    		_mask = item.getMask();
	    		_createdTime = item.getCreatedTime();
	    		for(int i=0;i<10;i++) {
	    			// Null labels or values become empty strings.
	    			_labels[i] = new String(item.getLabels()[i]==null?"":item.getLabels()[i]);
	    			_values[i] = new String(item.getValues()[i]==null?"":item.getValues()[i]);
	    		}
	    	} else {
	    		for(int i=0;i<10;i++) {
	    			_labels[i] = new String();
	    			_values[i] = new String();
	    		}
	    	}
	    	// A new record starts with icon 0 unless a template sets another icon below.
	    	_iconID = item!=null?item.getIconID():0;
			_iconField = (ImageView)findViewById(R.id.icon);
			int resID = getResId("icon"+_iconID);
			_iconField.setImageResource(resID);
			_iconField.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					Intent in = new Intent();
			    	in.putExtra("value", ""+_iconID);
			    	in.setClass(DetailActivity.this, IconMatrixActivity.class);
			    	startActivityForResult(in, 300);
				 }
			});

			_itemNameField = (TextView)findViewById(R.id.label);
			_itemNameField.setText(item!=null?item.getCaption():"");

			// For a stored record, tapping the name shows edit and copy; for a new record it goes
			// straight to the editor.
			_itemNameField.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 if(item!=null) {
						 _id = 1000;
						 _quickAction = new QuickAction(v);
						 _quickAction.addActionItem(editAction);
						 _quickAction.addActionItem(copyAction);
						 _quickAction.show();
					 } else {
						 editItem();
					 }
				 }
			});

			ArrayList<Category> categories = DataController.getInstance().getCategoryList();
			// The record's type is the entry that has a parent and whose id equals the record's
			// type uid; a new record starts in the unfiled type.
			if(item!=null) {
		    	for(int i=0;i<categories.size();i++) {
		    		Category tmp = categories.get(i);
		    		if(tmp.parentId !=null && tmp.id.equals(item.getTypeUID())) {
		    			_type = tmp;
		    			break;
		    		}
		    	}
			} else  _type = DataController.UNFILED_TYPE;
	    	if(_type==null) {
	    		String errmsg = getResources().getString(R.string.parent_type_error);
	    		throw new Exception(errmsg);
	    	}
	    	// The category is the entry with no parent whose id is the type's parent id.
	    	for(int i=0;i<categories.size();i++) {
	    		Category tmp = categories.get(i);
	    		if(tmp.parentId ==null && tmp.id.equals(_type.parentId)) {
	    			_category = tmp;
	    			break;
	    		}
	    	}
	    	if(_category==null) {
	    		String errmsg = getResources().getString(R.string.parent_category_error);
	    		throw new Exception(errmsg);
	    	}

	    	TextView type = (TextView)findViewById(R.id.type);
			type.setText(_type.name);

			type.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 if(item!=null) {
						 _id = 1001;
						 _quickAction = new QuickAction(v);
						 _quickAction.addActionItem(editAction);
						 _quickAction.show();
					 } else {
						 editType();
					 }
				 }
			});

	    	TextView category = (TextView)findViewById(R.id.category);
			category.setText(_category.name);

			category.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 if(item!=null) {
						 _id = 1002;
						 _quickAction = new QuickAction(v);
						 _quickAction.addActionItem(editAction);
						 _quickAction.show();
					 } else {
						 editCategory();
					 }
				 }
			});

			// For a new record without a DefaultTemplate option the template chooser opens;
			// otherwise that template's non-empty labels and its icon are applied.
			if(item==null) {
				String defaultTemplateIDStr = DataController.getInstance().getOption("DefaultTemplate");
				if(defaultTemplateIDStr==null || defaultTemplateIDStr.equals(""))
					onShowTemplateList();
				else {
					ID defaultTemplateID = new ID(defaultTemplateIDStr);
					Template template = DataController.getInstance().getTemplate(defaultTemplateID);
					for(int i=0;i<_labels.length;i++)
						if(!template.values[i].isEmpty())
							_labels[i] = template.values[i];
					_iconID = template.iconId;
					resID = getResId("icon"+template.iconId);
					_iconField.setImageResource(resID);
				}
			}

			_table = (TableLayout)findViewById(R.id.table2);
			// index of the last row holding a label or value, -1 if none
			int lastFilled = -1;
			for(int i=9;i>=0;i--) {
				if(!_labels[i].equals("") || !_values[i].equals("")) {
					lastFilled = i;
					break;
				}
			}
			// For example, with labels only in slots 0 and 2, lastFilled is 2, so rows 0 to 2 are
			// built (row 1 empty) and the placeholder goes at 3; with nothing set, lastFilled is
			// -1 and only placeholder row 0 is built.
			for(int i=0;i<=lastFilled;i++)
				addRow(i, "");
	    	if(lastFilled<9)
	    		addRow(lastFilled+1, getResources().getString(R.string.tap_title));

			_memoField = (TextView)findViewById(R.id.memo);
			_memoField.setText(item!=null?item.getMemo():"");
			// Unlike a field, the memo has no mask bit, so the call entry depends only on the
			// phone check.
			_memoField.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 if(item!=null) {
						 _id = 1003;
						 String memo = _memoField.getText().toString();
						 _quickAction = new QuickAction(v);
						 _quickAction.addActionItem(editAction);
	 					if(!memo.equals(""))
	 						_quickAction.addActionItem(copyAction);
	 					if(Utils.isPhoneValid(memo))
		 					_quickAction.addActionItem(callAction);
						if(Utils.isEmailValid(memo))
							_quickAction.addActionItem(emailAction);
						if(memo.startsWith("http://") || memo.startsWith("https://") || memo.startsWith("ftp://") || memo.startsWith("www."))
		  					_quickAction.addActionItem(openURLAction);
						 _quickAction.show();
					 } else {
						 editMemo();
					 }
				 }
			});

			if(item!=null) {
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				_modifiedTimeField = (TextView)findViewById(R.id.modifiedTime);
				// Times are stored in seconds and multiplied by 1000 for Date; a time of 0 or less
				// leaves its part out.
				_modifiedTimeField.setText((item.getModifiedTime()>0?(getResources().getString(R.string.modified_title)+": "+sdf.format(new Date(item.getModifiedTime()*1000))):"")+
						(item.getCreatedTime()>0?("  "+getResources().getString(R.string.created_title)+": "+sdf.format(new Date(item.getCreatedTime()*1000))):""));
			}

			Toolbar bottomToolbar = (Toolbar)findViewById(R.id.toolbar_bottom);
			ImageButton deleteButton = (ImageButton)bottomToolbar.findViewById(R.id.deleteButton);
			// A record with no ID was never stored, so confirming only closes the screen and
			// reports refresh "no".
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailActivity.this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.delete_warning));
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button_name),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								if(_itemID!=null) {
									DataController.getInstance().deleteItem(_itemID, true);
									Intent in = new Intent();
									in.putExtra("refresh", "yes");
							    	setResult(RESULT_OK, in);
							    	finish();
								} else {
									Intent in = new Intent();
									in.putExtra("refresh", "no");
							    	setResult(RESULT_OK, in);
							    	finish();
								}
							} catch (Exception e) {
								showMessage("Error:"+e.getMessage());
							}
						}
					});
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_button_name),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
			 		alertDialog.show();
				 }
			});

			ImageButton templateButton = (ImageButton)bottomToolbar.findViewById(R.id.templateButton);
			templateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			 		onShowTemplateList();
				 }
			});

			ImageButton copyButton = (ImageButton)bottomToolbar.findViewById(R.id.copyButton);
			copyButton.setOnClickListener(new View.OnClickListener() {
				// Asks for confirmation before onCreateDuplicate stores a copy.
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailActivity.this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.duplicate_warning));
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button_name),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onCreateDuplicate();
						}
					});
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_button_name),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				 }
			});    
        } catch(Exception e) {
        	showMessage(e.getMessage());
        }

		// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
		if(getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
     }


	/**
	 * Adds the duplicate suffix to the name and clears _itemID, so saveItem stores a new record
	 * with a fresh ID and creation time. The screen then edits the copy, and the original keeps
	 * its last saved state.
	 */
	void onCreateDuplicate() {
		_itemNameField.setText(_itemNameField.getText().toString()+" "+getResources().getString(R.string.duplicate));
		_itemID = null;
		saveItem();
	}


	// The quick actions work on the memo's text for the memo (1003), else on the field's value
	private String actionValue() {
		return _id==1003 ? _memoField.getText().toString() : _values[_id];
	}

	/**
	 * Sets or clears bit id; for example, _mask 5 with setMasked(false, 0) gives 5 & ~1 = 4.
	 */
	void setMasked(boolean b, int id) {
		if(b)
			_mask |= (1<<id);
		else
			_mask &= ~(1<<id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the template and delete entries are added here.
		menu.add(0, TEMPLATE_ID, 0, getResources().getString(R.string.template)).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, DELETE_ID, 0, getResources().getString(R.string.delete)).setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back returns the refresh flag and, when one exists, the uid, so the caller can reload and
	 * find the record; the result is RESULT_OK even when nothing changed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent in = new Intent();
			in.putExtra("refresh", _needRefresh?"yes":"no");
			if(_itemID!=null)
				in.putExtra("uid", _itemID.toHexString());
	    	setResult(RESULT_OK, in);
            finish();
			return true;
	     }
	     return super.onKeyDown(keyCode, event);
	 }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			// Same result as the back key.
			case android.R.id.home:
				Intent in = new Intent();
				in.putExtra("refresh", _needRefresh?"yes":"no");
				if(_itemID!=null)
					in.putExtra("uid", _itemID.toHexString());
		    	setResult(RESULT_OK, in);
	            finish();
	 			break;
			case EDIT_ID:
				_addButton.setVisibility(View.VISIBLE);
				break;
			case EMAIL_ID:
				Toast.makeText(getApplicationContext(),"Not implemented yet!",Toast.LENGTH_LONG).show();
				break;
			// The menu save writes directly rather than through saveItem: a new record always asks
			// for refresh, and an existing one only when its type differs from the type it had
			// when opened.
			case SAVE_ID:
				boolean refresh=false;
				if(_itemID==null) {
					Item item2 = new Item(Utils.getUniqueID(), _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, System.currentTimeMillis()/1000);
					DataController.getInstance().addItem(item2);
					refresh=true;
				} else {
					Item item2 = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, _createdTime);
					DataController.getInstance().updateItem(item2);
					if(!_type.id.equals(_originalTypeID))
						refresh=true;
				}
				Intent in2 = new Intent();
				in2.putExtra("refresh", refresh?"yes":"no");
				in2.putExtra("uid", _itemID.toHexString());
		    	setResult(RESULT_OK, in2);
	            finish();
				break;
			case DELETE_ID:
				// Deletes the current record after confirmation and tells the caller to refresh.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(getResources().getString(R.string.delete_warning));
				alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							DataController.getInstance().deleteItem(_itemID, true);
							Intent in = new Intent();
							in.putExtra("refresh", "yes");
					    	setResult(RESULT_OK, in);
				            finish();
						} catch (Exception e) {
							showMessage(e.getMessage());
						}
					}
				});
				alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
		 		alertDialog.show();
				break;
			case TEMPLATE_ID:
		    	// Opens the template manager; the chosen template comes back under request code
		    	// 900.
		    	Intent in3 = new Intent();
		 		in3.putExtra("mode", "2");
		 		in3.putExtra("type", "1");
		    	in3.setClass(this, ManageActivity.class);
		    	startActivityForResult(in3, 900);
				break;
			}
		} catch(Exception e) {
			showMessage(e.getMessage());		
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CALL_PHONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String number = actionValue();
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + number));
					startActivity(callIntent);
				} else {
					Toast.makeText(this, "The app was not allowed to phone call.", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		enableTimeOut();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  // always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // always call the superclass so it can save the view hierarchy state
	  super.onSaveInstanceState(savedInstanceState);
	  // The empty string written for a record without an ID is what onCreate reads back as null.
	  if(_itemID!=null)
		  savedInstanceState.putString("uid", _itemID.toHexString());
	  else
		  savedInstanceState.putString("uid", "");
	}


	/**
	 * Orders templates by their toString text, which is also what the chooser shows, so the list
	 * reads in String.compareTo order, which is case-sensitive.
	 */
	public class ComparatorByName implements Comparator<Template> {
		public int compare(Template c1, Template c2) {
			return c1.toString().compareTo(c2.toString());
		}
	}

	/**
	 * Lists templates whose deleteTime is 0, sorted, with a "no template" entry at position 0, and
	 * picking that entry changes nothing. Any other choice copies the template's non-empty labels
	 * and its icon, saves, and rebuilds every row.
	 */
	void onShowTemplateList() {
		ArrayList<Template> templates = DataController.getInstance().getTemplateList();
		final ArrayList<Template> list = new ArrayList<Template>();
		for(int i=0;i<templates.size();i++) {
			Template tmp = templates.get(i);
			if(tmp.deleteTime == 0)
				list.add(tmp);
		}
		Collections.sort(list, new ComparatorByName());

		Template tmp = new Template();
		tmp.name = "<No Template>";
		list.add(0, tmp);

		String[] items = new String[list.size()];
		for(int i=0;i<list.size();i++) {
			tmp = list.get(i);
			items[i] = tmp.toString();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_template));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which>0) {
					Template template = list.get(which);
					for(int i=0;i<_labels.length;i++)
						if(!template.values[i].isEmpty())
							_labels[i] = template.values[i];
					_iconID = template.iconId;
					int resID = getResId("icon"+template.iconId);
					_iconField.setImageResource(resID);
					saveItem();
					// removeAllViews also drops the separators; the rows are then rebuilt with the
					// same rule as in onCreate.
					_table.removeAllViews();
					// index of the last row holding a label or value, -1 if none
					int lastFilled = -1;
					for(int i=9;i>=0;i--) {
						if(!_labels[i].equals("") || !_values[i].equals("")) {
							lastFilled = i;
							break;
						}
					}
					for(int i=0;i<=lastFilled;i++)
						addRow(i, "");
				    if(lastFilled<9)
				    	addRow(lastFilled+1, getResources().getString(R.string.tap_title));
				}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The first save assigns a new ID and creation time and adds the record; later saves update it
	 * with the same ID and creation time and a new modified time. In both cases the caller is
	 * flagged to refresh, a backup may start, and a local broadcast carries the uid. Errors are
	 * shown as a message rather than thrown.
	 */
	void saveItem() {
		try {
			if(_itemID==null) {
				_itemID = Utils.getUniqueID();
				_createdTime = System.currentTimeMillis()/1000;

				Item item2 = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, _createdTime);
				DataController.getInstance().addItem(item2);
				_needRefresh=true;
			} else {
				Item item2 = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, _createdTime);
				DataController.getInstance().updateItem(item2);
				_needRefresh=true;
			}
			autoBackup();
			Intent intent = new Intent("");
			intent.putExtra("uid", _itemID.toHexString());
			LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getApplicationContext());
			lbManager.sendBroadcast(intent);
		} catch (Exception e) {
			showMessage("Save item error: "+e.getMessage());
		}
	}

    /**
     * Runs only when the AutoBackup option equals "1". The file is written on a new thread so the
     * screen is not held up. The name holds the current date and append is false, so saves on the
     * same day overwrite one file and each new day starts another. Write failures are only logged.
     */
    void autoBackup() throws Exception {
		final String autoBackup = DataController.getInstance().getOption("AutoBackup");
		if(autoBackup==null || !autoBackup.equals("1"))
			return;

		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
				String state = Environment.getExternalStorageState();
				// Does nothing when external storage is not mounted.
				if(state.equals(Environment.MEDIA_MOUNTED)) {
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        	String formattedDate = sdf.format(new Date());
					try {
						FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"DataVaultAutoBackup"+formattedDate+".dvx", false);
						OutputStreamWriter osw = new OutputStreamWriter(fos);
						// The whole data set is written as the controller's sync XML.
						osw.write(DataController.getInstance().toSyncXml());
						osw.flush();
						fos.close();
					} catch (Exception e) {
						Log.d("DetailActivity", "" + e);
					}
				}
		    }
		});

		thread.start();
    }
}
