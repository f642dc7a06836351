/*
 * Shows and edits one of three lists, chosen by the "mode" extra: top-level categories (Category
 * objects with no parent), types (Category objects with a parent) or templates. With "type" set to
 * SELECT_TYPE, a tap returns the chosen object to the caller. Otherwise a tap opens
 * CategoryActivity, TypeActivity or TemplateActivity for editing, and the Add menu opens the same
 * screens empty. buildList refills the shared listContent vector that ManageAdapter reads.
 * onActivityResult writes edits through DataController, rebuilds the list and sets _needRefresh,
 * which is reported back as the "refresh" extra when the screen is left by Back or Up.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ManageActivity extends MyListActivity
{
	/**
	 * Values of the "type" extra; only SELECT_TYPE changes behaviour, and any other value means
	 * edit mode.
	 */
	public final static int VIEW_TYPE = 0;
	public final static int SELECT_TYPE = 1;

	/**
	 * Values of the "mode" extra; buildList treats any value other than the first two as
	 * templates.
	 */
	public final static int MANAGE_CATEGORIES_MODE = 0;
	public final static int MANAGE_TYPES_MODE = 1;
	public final static int MANAGE_TEMPLATES_MODE = 2;

	/**
	 * Options menu item IDs handled in onOptionsItemSelected.
	 */
	public static final int ADD_ID = 101;
	public static final int INFO_ID = 102;
	
	private int mode;
	/**
	 * Set after any change made here, and sent back as "refresh" = "yes" so the caller knows to
	 * reload.
	 */
	private boolean _needRefresh = false;
	/**
	 * Holds Category or Template objects depending on mode; the adapter is built over this same
	 * vector, so buildList must clear and refill it in place rather than replace it.
	 */
	private Vector listContent = new Vector();

	/**
	 * Parent category whose types are listed; set only in types mode with SELECT_TYPE, otherwise
	 * null.
	 */
	private ID _parentID;

	/**
	 * Row last tapped; request codes 100 and 200 use it to find the edited Category, so the list
	 * must not change while the editor is open.
	 */
	private int _position;

	private int type;

	/**
	 * Renders rows of listContent; in templates mode the rows are Template objects despite the
	 * Category type parameter.
	 */
	class ManageAdapter extends ArrayAdapter<Category>
	{
		ManageAdapter()
		{
			super(ManageActivity.this, R.layout.row, listContent);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Reuses a recycled row when Android supplies one and inflates R.layout.row only
			// otherwise.
			if (convertView == null)
				row = getLayoutInflater().inflate(R.layout.row, parent, false);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			String label = "";
			String iconName = "";

			// Hex ID of the default template, compared below to mark that template's row.
			String defaultID = DataController.getInstance().getOption(
					"DefaultTemplate");

			if (mode == MANAGE_CATEGORIES_MODE)
			{
				label = ((Category) listContent.get(position)).name;
				iconName = "yellowclosed";
			}
			else if (mode == MANAGE_TYPES_MODE)
			{
				label = ((Category) listContent.get(position)).name;
				iconName = "blueclosed";
			}
			else if (mode == MANAGE_TEMPLATES_MODE)
			{
				Template t = (Template) listContent.get(position);
				// Template icons are resolved by name from the icon number, e.g. iconId 4 gives
				// "icon4".
				iconName = "icon" + t.iconId;
				label = t.name;

				if (defaultID.equals(t.id.toHexString()))
					label += "  (Default)";
			}
			
			TextView centerLabel = (TextView) row.findViewById(R.id.label);
			centerLabel.setText(label);
			icon.setImageResource(getResId(iconName));

			icon.setPadding(12, 0, 25, 0);

			row.setPadding(2, 10, 0, 10);

			return (row);
		}
	}

	/**
	 * Orders rows by toString() ignoring case, so "bank" sorts before "Card".
	 */
	public class ComparatorByName implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			String s0 = arg0.toString().toLowerCase();
			String s1 = arg1.toString().toLowerCase();

			return s0.compareTo(s1);
		}
	}

	/**
	 * Rebuilds listContent from DataController, always skipping entries with a nonzero deleteTime,
	 * then sorts by name.
	 */
	public void buildList()
	{
		listContent.removeAllElements();

		if (mode == MANAGE_CATEGORIES_MODE)
		{
			ArrayList<Category> categories = DataController.getInstance()
					.getCategoryList();
			for (int n = 0; n < categories.size(); n++)
			{
				Category category = categories.get(n);
				// Top-level categories are the Category entries with no parent.
				if (category.parentId != null) continue;
				if (category.deleteTime != 0) continue;
				listContent.add(category);
			}
		}
		else if (mode == MANAGE_TYPES_MODE)
		{
			ArrayList<Category> categories = DataController.getInstance()
					.getCategoryList();
			for (int n = 0; n < categories.size(); n++)
			{
				Category category = categories.get(n);
				if (category.parentId == null) continue;
				if (category.deleteTime != 0) continue;
				
				// In select mode only types under _parentID are offered; otherwise every type of
				// every category is listed.
				if (type != SELECT_TYPE)
					listContent.add(category);
				else
				{
					if (category.parentId.equals(_parentID))
						listContent.add(category);
				}
			}
		}
		else
		{
			ArrayList<Template> templates = DataController.getInstance()
					.getTemplateList();
			for (int n = 0; n < templates.size(); n++)
			{
				Template template = templates.get(n);
				if (template.deleteTime != 0) continue;
				listContent.add(template);
			}
		}

		Collections.sort(listContent, new ComparatorByName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		try
		{
			// Cancelled results change nothing. Request codes: 100 edits and 101 adds a category,
			// 200 edits and 201 adds a type, 300 returns from editing and 301 from adding a
			// template.
			if (resultCode == RESULT_OK)
			{
				Bundle extras = intent.getExtras();
				if (requestCode == 100)
				{
					Category category = (Category) listContent.get(_position);
					String result = extras.getString("LabelResult");
					if (result != null)
					{
						category.name = result;
						// Timestamps are stored in whole seconds, e.g. 12,345 ms becomes 12.
						category.modifiedTime = System.currentTimeMillis() / 1000;
						DataController.getInstance().updateCategory(category);
					}

					// When the editor reports "refresh" = "yes", the list is rebuilt from
					// DataController and the caller will be told to refresh too.
					String fromDelete = extras.getString("refresh");
					if (fromDelete.equals("yes"))
					{
						_needRefresh = true;
						buildList();
					}
				}
				else if (requestCode == 101)
				{
					Category category = new Category();
					// A new category gets a fresh ID and no parent, which makes it top-level.
					category.id = Utils.getUniqueID();
					category.name = extras.getString("LabelResult");
					category.createdTime = System.currentTimeMillis() / 1000;
					category.modifiedTime = System.currentTimeMillis() / 1000;
					DataController.getInstance().addCategory(category);

					_needRefresh = true;
					buildList();
				}
				else if (requestCode == 200)
				{
					Category category = (Category) listContent.get(_position);

					String name = extras.getString("value");
					String parentUID = extras.getString("parent");

					if (parentUID != null && name != null)
					{
						category.name = name;
						// The editor may move the type to another category, so the parent is
						// replaced from the returned hex ID.
						category.parentId = new ID(parentUID);
						category.modifiedTime = System.currentTimeMillis() / 1000;
						DataController.getInstance().updateCategory(category);
					}

					String fromDelete = extras.getString("refresh");
					if (fromDelete.equals("yes"))
					{
						_needRefresh = true;
						buildList();
					}
				}
				else if (requestCode == 201)
				{
					Category category = new Category();
					category.id = Utils.getUniqueID();
					category.name = extras.getString("value");
					category.parentId = new ID(extras.getString("parent"));
					category.createdTime = System.currentTimeMillis() / 1000;
					category.modifiedTime = System.currentTimeMillis() / 1000;
					DataController.getInstance().addCategory(category);

					_needRefresh = true;
					buildList();
				}
				else if (requestCode == 300)
				{
					// Template results carry no data to save here; the list is only rebuilt when
					// "refresh" is "yes".
					String fromDelete = extras.getString("refresh");
					if (fromDelete.equals("yes"))
					{
						_needRefresh = true;
						buildList();
					}
				}
				else if (requestCode == 301)
				{
					_needRefresh = true;
					buildList();
				}

				// Forces visible rows to redraw from the rebuilt listContent.
				ListView lv = getListView();
				lv.invalidateViews();

				// Sends a local broadcast after every successful result so other registered
				// components can react to the change.
				Intent dataChanged = new Intent("");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dataChanged);
			}
		}
		catch (Exception e)
		{
			// Any exception while applying a result is reported as a message rather than ending
			// the activity.
			showMessage("Manage Activity: Error: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a loaded DataController there is nothing to list, so the activity closes at
		// once.
		if (DataController.getInstance() == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.manage);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Both extras are passed as decimal strings, e.g. "1" for types mode; a missing or
		// non-numeric value throws here.
		mode = Integer.parseInt(extras.getString("mode"));
		type = Integer.parseInt(extras.getString("type"));

		if (mode == MANAGE_TYPES_MODE)
		{
			if (type == SELECT_TYPE)
				_parentID = new ID(extras.getString("parent"));
		}

		// Fills listContent before the adapter built over it is attached.
		buildList();

		ArrayAdapter adapter = new ManageAdapter();
		setListAdapter(adapter);
		ListView lv = getListView();

		lv.setSelector(R.drawable.selector);

		lv.setItemsCanFocus(true);

		if (mode == MANAGE_TYPES_MODE)
			setTitle(getResources().getString(R.string.manage_types_menu));
		else if (mode == MANAGE_CATEGORIES_MODE)
			setTitle(getResources().getString(R.string.manage_categories_menu));
		else if (mode == MANAGE_TEMPLATES_MODE)
			setTitle(getResources().getString(R.string.manage_templates_menu));
		
		// The action bar's Up arrow arrives as android.R.id.home in onOptionsItemSelected.
		if (getActionBar() != null)
		{
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, ADD_ID, Menu.NONE, "Add").setIcon(R.drawable.ic_add_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, INFO_ID, Menu.NONE, "Info").setIcon(android.R.drawable.ic_menu_info_details);

		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * Back returns RESULT_OK with the refresh flag, the same result the Up arrow gives, instead of
	 * the default cancelled result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			intent.putExtra("refresh", _needRefresh ? "yes" : "no");
			setResult(RESULT_OK, intent);
			finish();
			return (true);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		_position = position;
		// In select mode the tapped object is returned under "Category", "Type" or "Template" and
		// the screen closes.
		if (type == SELECT_TYPE)
		{
			if (mode == MANAGE_CATEGORIES_MODE)
			{
				Category category = (Category) listContent.get(position);

				Intent intent = new Intent();
				intent.putExtra("Category", category);
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (mode == MANAGE_TYPES_MODE)
			{
				Category t = (Category) listContent.get(position);

				Intent intent = new Intent();
				intent.putExtra("Type", t);
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (mode == MANAGE_TEMPLATES_MODE)
			{
				Template template = (Template) listContent.get(position);

				Intent intent = new Intent();
				intent.putExtra("Template", template);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if (mode == MANAGE_CATEGORIES_MODE)
		{
			Category category = (Category) listContent.get(position);
			
			// The built-in unfiled category cannot be renamed, so no editor opens for it.
			if (category.id.equals(DataController.UNFILED_CATEGORY.id))
			{
				showMessage(getResources().getString(R.string.no_change_unfiled_category));
				return;
			}
			
			Intent intent = new Intent();
			intent.putExtra("caption", getResources().getString(R.string.category_name_hint));
			intent.putExtra("value", category.name);
			intent.putExtra("id", category.id.toHexString());
			intent.setClass(this, CategoryActivity.class);
			startActivityForResult(intent, 100);
		}
		else if (mode == MANAGE_TYPES_MODE)
		{
			Category category = (Category) listContent.get(position);
			
			if (category.id.equals(DataController.UNFILED_TYPE.id))
			{
				showMessage(getResources().getString(R.string.no_change_unfiled_type));
				return;
			}
			
			Intent intent = new Intent();
			intent.putExtra("value", category.name);
			// The current parent is passed so the editor can show or change it; request code 200
			// reads the new one back.
			intent.putExtra("parent", category.parentId.toHexString());
			intent.putExtra("id", category.id.toHexString());
			intent.setClass(this, TypeActivity.class);
			startActivityForResult(intent, 200);
		}
		else if (mode == MANAGE_TEMPLATES_MODE)
		{
			Template template = (Template) listContent.get(position);
			Intent intent = new Intent();
			intent.putExtra("Template", template);
			intent.setClass(this, TemplateActivity.class);
			startActivityForResult(intent, 300);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			
		case android.R.id.home:
		{
			Intent intent = new Intent();
			intent.putExtra("refresh", _needRefresh ? "yes" : "no");
			setResult(RESULT_OK, intent);
			finish();
		}
		break;
		
		case ADD_ID:
		{
			// Add opens the same editors with an empty value; a new type goes under _parentID, or
			// under the unfiled category when no parent was given.
			if (mode == MANAGE_CATEGORIES_MODE)
			{
				Intent intent = new Intent();
				intent.putExtra("caption", getResources().getString(R.string.new_category_name_hint));
				intent.putExtra("value", "");
				intent.setClass(this, CategoryActivity.class);
				startActivityForResult(intent, 101);
			}
			else if (mode == MANAGE_TYPES_MODE)
			{
				Intent intent = new Intent();
				intent.putExtra("value", "");

				if (_parentID != null)
					intent.putExtra("parent", _parentID.toHexString());
				else
					intent.putExtra("parent",
							DataController.UNFILED_CATEGORY.id.toHexString());

				intent.setClass(this, TypeActivity.class);
				startActivityForResult(intent, 201);
			}
			else if (mode == MANAGE_TEMPLATES_MODE)
			{
				Intent intent = new Intent(this, TemplateActivity.class);
				startActivityForResult(intent, 301);
			}
		}
		break;
		
		case INFO_ID:
		{
			// Counts use the same filters as buildList's unfiltered lists: no parent for
			// categories, a parent for types, and a zero delete time for everything.
			int catCount = 0;
			ArrayList<Category> categories = DataController.getInstance().getCategoryList();
			for (int n = 0; n < categories.size(); n++)
			{
				Category category = categories.get(n);
				if (category.parentId != null)
					continue;
				if (category.deleteTime != 0)
					continue;
				catCount++;
			}
			
			int typeCount = 0;
			categories = DataController.getInstance().getCategoryList();
			for (int n = 0; n < categories.size(); n++)
			{
				Category category = categories.get(n);
				if (category.parentId == null)
					continue;
				if (category.deleteTime != 0)
					continue;
				typeCount++;
			}
			
			int templateCount = 0;
			ArrayList<Template> templates = DataController.getInstance()
					.getTemplateList();
			for (int n = 0; n < templates.size(); n++)
			{
				Template template = templates.get(n);
				if (template.deleteTime != 0) continue;
				templateCount++;
			}
			
			int itemCount = 0;
			ArrayList<Item> items = DataController.getInstance().getItemList();
			for (int n = 0; n < items.size(); n++)
			{
				Item listItem = items.get(n);
				if (listItem.getDeleteTime() != 0) continue;
				itemCount++;
			}
			
			// Each line is a label from string resources, a colon and the count.
			String info = getResources().getString(R.string.categories) + ": " + catCount + "\n" + 
					getResources().getString(R.string.types) + ": " + typeCount + "\n" + 
					getResources().getString(R.string.templates) + ": " + templateCount + "\n" + 
					getResources().getString(R.string.items) + ": " + itemCount;
			
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("DataVault Info");		
			dialog.setMessage(info);
			dialog.setIcon(R.drawable.appicon);
			// The OK button only dismisses the dialog.
			dialog.setButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
			dialog.show();
		}
		break;
		}

		// Every menu selection is reported as handled, including ones not matched above.
		return (true);
	}
}
