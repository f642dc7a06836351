/*
 * Shows and edits one vault entry: its icon, name, type, category, up to ten label/value rows,
 * memo, and modified and created times. setCurrentItem fills the views made in onCreateView from
 * an Item, or from blanks when the item is null, so it must run after onCreateView. Tapping a
 * field of a stored item opens a QuickAction popup whose actions depend on the field's content;
 * for a new item, editing starts at once. Editors are started on the host activity with request
 * codes 1001–1005 and 1010 plus a row index, and onResult applies their results and calls
 * saveItem. saveItem writes through DataController, tells the listener, and may start a file
 * backup.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DetailFragment  extends Fragment {

	/**
	 * Keys of the extras that editor activities return and onResult reads; LABEL also carries the
	 * item name, the memo and the icon number, and MASK holds "yes" when the value should be
	 * hidden.
	 */
	public static final String VALUE="ValueResult";
	public static final String LABEL="LabelResult";
	public static final String CATEGORY="Category";
	public static final String TYPE="Type";
	public static final String MASK="MaskResult";
	public static final String TEMPLATE="Template";
	
	/**
	 * Working copies of the ten label slots; setCurrentItem fills every slot with a non-null
	 * string, and onResult and the template picker overwrite slots.
	 */
	private String[] _labels;
	/**
	 * Working copies of the ten values, kept apart from the row views because a masked row shows
	 * placeholder text instead of its value.
	 */
	private String[] _values;
	/**
	 * Null means the entry is not stored yet; saveItem then assigns a new id and adds the entry
	 * instead of updating it.
	 */
	private ID _itemID;
	/**
	 * Type of the entry as it was loaded; saveItem compares it with the current type to choose
	 * between saveEvent and saveEventAndRefresh.
	 */
	private ID _originalTypeID;
	private Item _item;
	private Category _type;
	private Category _category;
	/**
	 * Which field the open popup refers to: 0–9 for a row, 1000 name, 1001 type, 1002 category,
	 * 1003 memo. The tap handlers set it before showing the popup, and all the shared action
	 * listeners read it.
	 */
	private int _id;
	private int _iconID;
	/**
	 * Bit i set means row i is shown masked; for example, masking rows 0 and 2 gives 5.
	 */
	private int _mask;
	/**
	 * Creation time in seconds, kept so that an update stores the original value again.
	 */
	private long _createdTime;
	/**
	 * Row views created by addRow, indexed by slot; a null entry means no row exists for that
	 * slot.
	 */
	private TextView[] _labelArray=new TextView[10];
	private TextView[] _valueArray=new TextView[10];
	
	private TableLayout _table;
    private TextView _memoField;
    private TextView _modifiedTimeField;
    private TextView _itemNameField;
    private TextView _typeField;
    private TextView _categoryField;
    private ImageView _iconField;
    public onFragmentEventListener fragmentEventListener;
    private QuickAction _quickAction;

    /**
     * Popup actions are built once in onCreateView and added to each new QuickAction; what they
     * act on is decided by _id when they are clicked.
     */
    private ActionItem editAction=new ActionItem();
    private ActionItem copyAction=new ActionItem();
    private ActionItem copyWSAction=new ActionItem();
    private ActionItem unmaskAction=new ActionItem();
    private ActionItem openURLAction=new ActionItem();
    private ActionItem callAction=new ActionItem();
    private ActionItem emailAction=new ActionItem();
    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The host must implement the listener, because deletes and saves report through it;
            // the cast fails here with a clearer message.
            fragmentEventListener = (onFragmentEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onFragmentEventListener");
        }
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(
                R.layout.details, container, false);

        // Keeps the fragment instance, and so all of these fields, across configuration changes.
        setRetainInstance(true);
        // A failure while wiring the views is shown in an alert, and the partly wired view is
        // still returned.
        try{

		editAction.setTitle(this.getResources().getString(R.string.edit_title));
		editAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
		editAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				// Each of the four fixed fields has its own editor; a row opens ValueActivity with
				// the row's stored label and value.
				if (_id==1000){
					editItem();					
				}else if (_id==1001){
					editType();					
				}else if (_id==1002){
					editCategory();					
				}else if (_id==1003){
					editMemo();					
				}else if (_id>=0 && _id<=10){
					editValue(_labels[_id],_values[_id],_id);
				}
					
			}
		});
		
		copyAction.setTitle(this.getResources().getString(R.string.copy_title));
		copyAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
		copyAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				// Uses the older text-only clipboard service.
				android.text.ClipboardManager cm = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

				if (_id==1000){
					cm.setText(_itemNameField.getText().toString());					
				}else if (_id==1003){
					cm.setText(_memoField.getText().toString());					
				}else if (_id>=0 && _id<=10){
					// For a row, the stored value is copied, not the displayed text, so a masked
					// row copies its real value.
					if (_values[_id]!=null)
						cm.setText(_values[_id]);
				}
				
			}
		});    
		
		
		copyWSAction.setTitle(this.getResources().getString(R.string.copy_space_title));
		copyWSAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
		copyWSAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				android.text.ClipboardManager cm = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

				// Copies the row value with every space removed; for example, "1234 5678" becomes
				// "12345678".
				if (_id>=0 && _id<=10){
					String value=_values[_id].replace(" ","");
					if (_values[_id]!=null)				
						cm.setText(value);
				}
				
			}
		});    
		
		unmaskAction.setTitle(this.getResources().getString(R.string.unmask_title));
		unmaskAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
		unmaskAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				// Toggles by comparing the displayed text with the placeholder. When the
				// placeholder is showing, the real value is shown and the title becomes the mask
				// text; otherwise the value is hidden again. The title is shared by all rows, so
				// it follows the last toggle.
				if (_id>=0 && _id<=10 && isMasked(_id)){
					if (!_valueArray[_id].getText().toString().equals("* * * * * * *")){
						_valueArray[_id].setText("* * * * * * *");
						unmaskAction.setTitle(getResources().getString(R.string.unmask_title));

					}else{
						_valueArray[_id].setText(_values[_id]);
						unmaskAction.setTitle(getResources().getString(R.string.mask_title));
					}
				
				}
					
			}
		});
		
		openURLAction.setTitle(this.getResources().getString(R.string.open_browser_title));
		openURLAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
		openURLAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				if (_id>=0 && _id<=10 || _id==1003){
					String url=actionValue();
					if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")){
						 url = "http://" + url;
					}					
					
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(browserIntent);

				}
					
			}
		});
		
		callAction.setTitle(this.getResources().getString(R.string.call_title));
		callAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
		callAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				if (_id>=0 && _id<=10 || _id==1003){
					String phoneNumber=actionValue();
					
					
					// ACTION_CALL places the call directly rather than opening the dialer, so
					// Android requires the call permission for it.
					Intent intent = new Intent(Intent.ACTION_CALL);

					intent.setData(Uri.parse("tel:" + phoneNumber));

					startActivity(intent);

				}
					
			}
		});
		
		
		emailAction.setTitle(this.getResources().getString(R.string.email_title));
		emailAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
		emailAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_quickAction.dismiss();
				
				if (_id>=0 && _id<=10 || _id==1003){
					String email=actionValue();
				    // Builds a mailto URI with the address as its scheme-specific part, which
				    // opens an email composer for it.
				    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				    		"mailto", email, null));
				    					    					    
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
					}
					
			}
		});
		
		
		
		// Fresh ten-slot arrays for each created view; setCurrentItem fills them before any row is
		// built.
		_labels=new String[10];
		_values=new String[10];
		
		
		_iconField=(ImageView)rootView.findViewById(R.id.icon);
		
		// The icon has no popup; a tap always opens the icon picker.
		_iconField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					editIcon();					

			}
		});
		
		_itemNameField=(TextView)rootView.findViewById(R.id.label);
		_itemNameField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A stored entry gets a popup with edit and copy; when no entry is loaded, the
				// name editor opens at once.
				if (_item!=null){
					_id=1000;
					
					_quickAction=new QuickAction(v);
					_quickAction.addActionItem(editAction);
					_quickAction.addActionItem(copyAction);
					_quickAction.show();
				}
				else{
								
					editItem();
				}
					
			}
		});
		_typeField=(TextView)rootView.findViewById(R.id.type);
		_typeField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_item!=null)
				{
					_id=1001;
					
					_quickAction=new QuickAction(v);
					_quickAction.addActionItem(editAction);
					_quickAction.show();
				}
				else				
					editType();
					
			}
		});
		
		_categoryField=(TextView)rootView.findViewById(R.id.category);
		_categoryField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_item!=null){
					_id=1002;
					
					_quickAction=new QuickAction(v);
					_quickAction.addActionItem(editAction);
					_quickAction.show();		
				}
				else
					editCategory();
					
			}
		});
		
		_table=(TableLayout)rootView.findViewById(R.id.table2);
		
		_memoField=(TextView)rootView.findViewById(R.id.memo);
		_memoField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_item!=null)
				{
					_id=1003;
					String value=_memoField.getText().toString();

					_quickAction=new QuickAction(v);

										
					_quickAction.addActionItem(editAction);
					// Copy is offered only for a non-empty memo, and call, email and open are
					// offered only when the whole memo passes the matching check.
					if (!value.equals(""))
						_quickAction.addActionItem(copyAction);
					
					if (Utils.isPhoneValid(value))
						_quickAction.addActionItem(callAction);
					
					if (Utils.isEmailValid(value))
						_quickAction.addActionItem(emailAction);
					
					if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://") ||
							value.startsWith("www.")){
						_quickAction.addActionItem(openURLAction);
					}
						
					_quickAction.show();

				}
				else
					editMemo();
					
			}
		});

		// Times are filled only when an entry is already set while the view is created. They are
		// stored in seconds, hence the multiplication by 1000 for Date, and each part is left out
		// when its time is 0.
		if (_item!=null){
	        
	        SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        
	        _modifiedTimeField=(TextView)rootView.findViewById(R.id.modifiedTime);
	        
	        _modifiedTimeField.setText(
	        			(_item.getModifiedTime()>0 ? this.getResources().getString(R.string.modified_title)+
	        			": "+ formatter.format(new Date(_item.getModifiedTime()*1000)):"")
	        			+
	        			(_item.getCreatedTime()>0 ? "  "+ this.getResources().getString(R.string.created_title)+
		        			": "+ formatter.format(new Date(_item.getCreatedTime()*1000)):"")
	        			);
	        
		}

    	Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_bottom);
    	
    	// Delete asks for confirmation first; only an entry with an id is removed from
    	// DataController, but the listener is told to save and refresh in both cases.
    	ImageButton button=(ImageButton)myToolbar.findViewById(R.id.deleteButton);//1
		button.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			  
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				ad.setMessage(getResources().getString(R.string.delete_warning));
				ad.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						try{
							if (_itemID!=null){
								DataController.getInstance().deleteItem(_itemID,true);
							}
							
							fragmentEventListener.saveEventAndRefresh();
						} catch(Exception ex){		   		
							showAlert("Error:"+ex.getMessage());
						}
					
					}
				});
				ad.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				ad.show();
			}
		});
		
    	// Lets the user apply a template's labels and icon to this entry.
    	button=(ImageButton)myToolbar.findViewById(R.id.templateButton);//2
		button.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			  onShowTemplateList();
		  }
		});
		
    	// Duplicating also asks for confirmation, then saves the current fields as a new entry.
    	button=(ImageButton)myToolbar.findViewById(R.id.copyButton);//3
		button.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			  AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			  ad.setMessage(getResources().getString(R.string.duplicate_warning));
			  ad.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						onCreateDuplicate();
					}
				});
			  ad.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			  ad.show();

		  }
		});
    	
    	
        } catch (Exception e){
        	showAlert("DetailFeagment.onCreateView: Error:"+e.getMessage());
        }

        return rootView;
        
    }
	
	/**
	 * Passes the current icon number as a string; the choice returns under request code 1005.
	 */
	void editIcon(){
		Intent intent = new Intent();
		intent.putExtra("value",_iconID+"");
		intent.setClass(getActivity(), IconMatrixActivity.class);
		getActivity().startActivityForResult(intent, 1005);	
		
	}

	/**
	 * The new name returns under LABEL with request code 1001.
	 */
	void editItem(){
		Intent intent = new Intent();
		intent.putExtra("caption",this.getResources().getString(R.string.item_name_hint));
		intent.putExtra("value",_itemNameField.getText().toString());
		intent.setClass(getActivity(), TextActivity.class);
		getActivity().startActivityForResult(intent, 1001);		
	}
	
	/**
	 * The chosen category returns as a parcelable CATEGORY extra with request code 1002.
	 */
	void editCategory(){
		Intent intent = new Intent();
		intent.putExtra("mode","0");
		intent.putExtra("type","1");
		intent.setClass(getActivity(), ManageActivity.class);
		getActivity().startActivityForResult(intent, 1002);		
	}
	
	/**
	 * Sends the current category's id in hex as the parent, so _category must already be set,
	 * which setCurrentItem ensures; the chosen type returns under 1003.
	 */
	void editType(){
		Intent intent = new Intent();
		
		intent.putExtra("mode","1");
		intent.putExtra("type","1");
		intent.putExtra("parent",_category.id.toHexString());

		intent.setClass(getActivity(), ManageActivity.class);
		getActivity().startActivityForResult(intent, 1003);				
	}
	
	/**
	 * The edited memo returns under LABEL with request code 1004.
	 */
	void editMemo(){
		Intent intent = new Intent();
		intent.putExtra("caption","");
		intent.putExtra("value",_memoField.getText().toString());
		intent.setClass(getActivity(), MemoActivity.class);
		getActivity().startActivityForResult(intent, 1004);				
	}
	
	
	// The quick actions work on the memo's text for the memo (1003), else on the field's value
	private String actionValue() {
		return _id==1003 ? _memoField.getText().toString() : _values[_id];
	}

    /**
     * Reads the static int field of R.drawable with the given name by reflection; for example,
     * "icon7" gives that drawable's resource id. Returns -1 when no such field exists.
     */
    public int getResId(String drawableName) {

        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(drawableName);
            int drawableId = field.getInt(null);
            return drawableId;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
	
    /**
     * Null until the entry has been stored.
     */
    ID getItemID() {
		return _itemID;
	}

    /**
     * Loads an entry, or blanks when item is null, into the fields and views. The type is the
     * category entry that has a parent and matches the entry's type id; the category is the entry
     * with no parent that matches the type's parent. The method throws if either is missing. Rows
     * are built only up to the last used slot, plus one hint row: for example, if slots 0 and 3
     * are used, rows 0–3 are real and row 4 holds the hint.
     */
    public void setCurrentItem(Item item) throws Exception{
		_item=item;
		
		if (item!=null){
			_itemID=item.getID();
			_originalTypeID=item.getTypeUID();
			_mask=item.getMask();
			_createdTime=item._createdTime;
			for (int i=0;i<10;i++){
				// Null labels and values become empty strings, so later equals and trim calls on
				// the slots need no null checks.
				_labels[i]=new String(item.getLabels()[i]==null ? "":item.getLabels()[i]);
				_values[i]=new String(item.getValues()[i]==null ? "":item.getValues()[i]);
			}
		}
		else{
			_itemID=null;
			_originalTypeID=null;
			_mask=0;
			_createdTime=0;
			for (int i=0;i<10;i++){
				_labels[i]=new String();
				_values[i]=new String();
			}
		}
		
		_iconID=(item!=null ? item.getIconID():0);
		// Icons are looked up by name, "icon" followed by the icon number.
		int imageResource = getResId("icon"+_iconID);
		_iconField.setImageResource(imageResource);
		_itemNameField.setText((item!=null ? item.getCaption():""));
		
		ArrayList<Category> categories=DataController.getInstance().getCategoryList();
		
		if (item!=null){
			_type=null;
			for (int i=0;i<categories.size();i++){
				Category tmp= categories.get(i);
				if (tmp.parentId!=null && tmp.id.equals(item.getTypeUID())){
					_type=tmp;
					break;
				}
			}
		
		}
		else
			_type=DataController.UNFILED_TYPE;
		
		if (_type==null)throw new Exception (this.getResources().getString(R.string.parent_type_error));
		_category=null;
		for (int i=0;i<categories.size();i++){
			Category tmp= categories.get(i);
			if (tmp.parentId==null && tmp.id.equals(_type.parentId)){
				_category=tmp;
				break;
			}
		}

		if (_category==null)throw new Exception (this.getResources().getString(R.string.parent_category_error));
		
		_typeField.setText(_type.name);
		
		_categoryField.setText(_category.name);
		
		// Removes the previous entry's rows and row views before the new rows are built.
		_table.removeAllViewsInLayout();
		_labelArray=new TextView[10];
		_valueArray=new TextView[10];
		

		
		// Finds the highest slot with a label or a value; it stays -1 when all are empty, and then
		// only the hint row at slot 0 is added.
		int lastFilled=-1;
		for (int i=9;i>=0;i--){
			if (!_labels[i].equals("") || !_values[i].equals("")){
				lastFilled=i;
				break;
			}
		}
				
		for (int i=0;i<=lastFilled;i++){
			addRow(i,"");
		}
		
		// With all ten slots used there is no free slot, so no hint row is added.
		if (lastFilled<9){
			
			addRow(lastFilled+1,getResources().getString(R.string.tap_title));
			
		}

		
		_memoField.setText((item!=null ? item.getMemo():""));
		
	}
	
	
	/**
	 * The request code is 1010 plus the row, so onResult recovers the row by subtracting; for
	 * example, row 3 uses 1013. The mask flag is sent as "yes" or "false".
	 */
	void editValue(String name,String value,int id){
		Intent intent = new Intent();
		intent.putExtra("label",name);
		intent.putExtra("value",value);
		intent.putExtra("mask",isMasked(id)? "yes":"false");
		intent.setClass(getActivity(), ValueActivity.class);
		getActivity().startActivityForResult(intent, 1010+id);
		
	}
	
	/**
	 * Returns true only when every one of the ten slots has a row view; it checks that rows exist,
	 * not what they contain.
	 */
	boolean isAllValuesFilled(){
		
		for (int i=0;i<10;i++)
			if (_labelArray[i]==null && _valueArray[i]==null )
					return false;
		
		return true;
	}
	
	
	
	
	/**
	 * Sets or clears the row's bit; for example, masking row 2 on an empty mask gives 4, and
	 * unmasking it gives 0 again.
	 */
	void setMasked(boolean val,int index){
		if (val){
			_mask|=(1<<index);
		}else{
			_mask&=~(1<<index);
		}
	}
	
	boolean isMasked(int id){
		return (_mask & (1<<id))!=0;
	}
	
	/**
	 * Builds one table row. An empty hint marks a real row, which gets a separator line below it;
	 * a non-empty hint marks the trailing row used to add a new slot. The value view's id is the
	 * slot index.
	 */
	void addRow(final int id, String hint){

		TableRow tr = new TableRow(getActivity());
		tr.setLayoutParams(new TableRow.LayoutParams(
			TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.MATCH_PARENT));
		
		TextView labelTV = new TextView(getActivity());
		labelTV.setWidth( (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics()));
			
		labelTV.setMinHeight( (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics()));
		
		labelTV.setSingleLine(false);
		
		labelTV.setPadding(10,1,1,1);
		labelTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		labelTV.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		labelTV.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.MATCH_PARENT));
		// A colon is added only after a non-blank label.
		if (_labels[id].trim().equals(""))
			labelTV.setText(_labels[id]);
		else
			labelTV.setText(_labels[id]+":");
		_labelArray[id]= labelTV;
		
		
		TextView valueTV = new TextView(getActivity());
		
		valueTV.setMinHeight( (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics()));

		if (isMasked(id)){
			valueTV.setText("* * * * * * *");
		} else
			valueTV.setText(_values[id]);
		valueTV.setPadding(18,1,1,1);
		valueTV.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.selector2));
		valueTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		valueTV.setId(id);
		valueTV.setHint(hint);
		valueTV.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		valueTV.setSingleLine(false);
		
		valueTV.setLayoutParams(new TableRow.LayoutParams(
			TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.MATCH_PARENT));
		
		_valueArray[id]=valueTV;
		
		valueTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A real row (empty hint) opens a popup filtered by the displayed text, which is
				// the placeholder for a masked row. A hint row opens the value editor at once.
				_id=id;
				String value=_valueArray[id].getText().toString();
				
				if (_valueArray[id].getHint().length()==0){
					_quickAction=new QuickAction(v);
					
					_quickAction.addActionItem(editAction);
					if (!value.equals(""))
						_quickAction.addActionItem(copyAction);
					if (!value.equals(""))
						_quickAction.addActionItem(copyWSAction);
					
					if (isMasked(id))
						_quickAction.addActionItem(unmaskAction);
					
					// Masked rows are never offered a call.
					if (!isMasked(id) && Utils.isPhoneValid(value))
						_quickAction.addActionItem(callAction);
					
					if (Utils.isEmailValid(value))
						_quickAction.addActionItem(emailAction);
					
					if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://") ||
							value.startsWith("www.")){
						_quickAction.addActionItem(openURLAction);
					}
										
					_quickAction.show();
				
				}
				else if (_id>=0 && _id<=10)					
					editValue(_labels[_id],_values[_id],_id);
					
			}
		});

		tr.addView(labelTV);
		tr.addView(valueTV);
		
		_table.addView(tr,
				new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT));
		
		
		if (hint.equals("")){
			View view=new View(getActivity());
			view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,1));
			view.setBackgroundColor(Color.rgb(128, 128,128));
			
			_table.addView(view);

		}
		
		
	}
	
	void onCreateDuplicate(){
		
		// Adds the duplicate suffix to the shown name and clears the id, so saveItem stores the
		// current fields as a new entry with a new id and current times.
		_itemNameField.setText(_itemNameField.getText().toString()+" "+
				this.getResources().getString(R.string.duplicate));
		_itemID=null;

		saveItem();

	}
	
	void autoBackup() throws Exception{
		// Runs only when the "AutoBackup" option is exactly "1".
		String isOn=DataController.getInstance().getOption("AutoBackup");
		
		if (isOn!=null && isOn.equals("1")){
		
			// Writes on a separate thread so the save is not delayed by file output; errors are
			// only logged.
			Thread thread = new Thread(new Runnable() {
				public void run() {

					String state = android.os.Environment.getExternalStorageState();

					if (state.equals(android.os.Environment.MEDIA_MOUNTED)){

						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String today = df.format(new Date());

						// The file name holds today's date and is opened without append, so each
						// save on the same day replaces that day's backup.
						String path=android.os.Environment.getExternalStorageDirectory()
								.getAbsolutePath()+File.separator+"DataVaultAutoBackup"+today+".dvx";

						try {

							FileOutputStream fOut = new FileOutputStream(path,false);

							OutputStreamWriter osw = new OutputStreamWriter(fOut);

							String content=DataController.getInstance().toSyncXml();

							osw.write(content);
							osw.flush();
							fOut.close();
						} catch (Exception ex) {
							Log.d("DetailFragment", "" + ex);
						}
					}
				}
			});

			thread.start();
		}

	}
		
	void saveItem(){
		try{
			
			// A new entry gets a fresh id, and its created and modified times are both set to the
			// current time in seconds; an update keeps _createdTime.
			if (_itemID==null){
				_itemID=Utils.getUniqueID();
				// Slot arrays are cloned so that later edits in this fragment do not change the
				// arrays held by the saved Item.
				Item newItem = new Item(_itemID, _itemNameField.getText().toString(), _type.id,
						_values.clone(), _labels.clone(), _iconID, _memoField.getText().toString(), 0, _mask,
						System.currentTimeMillis()/1000,System.currentTimeMillis()/1000);
				DataController.getInstance().addItem(newItem);
				fragmentEventListener.saveEventAndRefresh();
	    	}
	    	else{
				Item newItem = new Item(_itemID, _itemNameField.getText().toString(), _type.id,
						_values.clone(), _labels.clone(), _iconID, _memoField.getText().toString(), 0, _mask,
						System.currentTimeMillis()/1000,_createdTime);
				
				DataController.getInstance().updateItem(newItem);

				// A full refresh happens only when a stored entry changed type; for other updates,
				// saveEvent is enough.
				if (_originalTypeID==null || _type.id.equals(_originalTypeID))
					fragmentEventListener.saveEvent();
				else
					fragmentEventListener.saveEventAndRefresh();
	    	}

			// The backup and broadcast run after every successful save, new or updated; any
			// failure ends up in the alert below.
			autoBackup();	    	
	    	Intent intent = new Intent("");
	    	LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
		}
	    catch (Exception ex){
			showAlert("Save item error: "+ ex.getMessage());

		}
	    

	}
	
	/**
	 * Orders templates by their toString text using case-sensitive String comparison.
	 */
	public class ComparatorByName implements Comparator<Template>{
		
		@Override
		public int compare(Template r1, Template r2)
		{
			return r1.toString().compareTo(r2.toString());
		}
	};


	
	/**
	 * Offers templates that have a deleteTime of 0, sorted by name. Picking one copies each of its
	 * non-empty labels into the matching slot, keeping the values, sets its icon, saves, and
	 * rebuilds the rows the same way setCurrentItem does.
	 */
	void onShowTemplateList(){
		
		final ArrayList< Template> templates= DataController.getInstance().getTemplateList();
		
		final ArrayList< Template> list= new ArrayList<Template>();
		
		for (int i=0; i< templates.size(); i++){
			Template t=templates.get(i);
			if (t.deleteTime==0){
				list.add(t);
			}
		}
				
		Collections.sort(list,new ComparatorByName());

		
		String[] array=new String[list.size()];
		for (int i=0; i< list.size();i++){
			array[i]=list.get(i).toString();
		}
	
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				
		b.setTitle(this.getResources().getString(R.string.choose_template));
		b.setItems(array,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int pos) {
				
				// pos indexes the sorted list, which matches the order of the names shown.
				Template template=list.get(pos);

				for (int i=0;i<_labels.length;i++){
					if (template.values[i].isEmpty())continue;
					_labels[i]=template.values[i];
				}
				_iconID=template.iconId;
				int imageResource = getResId("icon"+template.iconId);
				_iconField.setImageResource(imageResource);

				saveItem();

				_table.removeAllViews();

				int lastFilled=-1;
				for (int i=9;i>=0;i--){
					if (!_labels[i].equals("") || !_values[i].equals("")){
						lastFilled=i;
						break;
					}
				}
						
				for (int i=0;i<=lastFilled;i++){
					addRow(i,"");
				}		
				
				if (lastFilled<9){
					addRow(lastFilled+1,getResources().getString(R.string.tap_title));
				}
				

			}
		});
		
		AlertDialog alert = b.create();
		alert.show();

		
	}

	/**
	 * Applies an editor's result, then saves. Results other than RESULT_OK are ignored. Every code
	 * handled here is at least 1000, so each one that does not return early ends in saveItem.
	 */
	protected void onResult(int requestCode, int resultCode, Intent data){
		
		int id;
		if(resultCode == Activity.RESULT_OK){
			Bundle extras=data.getExtras();
			if (requestCode==1001){ //item
				_itemNameField.setText(extras.getString(LABEL));
			}
			else if (requestCode==1002){ //category
				
				Category category=data.getParcelableExtra(CATEGORY);
				if (category!=null){
					_category=category;
					
					final TextView categoryField=(TextView)getView().findViewById(R.id.category);
					categoryField.setText(_category.name);
					
					final TextView typeField=(TextView)getView().findViewById(R.id.type);					
					
					// Changing the category selects that category's first type. If the category
					// has no types, the type is cleared and the method returns before saving, so
					// no entry is stored without a type.
					ArrayList<Category> types= DataController.getInstance().getTypeList(_category.id);
					
					if (types.size()>0){
						_type= types.get(0);
						typeField.setText(_type.name);
					}
					else{
						typeField.setText(this.getResources().getString(R.string.tap_type_name));
						_type=null;
						return;
					}
				}
				
			}
			else if (requestCode==1003){ //type
				
				Category type=data.getParcelableExtra(TYPE);
				if (type!=null){
					((TextView)getView().findViewById(R.id.type)).setText(type.name);
					_type=type;					
				}
				
			}		
			else if (requestCode==1004){ //memo
				if (extras.getString(LABEL)!=null)
					_memoField.setText(extras.getString(LABEL));
			}			

			else if (requestCode==1005){ //set icon
				// The picker returns the icon number as text, which is parsed here and also used
				// to build the drawable name.
				_iconID=Integer.parseInt(extras.getString(LABEL));
				int imageResource = getResId("icon"+extras.getString(LABEL));
				_iconField.setImageResource(imageResource);
			}			
			else if (requestCode==1006){ //new item template				
				Template template=data.getParcelableExtra(TEMPLATE);
				
				if (template!=null){
					// Unlike the template picker, every template label overwrites its slot here,
					// including empty ones, and only slots that already have a row update their
					// label view.
					for (int i=0;i< template.values.length;i++){
						_labels[i]=template.values[i];
						if (_labelArray[i]!=null)
							_labelArray[i].setText(template.values[i]);
					}
					
					_iconID=template.iconId;
					int imageResource = getResId("icon"+template.iconId);
					_iconField.setImageResource(imageResource);
				}	
				
			}			
			
			else if (requestCode>=1010 && requestCode<=1020){
				boolean isBoundary=false;
				
				// The row index is the request code minus 1010, for example 1013 gives row 3.
				id=requestCode-1010;
				if (extras.getString(MASK).equals("yes")){
					setMasked(true,id);
				} else
					setMasked(false,id);

				_labels[id]=extras.getString(LABEL);
				_values[id]=extras.getString(VALUE);
				// Clearing the hint turns a hint row into a real row.
				_valueArray[id].setHint("");
				_labelArray[id].setText(extras.getString(LABEL));
				
				if (isMasked(id))
					_valueArray[id].setText("* * * * * * *");
				else
					_valueArray[id].setText(extras.getString(VALUE));
				
				
				// Looks for any row that still has a hint. If none is left, a new hint row is
				// added after the last existing row; for example, after filling the hint row at
				// slot 3, slot 4 gets one. Nothing is added when slot 9 is last.
				for (int i=9;i>=0;i--){
					if (_valueArray[i]==null)continue;
					if (_valueArray[i].getHint().length()==0)continue;
					isBoundary=true;
					break;
				}
				
				if (!isBoundary){
					int last=9;
					
					for (int i=9;i>=0;i--){
						if (_valueArray[i]==null && _labelArray[i]==null)continue;
						last=i;
						break;
					}
					
					if (last<9)
						addRow(last+1,getResources().getString(R.string.tap_title));
				}
			}

			if (requestCode>=1000)
				saveItem();

		}


	}
	
	/**
	 * Collapses or shows the details panel.
	 */
	void hide(boolean val){
		LinearLayout layout=(LinearLayout)getView().findViewById(R.id.panell);
		if (val)
			layout.setVisibility(LinearLayout.GONE);
		else
			layout.setVisibility(LinearLayout.VISIBLE);
	}
	
	/**
	 * Shows msg in a dialog whose OK button only closes it.
	 */
	void showAlert(String msg){
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();  
		ad.setTitle("DataVault");  
		ad.setMessage(msg);
		ad.setIcon(R.drawable.appicon);
		ad.setButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			} });
		ad.show();  

	}    

}
