/*
 * Shows the vault's categories and items as one list, either as a collapsible three-level tree or
 * as a flat list of items, and drives the detail pane or detail activity. buildTree copies the
 * DataController data into the tree field. refreshTree or refreshList then fills
 * filteredListContent, which is the list the adapter reads. The search text, the four search-scope
 * flags and isListExpanded all shape that list, so after changing any of them refresh must run
 * before the adapter is notified. View options and category expanded states are written back
 * through DataController so they persist.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MasterFragment extends ListFragment {

	/**
	 * Static, so every instance of this fragment shares one adapter, and each onCreateView
	 * replaces it.
	 */
	protected static ItemAdapter itemAdapter;
	/**
	 * Root nodes are vaults, their children are types and the types' children are items; it is
	 * filled only by buildTree.
	 */
	private ArrayList<TreeItem> tree=new ArrayList<TreeItem>();
	/**
	 * Every row reachable through expanded categories, including hidden ones, before the hidden
	 * rows are dropped.
	 */
	private ArrayList<TreeItem> listContent=new ArrayList<TreeItem>();
	/**
	 * The rows actually shown; the adapter wraps this same list object, so it must be refilled in
	 * place and never reassigned.
	 */
	private ArrayList<TreeItem> filteredListContent=new ArrayList<TreeItem>();
	public boolean isTreeState;
	public boolean isListExpanded=true;
	private String _lastSearchQuery="";
    private boolean searchInCaptionState=false;
    private boolean searchInLabelsState=false;
    private boolean searchInValuesState=false;
    private boolean searchInMemoState=false;

    /**
     * Looks up the drawable field by name through reflection, for example "blueopen" resolves to
     * R.drawable.blueopen, and returns -1 when no such field exists.
     */
    public static int getResId(String drawableName) {
		try {
			return R.drawable.class.getField(drawableName).getInt(null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// Build tree from data source
	public void buildTree() {
		// Clears the tree first so repeated calls rebuild it rather than append to it.
		tree.clear();
		ArrayList<Category> vaults=DataController.getInstance().getCategoryList();
		for (int i=0;i<vaults.size();i++) {
			Category vault=vaults.get(i);
			// Only top-level categories that are not deleted become roots; categories with a
			// parent are reached through getTypeList instead.
			if (vault.parentId==null && vault.deleteTime==0) {
				TreeItem vaultItem=new TreeItem();
				vaultItem.children=new ArrayList<TreeItem>();
				vaultItem.category=vault;
				ArrayList<Category> types=DataController.getInstance().getTypeList(vault.id);
				for (int j=0;j<types.size();j++) {
					Category type=types.get(j);
					if (type.deleteTime==0) {
						TreeItem typeItem=new TreeItem();
						typeItem.children=new ArrayList<TreeItem>();
						typeItem.category=type;
						ArrayList<Item> items=DataController.getInstance().getItemList(type.id);
						for (int k=0;k<items.size();k++) {
							Item item=items.get(k);
							TreeItem itemItem=new TreeItem();
							itemItem.item=item;
							typeItem.children.add(itemItem);
						}
						// Each level is sorted on its own, so items sort within their type and
						// types sort within their vault.
						Collections.sort(typeItem.children, new ComparatorByName());
						vaultItem.children.add(typeItem);
					}
				}
				Collections.sort(vaultItem.children, new ComparatorByName());
				tree.add(vaultItem);
			}
		}
		Collections.sort(tree, new ComparatorByName());
	}

	// Class to sort TreeItem in array by name
	public class ComparatorByName implements Comparator<TreeItem> {
		/**
		 * Compares toString in lower case, so "bank" and "Bank" count as equal and
		 * Collections.sort, being stable, keeps their incoming order.
		 */
		public int compare(TreeItem i1, TreeItem i2) {
			String s1=i1.toString().toLowerCase();
			String s2=i2.toString().toLowerCase();
			return s1.compareTo(s2);
		}
	}

	// Adapter rendering tree items as list rows
	class ItemAdapter extends ArrayAdapter<TreeItem> {
		/**
		 * Backed by filteredListContent, so refilling that list and calling notifyDataSetChanged
		 * updates the rows.
		 */
		ItemAdapter() {
			super(getActivity(), R.layout.row, filteredListContent);
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			// The layout is chosen only when a row is inflated, so a recycled row keeps its old
			// layout; this is why mode changes set the adapter again, which discards recycled
			// rows.
			if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                int resId=R.layout.row;
                // Flat mode with expanded rows uses row2, the layout that has the extra field
                // lines label2 and label3.
                if (!isTreeView() && isListExpanded) resId=R.layout.row2;
                convertView= inflater.inflate(resId, parent, false);
			}
			convertView.setPadding(0, 2, 0, 2);

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			String label1="";
			String iconName="";
			TreeItem treeItem=filteredListContent.get(position);
			if (treeItem.category!=null) {
				label1 = treeItem.category.toString();
				// Vault folders are yellow and type folders are blue, and each has an open and a
				// closed icon that follows the expanded flag.
				if (!treeItem.category.expanded) {
					if (treeItem.category.parentId!=null) iconName = "blueclosed";
					else iconName = "yellowclosed";
				} else {
					if (treeItem.category.parentId!=null) iconName = "blueopen";
					else iconName = "yellowopen";
				}
				// Left padding shows the depth: vaults at 1, types at 32 and items at 64 in the
				// tree, or 2 in the flat list.
				if (treeItem.category.parentId==null) icon.setPadding(1, 0, 20, 0);
				else icon.setPadding(32, 0, 20, 0);
			}
			else {
				label1 = treeItem.item.getCaption();
				// The item icon is named from its icon ID, so ID 5 resolves to the drawable named
				// "icon5".
				iconName = "icon"+treeItem.item.getIconID();
				if (!isTreeView()) icon.setPadding(2, 0, 20, 0);
				else icon.setPadding(64, 0, 20, 0);
			}
			TextView label=(TextView)convertView.findViewById(R.id.label);
			if (label!=null) label.setText(label1);
			TextView label2=(TextView)convertView.findViewById(R.id.label2);
			if (label2!=null) {
				if (treeItem.item!=null) {
					// Bit 0 of _mask hides the first field's value and bit 1 hides the second, so
					// _mask 2 shows the first value and stars for the second.
					if ((treeItem.item._mask&1)!=0) label2.setHint(" "+treeItem.item._labels[0]+": * * * * *");
					else label2.setHint(" "+treeItem.item._labels[0]+": "+treeItem.item._values[0]);
				}
				// label2 is set for every row but is shown only in flat mode.
				if (isTreeView()) label2.setVisibility(View.GONE);
				else label2.setVisibility(View.VISIBLE);
			}
			TextView label3=(TextView)convertView.findViewById(R.id.label3);
			if (label3!=null && treeItem.item!=null) {
				if ((treeItem.item._mask&2)!=0) label3.setHint(" "+treeItem.item._labels[1]+": * * * * *");
				else label3.setHint(" "+treeItem.item._labels[1]+": "+treeItem.item._values[1]);
			}
			icon.setImageResource(getResId(iconName));
			return convertView;
		}
	}

	// Collapse all or expand all
	public void expandAction() throws Exception {
		// Clearing the search text means the rebuilt list shows everything and not just the
		// earlier matches.
		_lastSearchQuery="";
		// The flag is flipped and saved as the option "ListExpanded", "1" or "0", which
		// onCreateView reads back on the next start.
		if (isListExpanded) {
			isListExpanded=false;
			DataController.getInstance().updateOption("ListExpanded", "0");
		} else {
			isListExpanded=true;
			DataController.getInstance().updateOption("ListExpanded", "1");
		}
		if (!isTreeView()) {
			refreshList();
			getListView().setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
		} else {
			// In tree mode the flag is copied onto every vault and type before rebuilding; in flat
			// mode it only changes which row layout is used.
			expandTree();
			refreshTree();
			getListView().setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
		}
	}

	public void expandTree() throws Exception {
		for (int i=0;i<tree.size();i++) {
			TreeItem t1=tree.get(i);
			// Each change is saved through saveCategory, so a failing save stops the loop with
			// some categories already changed.
			t1.category.expanded=isListExpanded;
			DataController.getInstance().saveCategory(t1.category);
			for (int j=0;j<t1.children.size();j++) {
				TreeItem t2=t1.children.get(j);
				t2.category.expanded=isListExpanded;
				DataController.getInstance().saveCategory(t2.category);
			}
		}
	}

	public int getCurrentItem() {
		return getListView().getCheckedItemPosition();
	}

	/**
	 * Lower-cases both strings and tests for a substring, so an empty search string always
	 * matches.
	 */
	public boolean containsIgnoreCase(String s1,String search) {
		return s1.toLowerCase().indexOf(search.toLowerCase())!=-1;
	}

	/**
	 * Returns true on the first enabled field that contains the text, in the order caption,
	 * labels, values, memo; with every scope flag off nothing matches.
	 */
	boolean isItemContainsSearchText(Item item,String searchStr) {
		if (searchInCaptionState) {
			if (item.getCaption().toLowerCase().contains(searchStr.toLowerCase())) return true;
		}
		if (searchInLabelsState) {
			String [] labels = item.getLabels();
			for (int i=0;i<labels.length;i++) {
				if (labels[i].toLowerCase().contains(searchStr.toLowerCase())) return true;
			}
		}
		if (searchInValuesState) {
			String [] values = item.getValues();
			for (int i=0;i<values.length;i++) if (values[i].toLowerCase().contains(searchStr.toLowerCase())) return true;
		}
		if (searchInMemoState) {
			if (item.getMemo().toLowerCase().contains(searchStr.toLowerCase())) return true;
		}
		return false;
	}

    public boolean isTreeView() {
		return isTreeState;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Selects the first row once the activity exists, so a side-by-side detail pane starts
        // filled.
        setCurrentItem(0);
    }

	@Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View view = inflator.inflate(R.layout.main, container, false);
		// The fragment is kept across configuration changes, so the tree and list fields survive
		// rotation.
		setRetainInstance(true);

		try {
			// "TimeOut" is handed over as a number; an empty or missing option leaves the
			// application's default.
			String timeout=DataController.getInstance().getOption("TimeOut");
			if (timeout!=null && !timeout.equals(""))
				((DataVaultApp)getActivity().getApplication()).setTimeout(Integer.parseInt(timeout));
			timeout=DataController.getInstance().getOption("TimeOutAction");
			// "TimeOutAction" equal to "0" turns the lock action on, and any other value or none
			// turns it off.
			if (timeout!=null && timeout.equals("0"))
				((DataVaultApp)getActivity().getApplication()).setLockAction(true);
			else
				((DataVaultApp)getActivity().getApplication()).setLockAction(false);
			timeout=DataController.getInstance().getOption("LockTime");
			if (timeout!=null && !timeout.equals(""))
				((DataVaultApp)getActivity().getApplication()).setLockTime(Integer.parseInt(timeout)*1000);

			timeout=DataController.getInstance().getOption("TreeView");
			if (timeout!=null && timeout.equals("1")) isTreeState=true;
			else isTreeState=false;
			timeout=DataController.getInstance().getOption("ListExpanded");
			if (timeout!=null && timeout.equals("1")) isListExpanded=true;
			else isListExpanded=false;
			// The adapter must exist before refresh, which notifies it.
			itemAdapter=new ItemAdapter();
			setListAdapter(itemAdapter);
			buildTree();
			refresh();
		} catch (Exception e) {
			showAlert("MasterFeagment.onCreate: Error:"+e.getMessage());
		}
		return view;
    }

	// Handle click on list row
	@Override
	public void onListItemClick(ListView l,View v,int position,long id) {
		try {
			DetailFragment viewer=(DetailFragment)getFragmentManager().findFragmentById(R.id.frag_detail);
			// The row is looked up in filteredListContent, the same list the adapter shows, so
			// position matches what was tapped.
			TreeItem element=filteredListContent.get(position);
			if (element.item!=null) {
				if (viewer!=null && viewer.isInLayout()) viewer.hide(false);
				viewAction(element.item);
			} else {
				// In flat mode every row is an item, so category taps are handled only in tree
				// mode.
				if (isTreeView()) {
					if (viewer!=null && viewer.isInLayout()) viewer.hide(true);
					if (element.category!=null) {
						// Toggles the category, saves it, and rebuilds the visible rows so its
						// children appear or disappear.
						if (element.category.expanded) element.category.expanded=false;
						else element.category.expanded=true;
						DataController.getInstance().saveCategory(element.category);
						refreshTree();
						itemAdapter.notifyDataSetChanged();
						l.invalidateViews();
					}
				}
			}
		} catch (Exception e) {
			showAlert("MasterFragment.onListItemClick: Error: "+e);
		}
	}

	// Refresh master list
	public void refresh() {
		if (!isTreeView()) refreshList();
		else refreshTree();
		itemAdapter.notifyDataSetChanged();
	}

	// Refresh detail window
	public void refreshDetails() {
		// Re-applies the checked row so the detail view reloads its item.
		setCurrentItem(getCurrentItem());
	}

	// Refresh detail window on the row of the item with that ID, or on the checked row if it is not listed
	public void refreshDetails(ID itemID) {
		int position=getCurrentItem();
		for (int i=0;i<filteredListContent.size();i++) {
			Item item=filteredListContent.get(i).item;
			// Keeps scanning after a match, so if the ID appears more than once the last row wins.
			if (item!=null && item.getID().equals(itemID)) position=i;
		}
		setCurrentItem(position);
	}

	// Refresh master list in simple mode (non tree)
	public void refreshList() {
		filteredListContent.clear();
		ArrayList<Item> items=DataController.getInstance().getItemList();
		for (int i=0;i<items.size();i++) {
			Item item=items.get(i);
			// Items with a nonzero delete time are skipped.
			if (item._deleteTime==0) {
				TreeItem element=new TreeItem();
				element.item=item;
				// An empty query keeps every item, whatever the scope flags.
				if (isItemContainsSearchText(item,_lastSearchQuery) || _lastSearchQuery.equals(""))
					filteredListContent.add(element);
			}
		}
		Collections.sort(filteredListContent,new ComparatorByName());
	}

	// Refresh master list in tree mode
	public void refreshTree() {
		listContent.clear();
		filteredListContent.clear();
		for (int i=0;i<tree.size();i++) {
			TreeItem t1=tree.get(i);
			// With a search active every node starts hidden, and a vault or type becomes visible
			// only when an item under it matches.
			if (_lastSearchQuery.equals("")) t1.isHidden=false;
			else t1.isHidden=true;
			listContent.add(t1);
			// Children of collapsed categories are never looked at, so search forces everything
			// open first.
			if (t1.category.expanded) {
				for (int j=0;j<t1.children.size();j++) {
					TreeItem t2=t1.children.get(j);
					if (_lastSearchQuery.equals("")) t2.isHidden=false;
					else t2.isHidden=true;
					listContent.add(t2);
					if (t2.category.expanded) {
						for (int k=0;k<t2.children.size();k++) {
							TreeItem t3=t2.children.get(k);
							t3.isHidden=true;
							listContent.add(t3);
							// A match reveals its vault and type as well. For example, a query
							// that matches one item in vault A and type T shows A, T and that
							// item, but no other type of A.
							if (isItemContainsSearchText(t3.item,_lastSearchQuery) || _lastSearchQuery.equals("")) {
								t1.isHidden=false;
								t2.isHidden=false;
								t3.isHidden=false;
							}
						}
					}
				}
			}
		}
		for (int i=0;i<listContent.size();i++) {
			TreeItem t1=listContent.get(i);
			if (!t1.isHidden) filteredListContent.add(t1);
		}
	}

	// Search in listContent and fill element in filteredContent
	public void search(String searchText) {
		Log.d("DataVault","Read search settings....");
        // The four scope options are read again on each search, so changes in settings apply to
        // the next query without reloading.
        String searchInCaption = DataController.getInstance().getOption("SearchInCaption");
        if (searchInCaption!=null && searchInCaption.equals("1")) searchInCaptionState=true;
        else searchInCaptionState=false;
        searchInCaption = DataController.getInstance().getOption("SearchInLabels");
        if (searchInCaption!=null && searchInCaption.equals("1")) searchInLabelsState=true;
        else searchInLabelsState=false;
        searchInCaption = DataController.getInstance().getOption("SearchInValues");
        if (searchInCaption!=null && searchInCaption.equals("1")) searchInValuesState=true;
        else searchInValuesState=false;
        searchInCaption = DataController.getInstance().getOption("SearchInMemo");
        if (searchInCaption!=null && searchInCaption.equals("1")) searchInMemoState=true;
        else searchInMemoState=false;
		try {
			_lastSearchQuery=searchText;
			if (isTreeView()) {
				// Opening all categories lets matches inside collapsed ones be found by
				// refreshTree, and it also saves them as expanded.
				isListExpanded=true;
				expandTree();
			}
			refresh();
			// When the first shown row is an item and the detail pane is on screen, that item is
			// shown; a first row that is a category leaves the pane as it was.
			if (filteredListContent.size()>0) {
				TreeItem first=filteredListContent.get(0);
				if (first.item!=null) {
					DetailFragment detail = (DetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
					if (detail != null && detail.isInLayout()) {
						detail.setCurrentItem(first.item);
					}
				}
			}
		} catch (Exception ex) {
			showAlert("MasterFragment.search: Error: "+ex);
		}
	}

	// Set current item with update details window
	public void setCurrentItem(final int position) {
		try {
        	final DetailFragment detailFragment = (DetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
        	// With nothing to show, the detail pane is hidden and the list selection is left
        	// alone.
        	if (detailFragment!=null && filteredListContent.size()<=0) {
        		detailFragment.hide(true);
        		return;
        	}
        	int id=position;
        	// The position is clamped into the list, so -1 becomes 0 and 7 becomes 4 when there
        	// are five rows.
        	if (id<0) id=0;
        	if (id>=filteredListContent.size()) id=filteredListContent.size()-1;
			getListView().clearChoices();
			// Setting the adapter again drops the old checked state and recycled rows before the
			// new selection is made.
			getListView().setAdapter(getListAdapter());
			final int index=id;
			// Posting waits until the list has laid out its new rows, so setSelection and
			// setItemChecked apply to real rows.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					try {
						getListView().requestFocusFromTouch();
						getListView().setSelection(index);
						getListView().setItemChecked(index, true);
						if (filteredListContent == null) return;
						TreeItem element = filteredListContent.get(index);
						if (element != null && element.item != null) {
							if (detailFragment != null && detailFragment.isInLayout()) {
								detailFragment.setCurrentItem(element.item);
							}
						} else if (detailFragment != null) {
							detailFragment.hide(true);
						}
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception e) {
        	showAlert("MasterFeagment.setCurrentItem: "+e.getMessage());
        }
    }

	// Set tree or and item list mode
	public void setTreeState(boolean treeState) {
		// The mode is set before refreshing because refresh and the adapter both read it through
		// isTreeView.
		isTreeState=treeState;
		try {
			if (!isTreeState) {
				refreshList();
				// Saved as the option "TreeView", which onCreateView reads back on the next start.
				DataController.getInstance().updateOption("TreeView", "0");
			} else {
				refreshTree();
				DataController.getInstance().updateOption("TreeView", "1");
			}
			getListView().setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
			getListView().invalidateViews();
			// Switching modes always moves the selection to the first row.
			setCurrentItem(0);
		} catch (Exception e) {
			showAlert("MasterFragment.onClick: Error: "+e);
		}
	}

	// Show alert popup
	void showAlert(String message) {
		// The OK button only closes the dialog.
		AlertDialog alertDialog=new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle("DataVault");
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.appicon);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}});
		alertDialog.show();
	}


	// Run android activity to view item details
	public void viewAction(Item item) throws Exception {
	    	DetailFragment detail = (DetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
	        // A detail pane in this layout shows the item in place; otherwise DetailActivity is
	        // started with the item as the "item" extra and request code 100.
	        if (detail!=null && detail.isInLayout()) {
	        	detail.setCurrentItem(item);
	        } else {
	            Intent intent = new Intent(getActivity(), DetailActivity.class);
	            intent.putExtra("item", item);
                getActivity().startActivityForResult(intent,100);
	        }
	}

}
