/*
 * Drives the settings screens through the shared host as a user would, then checks each choice
 * twice: in the running app (lock time, window flags, theme) and in the options read back after
 * reload(). The reset and password-change tests show that a wrong current password is refused and
 * leaves the vault as it was, while the right one goes through and all 8 items stay readable. The
 * last test switches between security levels 0 and 1 and signs in again after each switch.
 */
package com.talravio.DataVault;

import static org.junit.Assert.*;

import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Spinner;

import org.junit.Test;

public class SettingsTest extends AppTest {
	/** Types into the open dialog's field (it has no id) and presses OK. */
	void answer(String text) {
		host.type("dialog", text);
		host.dialog("OK");
	}

	void signIn(String pwd) {
		host.type("pwd1", pwd);
		host.tap("Sign in");
		host.waitIdle();
	}

	/**
	 * Opens the preference by its title, then chooses the entry by its label in the dialog that
	 * follows.
	 */
	void pick(String pref, String entry) {
		host.tap(pref);
		host.dialog(entry);
	}

	@Test
	public void settingsAreStoredAndApplied() throws Exception {
		host.menu("Settings");
		host.row(0);
		host.tap("Search in labels");
		host.tap("Quick search");
		host.back();
		host.row(1);
		pick("Lock after leaving the app for", "30 sec");
		pick("Lock after inactivity", "1 min");
		pick("Password attempts before erasing data", "5");
		pick("Hint answer attempts", "3");
		host.tap("Mask the password");
		host.tap("Allow screen capture");
		host.back();
		// The "30 sec" choice reaches the app object in milliseconds, 30 × 1000 = 30000, while the
		// stored LockTime option keeps 30.
		assertEquals(30000, ((DataVaultApp) host.top().getApplication()).getLockTime());
		host.row(2);
		pick("Theme", "Dark");
		host.back();
		host.back();
		assertTrue(host.top() instanceof MainTabletActivity);
		// The capture switch tapped above must leave FLAG_SECURE on the main window, which keeps
		// its content out of screenshots.
		assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		TypedValue light = new TypedValue();
		host.top().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
		// isLightTheme resolves to 0 (false) once the Dark theme is in use.
		assertEquals(0, light.data);
		reload();
		// The values follow the picks: "30 sec" gives LockTime=30, "1 min" gives TimeOut=1 and
		// Dark gives DisplayTheme=1; SearchInMemo was never tapped and stays 0.
		String[] want = {"SearchInLabels=1", "QuickSearch=1", "SearchInMemo=0", "LockTime=30", "TimeOut=1",
				"MaxAtt=5", "MaxHintAtt=3", "MaskPwd=0", "ScreenCapture=1", "DisplayTheme=1"};
		// Each pair is rebuilt from the stored value, so a mismatch reports both full pairs, for
		// example "MaxAtt=5" against "MaxAtt=3".
		for (String w : want) assertEquals(w, w.split("=")[0] + "=" + dc().getOption(w.split("=")[0]));
		host.menu("Settings");
		host.row(1);
		String s = host.screen();
		// The screen text is the failure message, so a miss shows the whole page; the summaries
		// must show the picked values when the screen is opened afresh.
		assertTrue(s, s.contains("1 min") && s.contains("30 sec") && s.contains("Hint answer attempts | 3"));
		assertTrue(s, s.contains("Mask the password | [ ]") && s.contains("Allow screen capture | [ ]"));
	}

	@Test
	public void resetLocalDatabaseAsksPassword() throws Exception {
		// Deletes the first item and redraws the list, so the sample email must be gone before the
		// reset.
		dc().deleteItem(dc().getItemList().get(0).getID(), true);
		((MainTabletActivity) host.top()).rebuild(false);
		assertFalse(host.screen().contains("Email (sample)"));
		host.menu("Settings");
		host.row(3);
		host.dialog("Yes");
		answer(PWD + "x");
		assertTrue(host.screen().contains("Incorrect password"));
		host.dialog("OK");
		reload();
		// The refused password left the deletion in place: the first item still has a nonzero
		// delete time.
		assertNotEquals(0, dc().getItemList().get(0).getDeleteTime());
		host.row(3);
		host.dialog("Yes");
		answer(PWD);
		// Waits at most 20 idle rounds for the reset to finish and leave the settings screen.
		for (int i = 0; i < 20 && host.top() instanceof SettingsActivity; i++) host.waitIdle();
		assertTrue(host.screen().contains("Email (sample)"));
		reload();
		// After the reset all 8 sample items are back and none is marked deleted.
		assertEquals(8, dc().getItemList().size());
		for (Item i : dc().getItemList()) assertEquals(0, i.getDeleteTime());
	}

	@Test
	public void changePassword() throws Exception {
		dc().toSyncXml(); // a sync before the change
		host.menu("Change password");
		host.type("pwd1", "newpass99");
		host.type("pwd2", "newpass99");
		host.menu("Done");
		// The dialog after Done asks for the current password; a wrong one is refused and Done
		// must be pressed again.
		answer("wrong");
		assertTrue(host.screen().contains("Incorrect password"));
		host.dialog("OK");
		host.menu("Done");
		answer(PWD);
		host.waitIdle();
		assertTrue(host.top() instanceof MainTabletActivity);
		assertTrue(dc().parseXml(dc().toSyncXml(), "newpass99")); // the next sync is signed with the new password
		// Sixty seconds away passes the lock time, so the sign-in screen appears, where the old
		// password must now fail.
		host.away(60);
		signIn(PWD);
		assertTrue(host.screen().contains("Incorrect password"));
		host.dialog("OK");
		signIn("newpass99");
		assertTrue(host.top() instanceof MainTabletActivity);
		reload();
		assertEquals(8, dc().getItemList().size());
	}

	@Test
	public void securityLevelReencryptsVault() throws Exception {
		String pwd = PWD;
		// Level 0 runs first and changes the password, so pwd carries "short1" into the level 1
		// round, and that switch must keep it.
		for (int level : new int[] {0, 1}) {
			host.menu("Security level");
			((Spinner) host.top().findViewById(R.id.spinner)).setSelection(level);
			host.tap("ok_button");
			host.waitIdle();
			assertEquals("" + level, dc().getOption("LogMode"));
			if (level == 0) { // AES-128 keeps a digest and takes at most 16 characters
				assertFalse(dc().getOption("Pwd").isEmpty());
				host.menu("Change password");
				// 17 characters, one over the level 0 limit, so Done refuses it.
				host.type("pwd1", "abcdefgh123456789");
				host.type("pwd2", "abcdefgh123456789");
				host.menu("Done");
				assertTrue(host.screen().contains("less 16 characters"));
				host.dialog("OK");
				host.type("pwd1", pwd = "short1");
				host.type("pwd2", pwd);
				host.menu("Done");
				// The change is confirmed with the old password, PWD.
				answer(PWD);
				host.waitIdle();
			}
			host.away(60);
			signIn(pwd);
			assertTrue(host.top() instanceof MainTabletActivity);
			reload();
			assertEquals(8, dc().getItemList().size());
		}
	}
}
