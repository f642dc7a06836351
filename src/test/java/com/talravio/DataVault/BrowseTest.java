/*
 * Checks the main list: tree and flat views, the expanded state, the search settings, and adding,
 * copying and deleting items and applying templates. rows() turns the host's screen dump into one
 * caption per line so asserts can compare plain text. find() types into the search field and
 * counts those lines. Options set through dc().updateOption apply from the next search, while view
 * options are shown again only after restart(), which starts the app anew and signs in.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SearchView;

import com.talravio.host.Host;

import org.junit.Test;

public class BrowseTest extends AppTest {
	/** A new start of the app and sign-in: the main screen reads its options anew. */
	void restart() {
		host = Host.start();
		host.type("pwd1", PWD);
		host.tap("Sign in");
	}

	/** The rows of the main list, one a line. */
	String rows() {
		String s = host.screen();
		// Keeps what follows "list:", drops the empty marker and strips each row's index and
		// check-box prefix; for example "    2: [ ] Credit Cards" becomes "Credit Cards".
		return s.substring(s.indexOf("list:") + 5).replace("(empty)", "").replaceAll("(?m)^ +\\d+: \\[.\\] ", "").trim();
	}

	int find(String text) {
		host.type("search", text);
		// Splitting an empty string still gives one element, so an empty list is counted as 0
		// first.
		return rows().isEmpty() ? 0 : rows().split("\n").length;
	}

	static Item item(String caption) {
		for (Item i : dc().getItemList()) if (i.getCaption().equals(caption)) return i;
		// Fails the test rather than returning null, so callers can chain getters on the result.
		throw new AssertionError("no item " + caption);
	}

	@Test
	public void treeListAndExpansionAreKeptAsOptions() throws Exception {
		host.menu("Tree/List");
		assertTrue(rows().startsWith("Business\nBank Accounts\nCredit Cards\nMaster Card (sample)"));
		host.menu("Expand/Collapse"); // ListExpanded was 0: everything opens
		host.menu("Expand/Collapse"); // and now closes
		restart();
		// After a restart the tree shows only the three top categories, so the collapsed state was
		// stored.
		assertEquals("Business\nPersonal\nUnfiled", rows());
		host.tap("Personal"); // opens one category, its types stay closed
		assertEquals("Business\nPersonal\nBank Accounts\nCredit Cards\nHealth\nIdentification\nInsurance\nLogins\nTravel\nUnfiled", rows());
		host.menu("Tree/List");
		host.menu("Expand/Collapse"); // the flat list shows two fields a row
		restart();
		// The flat, expanded list shows each item with its first two fields.
		assertTrue(rows().startsWith("Checking Account (sample) | [Bank: Your Information Here] | [Account Number:]"));
		reload();
		assertEquals("0", dc().getOption("TreeView"));
		assertEquals("1", dc().getOption("ListExpanded"));
		// Each category keeps its own expanded flag in the database.
		assertEquals(false, dc().getCategory(DataController.BUSINESS_CATEGORY.id).expanded);
		assertEquals(true, dc().getCategory(DataController.PERSONAL_CATEGORY.id).expanded);
	}

	@Test
	public void searchFollowsSearchSettings() throws Exception {
		host.menu("Search");
		assertEquals(1, find("VISA"));
		assertEquals("Visa (sample)", rows());
		assertEquals(0, find("routing")); // a label: labels are off
		dc().updateOption("SearchInLabels", "1");
		// With SearchInLabels on, "routing" matches only the checking account sample.
		assertEquals(1, find("routing"));
		assertEquals("Checking Account (sample)", rows());
		assertEquals(0, find("information")); // every first value
		dc().updateOption("SearchInValues", "1");
		assertEquals(8, find("information"));
		// Item 56 is the one the memo search returns below, Membership (sample).
		dc().getItem(new ID(56)).setMemo("gold member");
		assertEquals(0, find("gold"));
		dc().updateOption("SearchInMemo", "1");
		assertEquals(1, find("gold"));
		assertEquals("Membership (sample)", rows());
		dc().updateOption("SearchInCaption", "0");
		// With captions off, "visa" no longer matches; captions are turned back on before the tree
		// check.
		assertEquals(0, find("visa"));
		dc().updateOption("SearchInCaption", "1");
		host.menu("Tree/List");
		find("visa");
		// In tree view a match is shown under its category and type.
		assertEquals("Personal\nCredit Cards\nVisa (sample)", rows());
		// Typing alone searches only with QuickSearch on.
		SearchView sv = (SearchView) shadowOf(host.top()).getOptionsMenu().findItem(MainTabletActivity.SEARCH_ID).getActionView();
		// The second argument false sets the text without submitting it, so only QuickSearch can
		// start a search here.
		sv.setQuery("login", false);
		assertTrue(rows().endsWith("Visa (sample)"));
		dc().updateOption("QuickSearch", "1");
		sv.setQuery("mail", false);
		assertEquals("Personal\nLogins\nEmail (sample)", rows());
		host.menu("Expand/Collapse"); // closes all and drops the search
		assertEquals("Business\nPersonal\nUnfiled", rows());
	}

	@Test
	public void addDuplicateDeleteAndTemplates() throws Exception {
		// With a default template set, Add item opens the new item at once, without the template
		// list.
		dc().updateOption("DefaultTemplate", DataController.VISA_TEMPLATE.id.toHexString());
		host.menu("Add item"); // the default template, no list
		host.tap("label");
		host.type("value", "Gold card");
		host.menu("Done");
		// The second Done saves the same new item again, so only one "Gold card" exists for item()
		// to find.
		host.tap("memo"); // a second save of the new item
		host.type("value", "note");
		host.menu("Done");
		host.back();
		reload();
		assertEquals("Expiration Date", item("Gold card").getLabels()[2]);
		// The third label and icon 23 come from the Visa template.
		assertEquals(23, item("Gold card").getIconID());
		assertTrue(item("Gold card").getCreatedTime() > 0);
		host.tap("Gold card");
		host.tap("copyButton");
		assertTrue(host.screen().contains("Create a copy of this item?"));
		host.dialog("Yes");
		// The asserts below show that this applies the Login template to the copy, the item shown
		// after copying.
		host.menu("Template");
		host.tap("Login");
		host.back();
		assertTrue(rows().contains("Gold card\nGold card (copy)\n"));
		host.tap("Gold card");
		host.menu("Delete");
		host.dialog("Yes");
		// The deleted Gold card leaves the list, and the copy stays.
		assertTrue(rows().contains("\nGold card (copy)\n"));
		reload();
		// Deleting only sets a delete time, and the item stays in the list that item() searches.
		assertTrue(item("Gold card").getDeleteTime() > 0);
		assertEquals("Username", item("Gold card (copy)").getLabels()[1]);
		assertEquals(0, item("Gold card (copy)").getDeleteTime());
		dc().updateOption("DefaultTemplate", "");
		host.menu("Add item");
		host.dialog("Note"); // from the template list
		host.tap("deleteButton");
		host.dialog("Yes");
		reload();
		// Deleting the unnamed Note item still leaves a stored record with a delete time, so the
		// item was saved when it was created.
		assertEquals("Subject", item("").getLabels()[0]);
		assertTrue(item("").getDeleteTime() > 0);
	}
}
