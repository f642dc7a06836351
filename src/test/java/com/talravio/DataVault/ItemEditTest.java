/*
 * Edits items through the detail screen and its value editor, both on a normal screen, where
 * details open in DetailActivity, and with the "large" qualifier, where they show in a fragment of
 * MainTabletActivity. Shared helpers run under both configurations, so one sequence of taps covers
 * both layouts. Each field, the name, memo, icon, category and type is edited by tapping it,
 * choosing Edit and saving in ValueActivity with Done. reload() then checks what reached the
 * database.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ItemEditTest extends AppTest {
	/**
	 * Item 20 is the Visa sample, and BrowseTest and DropboxTest use this constant too.
	 */
	static final ID VISA = new ID(20);

	/** Edits name, field 0, memo, icon, category and type of the Visa sample, then checks the stored item. */
	void editVisaAndCheck() throws Exception {
		host.tap("Visa (sample)");
		host.tap("label");
		host.tap("Edit");
		host.type("value", "My Visa");
		host.menu("Done");
		host.tap("Your Information Here");
		host.tap("Edit");
		// Renames the first field's label, sets its value and masks it; the stored mask reads back
		// as 1.
		edit("Bank name", "Acme", true);
		host.tap("memo");
		host.tap("Edit");
		host.type("value", "note");
		host.menu("Done");
		host.tap("icon");
		host.tap("#5");
		host.tap("category");
		host.tap("Edit");
		host.tap("Business");
		// The type is chosen after the category, and the assert below expects the Business Logins
		// type.
		host.tap("type");
		host.tap("Edit");
		host.tap("Logins");
		reload();
		Item it = dc().getItem(VISA);
		assertEquals("My Visa", it.getCaption());
		assertEquals("Bank name", it.getLabels()[0]);
		assertEquals("Acme", it.getValues()[0]);
		assertEquals(1, it.getMask());
		assertEquals("note", it.getMemo());
		assertEquals(5, it.getIconID());
		assertTrue(DataController.BUSINESS_LOGINS_TYPE.id.equals(it.getTypeUID()));
	}

	/** Fills the open ValueActivity and saves. */
	void edit(String label, String value, boolean mask) {
		// A null label keeps the field's current label.
		if (label != null) host.type("label", label);
		host.type("value", value);
		// Ticking the check box masks the value.
		if (mask) host.tap("checkbox");
		host.menu("Done");
	}

	@Test
	public void editItemInDetailActivity() throws Exception {
		editVisaAndCheck();
		// On a normal screen the edits return to DetailActivity, which sits above the main list.
		assertTrue(host.top() instanceof DetailActivity);
		host.back();
		assertTrue(host.top() instanceof MainTabletActivity);
		assertTrue(host.screen().contains("My Visa"));
	}

	@Test
	@Config(qualifiers = "large")
	public void editItemInDetailFragment() throws Exception {
		editVisaAndCheck();
		assertTrue(host.top() instanceof MainTabletActivity);
	}

	@Test
	@Config(qualifiers = "large")
	public void addItemInDetailFragmentOffersTemplates() throws Exception {
		host.menu("Add item");
		// On a large screen Add item opens ManageActivity with the templates to choose from.
		assertTrue(host.top() instanceof ManageActivity);
		host.tap("Visa");
		assertTrue(host.screen().contains("Expiration Date:"));
		host.tap("label");
		host.tap("Edit");
		host.type("value", "Gold card");
		host.menu("Done");
		reload();
		assertEquals("Expiration Date", BrowseTest.item("Gold card").getLabels()[2]);
		assertEquals(23, BrowseTest.item("Gold card").getIconID());
	}

	@Test
	@Config(qualifiers = "large")
	public void addItemInDetailFragmentLeavesTheItemShown() throws Exception {
		host.tap("Visa (sample)");
		// Cloned, so the expected labels stay fixed even if the item's own array is changed in
		// place.
		String[] visaLabels = dc().getItem(VISA).getLabels().clone();
		host.menu("Add item");
		host.tap("Login");
		String screen = host.screen();
		// The new Login item is shown blank in the fragment, while Visa stays stored unchanged.
		assertTrue(screen.contains("0: [x] \n") && screen.contains("[Item name]") && screen.contains("Username:"));
		reload();
		assertEquals("Visa (sample)", dc().getItem(VISA).getCaption());
		assertTrue(Arrays.equals(visaLabels, dc().getItem(VISA).getLabels()));
	}

	@Test
	@Config(qualifiers = "large")
	public void fragmentKeepsSavedItemApartFromTheNextOne() throws Exception {
		host.tap("Visa (sample)");
		host.tap("label");
		host.tap("Edit");
		edit(null, "Visa gold", false);
		host.tap("Email (sample)");
		// Switching to Email must not carry Email's labels into the saved Visa.
		assertEquals("Expires", dc().getItem(VISA).getLabels()[2]);
		host.tap("Visa gold");
		assertTrue(host.screen().contains("Expires:") && !host.screen().contains("Username:"));
	}

	/** Copies, then fills field 0 and three added fields and runs their quick actions. */
	void quickActionsAndCheck() {
		host.tap("Visa (sample)");
		// Copy actions go through the system clipboard, which is read back here.
		ClipboardManager cm = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
		host.tap("Your Information Here");
		host.tap("Copy");
		assertEquals("Your Information Here", cm.getText().toString());
		host.tap("Your Information Here");
		host.tap("Copy without spaces");
		// "Copy without spaces" removes every space before copying.
		assertEquals("YourInformationHere", cm.getText().toString());
		host.tap("Your Information Here");
		host.tap("Edit");
		edit(null, "www.example.com", false);
		host.tap("www.example.com");
		host.tap("Open in browser");
		host.tap("#7");
		edit("Phone", "555-1234", false);
		host.tap("555-1234");
		host.tap("Call");
		host.tap("#8");
		edit("Mail", "me@example.com", false);
		host.tap("me@example.com");
		host.tap("Send email");
		// The web address gains an http scheme, and the at sign of the mail address is
		// percent-encoded in the mailto URI.
		assertEquals(Arrays.asList("started: android.intent.action.VIEW http://www.example.com",
				"started: android.intent.action.CALL tel:555-1234",
				"started: android.intent.action.SENDTO mailto:me%40example.com"), host.started());
		host.tap("#9");
		edit("PIN", "12 34", true);
		// Once this field is added, the add-field row is no longer offered.
		assertTrue(!host.screen().contains("Tap to add a field"));
		// A masked value shows as stars until Unmask is chosen.
		host.tap("* * * * * * *");
		host.tap("Unmask");
		host.tap("12 34");
		host.tap("Mask");
		assertTrue(host.screen().contains("* * * * * * *"));
	}

	@Test
	@Config(qualifiers = "large")
	public void fragmentOffersNewFieldAfterSwitchingItems() throws Exception {
		host.tap("Visa (sample)");
		host.tap("Membership (sample)");
		host.tap("Tap to add a field");
		edit("Code", "X1", false);
		assertTrue(host.screen().contains("[Tap to add a field]"));
		reload();
		// The new field is stored at index 1 of item 56, after its existing first field.
		assertEquals("X1", dc().getItem(new ID(56)).getValues()[1]);
	}

	@Test
	public void quickActions() {
		quickActionsAndCheck();
	}

	@Test
	@Config(qualifiers = "large")
	public void quickActionsInDetailFragment() {
		quickActionsAndCheck();
	}

	@Test
	public void categoryWithoutTypesIsRefused() throws Exception {
		host.tap("Visa (sample)");
		host.tap("category");
		host.tap("Edit");
		host.menu("Add");
		host.type("value", "Empty");
		host.menu("Done");
		host.tap("Empty");
		String screen = host.screen();
		assertTrue(screen.contains("This category has no types. Add a type to it first."));
		// The choice is refused and the item keeps its type, so the screen still asks for one.
		assertTrue(screen.contains("Tap to choose a type"));
		reload();
		assertTrue(DataController.PERSONAL_CREDIT_CARDS_TYPE.id.equals(dc().getItem(VISA).getTypeUID()));
	}

	@Test
	public void generatePassword() throws Exception {
		host.tap("Visa (sample)");
		host.tap("Your Information Here");
		host.tap("Edit");
		host.tap("gen_button");
		TextView shown = host.top().findViewById(R.id.pwdgen_value);
		host.type("pwdgen_length", "0");
		host.tap("pwdgen_generate");
		// A length of 0 falls back to the default length.
		assertEquals(PwdGenActivity.DEFAULT_LENGTH, shown.getText().length());
		host.type("pwdgen_length", "20");
		host.tap("pwdgen_generate");
		String pwd = shown.getText().toString();
		assertEquals(20, pwd.length());
		host.tap("pwdgen_done");
		// Done copies the generated password into the value field being edited.
		assertEquals(pwd, ((TextView) host.top().findViewById(R.id.value)).getText().toString());
		host.menu("Done");
		reload();
		assertEquals(pwd, dc().getItem(VISA).getValues()[0]);
	}
}
