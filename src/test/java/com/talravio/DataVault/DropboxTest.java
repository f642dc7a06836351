/*
 * Runs backup, restore, automatic sync and reset against DropboxStandIn, which serves a temporary
 * folder for the token "tok" and the account name "Ann Lee". host.step with that token completes
 * linking. After that the app reads and writes files under the folder, so the asserts check those
 * files directly through put() and read(). serve() creates the DataVault folder before each test,
 * and unlink() clears the stored token and cached client after it, so no test starts linked.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.talravio.host.DropboxStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DropboxTest extends AppTest {
	File dir;
	DropboxStandIn server;

	@Before
	public void serve() throws Exception {
		dir = Files.createTempDirectory("dropbox").toFile();
		server = DropboxStandIn.start(dir, "tok", "Ann Lee");
		// Backups are listed from and saved into this folder, while the automatic sync file sits
		// at the folder root.
		new File(dir, "DataVault").mkdir();
	}

	@After
	public void unlink() {
		DropboxClientFactory.stopAuth(host.top()); // the token and the cached client
		server.stop();
	}

	File file(String path) {
		return new File(dir, path);
	}

	void put(String path, String text) throws Exception {
		Files.write(file(path).toPath(), text.getBytes());
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()));
	}

	void answer(String pwd, String button) {
		host.type("dialog", pwd);
		host.dialog(button);
		// Lets the work started by the dialog button finish before the caller asserts.
		host.waitIdle();
	}

	void restore(String name) {
		// Links first, because the restore screen lists files only for a linked account.
		host.step("dropbox-token tok");
		host.menu("Backup");
		host.tap("Restore from Dropbox");
		host.waitIdle();
		host.tap(name);
		host.waitIdle();
	}

	@Test
	public void backupUploadsVaultOnceLinked() throws Exception {
		host.menu("Backup");
		host.tap("Back up to Dropbox");
		host.tap("Link with Dropbox");
		// Linking starts an intent to the Dropbox connect page, not a sign-in inside the app.
		assertTrue(host.started().get(0).contains("https://www.dropbox.com/1/connect"));
		host.step("dropbox-token tok"); // the sign-in finishes
		host.back();
		host.waitIdle();
		assertTrue(host.screen().contains("Linked as Ann Lee"));
		host.type("name", "mine.dvx");
		host.tap("Back up");
		host.waitIdle();
		assertTrue(host.screen().contains("Backup saved to Dropbox."));
		host.dialog("OK");
		assertTrue(host.top() instanceof BackupActivity);
		String xml = read("DataVault/mine.dvx");
		assertTrue(xml.startsWith("<datavault") && xml.endsWith("</datavault>"));
		// Counts the "<item " occurrences: a text holding two of them splits into three parts, so
		// one is subtracted; this shows that all 8 sample items were uploaded.
		assertEquals(8, xml.split("<item ").length - 1);
	}

	@Test
	public void restoreMergesChosenBackup() throws Exception {
		String[] ten = new String[] {"", "", "", "", "", "", "", "", "", ""};
		// another device's backup: this vault and one more item
		dc().getItemList().add(new Item(new ID("00112233-4455-6677-8899-aabbccddeeff"), "Safe",
				DataController.UNFILED_TYPE.id, ten, ten, 1, "", 0, 0, 1, 1));
		Item visa = dc().getItem(ItemEditTest.VISA); // renamed there since
		visa.setHistory("renamed");
		// A later modified time makes the backup's Visa the newer copy, and the restore then takes
		// its history.
		visa.setModifiedTime(visa.getModifiedTime() + 1);
		put("DataVault/b.dvx", dc().toSyncXml());
		put("DataVault/b.txt", "x");
		reload();
		restore("b.dvx");
		// Only b.dvx is listed; b.txt is left out of the restore list.
		assertTrue(host.screen().contains("list:\n    0: b.dvx\n  dialog:"));
		assertTrue(host.screen().contains("Backup restored."));
		host.dialog("OK");
		assertTrue(host.top() instanceof MainTabletActivity);
		reload();
		// The merge keeps the 8 local items and adds "Safe".
		assertEquals(9, dc().getItemList().size());
		assertEquals("renamed", dc().getItem(ItemEditTest.VISA).getHistory());
		assertTrue(host.screen().contains("Safe"));
	}

	@Test
	public void restoreAsksPasswordOfOtherBackup() throws Exception {
		put("DataVault/old.dvx", dc().toSyncXml());
		host.menu("Change password");
		host.type("pwd1", "wxyz9876");
		host.type("pwd2", "wxyz9876");
		host.menu("Done");
		// Changing the password asks for the current one before the change takes effect.
		answer(PWD, "OK");
		restore("old.dvx");
		// The backup was written under the old password, so the restore asks for that password.
		assertTrue(host.screen().contains("Enter the password of the backup:"));
		answer("wrong", "Ok");
		assertTrue(host.screen().contains("The password does not match this backup."));
		host.dialog("OK");
		// A wrong password leaves the vault unchanged.
		assertEquals(8, dc().getItemList().size());
		host.tap("old.dvx");
		host.waitIdle();
		answer(PWD, "Ok");
		host.dialog("OK");
		reload();
		assertEquals(8, dc().getItemList().size());
		assertEquals(25, dc().getTemplateList().size());
		assertTrue(host.screen().contains("Visa (sample)"));
	}

	@Test
	public void autoSyncUploadsMissingVault() throws Exception {
		host.menu("Sync");
		host.tap("toggleButton"); // not linked: the sign-in starts
		host.step("dropbox-token tok");
		host.back();
		host.waitIdle();
		assertTrue(host.top() instanceof MainTabletActivity);
		// The automatic sync found no vault file at the root and uploaded one.
		assertTrue(read("DataVault.dvx").startsWith("<datavault"));
		reload();
		assertEquals("1", dc().getOption("DropboxAutoSync"));
		// LastSyncDate holds the server file's time cut to whole seconds; for example 1700123 ms
		// becomes "1700000".
		assertEquals("" + file("DataVault.dvx").lastModified() / 1000 * 1000, dc().getOption("LastSyncDate"));
	}

	@Test
	public void resetDeletesDropboxVault() throws Exception {
		put("DataVault.dvx", "x");
		host.step("dropbox-token tok");
		host.menu("Settings");
		// Row 4 of the settings screen resets the Dropbox copy once confirmed.
		host.row(4);
		host.dialog("Yes");
		host.waitIdle();
		assertFalse(file("DataVault.dvx").exists());
		// Only the vault file is removed, and the backup folder stays.
		assertTrue(file("DataVault").exists());
		host.row(4);
		host.dialog("Yes");
		host.waitIdle();
		// A second reset, with no vault file left, reports an error.
		assertTrue(host.screen().contains("Reset Dropbox error"));
	}

	@Test
	public void unlinkedScreensSaySo() throws Exception {
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "tok")
				.putExtra("UID", "1"); // the sign-in as the SDK ends it
		host.menu("Backup");
		host.tap("Back up to Dropbox");
		host.waitIdle();
		host.tap("Unlink from Dropbox");
		// Unlinking clears the login at once, so every screen after this one shows the unlinked
		// state.
		assertFalse(DropboxClientFactory.isLogged(host.top()));
		assertTrue(host.screen().contains("Not linked with Dropbox.\n  <Link with Dropbox>"));
		host.tap("Back up");
		host.waitIdle();
		assertTrue(host.screen().contains("Not linked with Dropbox.\n    <OK>"));
		host.dialog("OK");
		host.tap("Restore from Dropbox");
		host.waitIdle();
		assertTrue(host.screen().contains("Not linked with Dropbox.\n  <Link with Dropbox>"));
		host.tap("Reload");
		assertTrue(host.screen().contains("Not linked with Dropbox.\n    <OK>"));
		// Neither the backup nor the reload reached the server folder.
		assertEquals(0, file("DataVault").list().length);
	}
}
