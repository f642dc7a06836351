/*
 * Drives the manage screens for categories, types and templates and checks what the database
 * keeps. Types are stored as categories with a parent, so cat() finds both, and it returns null
 * when no name matches. Deleting marks records with a delete time instead of removing them;
 * deleted() checks that mark, and unfiled() checks where an orphaned item went.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

/** J10-J12: categories, types and templates managed from the main screen menu. */
public class ManageTest extends AppTest {
	static Category cat(String name) {
		for (Category c : dc().getCategoryList()) if (c.name.equals(name)) return c;
		return null;
	}

	static boolean deleted(Category c) {
		return c.deleteTime != 0;
	}

	static boolean unfiled(int itemId) {
		Item i = dc().getItem(new ID(itemId));
		return i.getDeleteTime() == 0 && i.getTypeUID().equals(DataController.UNFILED_TYPE.id);
	}

	/** Taps a view that has only a number for an id, and lets the screen it starts open. */
	void click(int id) {
		// Some views have only small numbers as ids, so they are found by id and clicked directly
		// rather than by text.
		host.top().findViewById(id).performClick();
		host.waitIdle();
	}

	/** Picks the parent category in TypeActivity's spinner. */
	void parent(String name) {
		Spinner s = host.top().findViewById(R.id.spinner);
		// Selects the entry whose text equals the name; with no match the selection stays as it
		// was.
		for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(name)) s.setSelection(i);
	}

	void shows(String text) {
		assertTrue(host.screen(), host.screen().contains(text));
	}

	@Test
	public void categoriesAddRenameDelete() throws Exception {
		host.menu("Manage categories");
		host.menu("Add");
		host.type("value", "Home");
		host.menu("Done");
		host.tap("Home");
		host.type("value", "House");
		host.menu("Done");
		host.tap("Business");
		host.tap("del_button");
		shows("This folder is not empty");
		host.dialog("Yes"); // not ticked: its items move to Unfiled
		shows("House");
		reload();
		// The renamed category stays top-level, and no category named Home remains.
		assertNull(cat("House").parentId);
		assertNull(cat("Home"));
		assertTrue(deleted(cat("Business")));
		assertTrue(deleted(dc().getType(DataController.BUSINESS_LOGINS_TYPE.id)));
		// Item 55 lost its Business type and now sits, still live, in Unfiled.
		assertTrue(unfiled(55));
	}

	@Test
	public void categoryProtectionsAndPermanentDelete() throws Exception {
		host.menu("Manage categories");
		host.tap("Unfiled");
		// Unfiled can't be edited, and an unsaved category can't be deleted.
		shows("The Unfiled category cannot be changed.");
		host.dialog("OK");
		host.menu("Add");
		host.tap("del_button");
		shows("This has not been saved yet");
		host.dialog("OK");
		host.back();
		host.tap("Personal");
		host.tap("del_button");
		// Ticking "Delete permanently?" deletes the category's items too, unlike the unticked
		// delete.
		host.dialog("Delete permanently?");
		host.dialog("Yes");
		host.back();
		assertFalse(host.screen().contains("Visa (sample)"));
		reload();
		assertTrue(deleted(cat("Personal")));
		assertTrue(dc().getItem(new ID(20)).getDeleteTime() != 0);
		// The count does not filter on delete time, so the deleted Personal still counts, with
		// Business and Unfiled.
		assertEquals(3, dc().getCategoryList().stream().filter(c -> c.parentId == null).count());
	}

	@Test
	public void typesAddRenameMoveDelete() throws Exception {
		host.menu("Manage types");
		host.tap("Unfiled");
		shows("The Unfiled type cannot be changed.");
		host.dialog("OK");
		host.menu("Add");
		host.tap("del_button");
		shows("You cannot delete not saved type.");
		host.dialog("OK");
		host.type("value", "Cars");
		// Giving the new record a parent category makes it a type under Personal.
		parent("Personal");
		host.menu("Done");
		host.tap("Inventory");
		host.type("value", "Stock");
		// Renaming and moving happen in one save: Inventory becomes Stock under Personal.
		parent("Personal");
		host.menu("Done");
		host.tap("Travel");
		host.tap("del_button");
		shows("contains items");
		host.dialog("Yes");
		shows("Stock");
		reload();
		assertTrue(cat("Cars").parentId.equals(DataController.PERSONAL_CATEGORY.id));
		assertTrue(cat("Stock").parentId.equals(DataController.PERSONAL_CATEGORY.id));
		assertTrue(deleted(dc().getType(DataController.TRAVEL_TYPE.id)));
		// Item 54 lost the Travel type and moved to Unfiled.
		assertTrue(unfiled(54));
	}

	@Test
	public void templatesAddEditDefaultDeleteInfo() throws Exception {
		host.menu("Manage templates");
		host.menu("Add");
		host.tap("label");
		host.type("value", "Wi-Fi");
		host.menu("Done");
		click(0); // the value of Label1
		host.type("value", "SSID");
		host.menu("Done");
		host.tap("icon");
		// Picks icon 7, which is read back as iconId below.
		click(7);
		host.tap("defaultTemp");
		host.back();
		shows("Wi-Fi  (Default)");
		host.tap("Note");
		host.tap("del_button");
		host.dialog("Yes");
		host.menu("Info");
		// The Java "\\n" matches a backslash followed by n in the screen text; adding Wi-Fi and
		// deleting Note leave the template count at 25.
		shows("Categories: 3\\nTypes: 14\\nTemplates: 25\\nItems: 8");
		reload();
		Template t = null;
		for (Template x : dc().getTemplateList()) if (x.name.equals("Wi-Fi")) t = x;
		assertEquals("SSID", t.values[0]);
		assertEquals(7, t.iconId);
		// The default template is stored as the template id in hex.
		assertEquals(t.id.toHexString(), dc().getOption("DefaultTemplate"));
		// Note is marked deleted, not removed from the list.
		assertTrue(dc().getTemplate(DataController.NOTE_TEMPLATE.id).deleteTime != 0);
	}
}
