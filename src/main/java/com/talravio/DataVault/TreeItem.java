/*
 * A node in a tree of categories and items, displayed by its item's text when it has one and by
 * its category's text otherwise.
 */
package com.talravio.DataVault;

import java.util.ArrayList;

class TreeItem {
	ArrayList<TreeItem> children;
	Category category;
	Item item;
	boolean isHidden = false;
	
	public String toString() {
		if(item != null) {
			return item.toString();
		}
		return category.toString();
	}
}
