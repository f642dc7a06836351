/*
 * Drives the backup screen end to end through the host: saving the vault to a file under external
 * storage, restoring it after the vault is wiped, importing an encrypted item file, the messages
 * for refused files or passwords, and the daily automatic backup. Each test starts from the
 * signed-up sample vault of AppTest. reload() rereads the database, so asserts check what was
 * stored, not what the screen holds. open() is the shared path through FileManager for every file
 * operation.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class BackupTest extends AppTest {
	static File dir() {
		return Environment.getExternalStorageDirectory();
	}

	/** Opens FileManager from BackupActivity on the file named, presses OK and answers the password. */
	void open(String button, String name, String pwd) {
		// The button picks the operation, and FileManager then takes the file name and OK; a null
		// password stops here, because a backup asks for none.
		host.tap(button);
		host.type("name", name);
		host.tap("ok_button");
		if (pwd == null) return;
		host.type("dialog", pwd);
		host.dialog("Ok");
	}

	void waitFor(String text) {
		// A restore finishes some time after the tap, so this waits up to 30 idle passes before
		// asserting; the assert message is the whole screen, so a failure shows what was there
		// instead.
		for (int i = 0; i < 30 && !host.screen().contains(text); i++) host.waitIdle();
		assertTrue(host.screen(), host.screen().contains(text));
	}

	static String enc(String s, String pwd) throws Exception {
		// Encrypts with the given password, so a file built this way imports only when that same
		// password is answered.
		return AES.encode(s, pwd, null, null);
	}

	@Test
	public void backupThenRestore() throws Exception {
		host.menu("Backup");
		open("backup_button", "b.dvx", null);
		assertTrue(host.screen().contains("Backup saved."));
		host.dialog("OK");
		String xml = new String(Files.readAllBytes(new File(dir(), "b.dvx").toPath()));
		assertTrue(xml.startsWith("<datavault signature2=") && xml.contains("</datavault>"));

		dc().wipe(); // the vault is lost
		// Rereading after the wipe proves that the database itself is empty, not just the
		// in-memory list.
		reload();
		assertEquals(0, dc().getItemList().size());
		open("restore_button", "b.dvx", PWD);
		waitFor("Backup restored.");
		host.dialog("OK");
		assertTrue(host.top() instanceof MainTabletActivity);
		reload();
		// The sample vault's 8 items and 25 templates come back from the backup file.
		assertEquals(8, dc().getItemList().size());
		assertEquals(25, dc().getTemplateList().size());
		assertTrue(host.screen().contains("Visa (sample)"));
	}

	@Test
	public void importDvx() throws Exception {
		String p = "filepwd";
		// Only the second field has mask 1, and the asserts below read the item mask back as 2,
		// one bit per field index, the same way a masked field 0 reads back as 1 in the edit
		// tests.
		String dvx = "<dvx>\n<item name=\"" + enc("Imported bank", p) + "\" icon=\"7\" id=\"01020304-0506-0708-090a-0b0c0d0e0f10\""
				+ " deleteTime=\"0\" modifiedTime=\"100\" createdTime=\"90\">\n"
				+ "<field name=\"" + enc("User", p) + "\" mask=\"0\">" + enc("bob", p) + "</field>\n"
				+ "<field name=\"" + enc("PIN", p) + "\" mask=\"1\">" + enc("4321", p) + "</field>\n"
				+ "<notes>" + enc("memo text", p) + "</notes>\n</item>\n</dvx>";
		Files.write(new File(dir(), "in.dvx").toPath(), dvx.getBytes());
		host.menu("Backup");
		open("import_button", "in.dvx", p);
		assertTrue(host.screen().contains("File imported."));
		host.dialog("OK");
		assertTrue(host.screen().contains("Imported bank"));
		reload();
		Item it = dc().getItem(new ID("01020304-0506-0708-090a-0b0c0d0e0f10"));
		assertEquals("Imported bank", it.getCaption());
		// The file names no type, so the imported item lands in the Unfiled type.
		assertTrue(DataController.UNFILED_TYPE.id.equals(it.getTypeUID()));
		assertEquals("PIN", it.getLabels()[1]);
		assertEquals("4321", it.getValues()[1]);
		assertEquals(2, it.getMask());
		assertEquals("memo text", it.getMemo());
	}

	@Test
	public void refusals() throws Exception {
		Files.write(new File(dir(), "x.dvx").toPath(), ("<dvx><item name=\"" + enc("A", "right") + "\" icon=\"1\" id=\"01020304-0506-0708-090a-0b0c0d0e0f11\""
				+ " deleteTime=\"0\"></item></dvx>").getBytes());
		Files.write(new File(dir(), "x.txt").toPath(), "hello".getBytes());
		host.menu("Backup");
		// Each row holds the button, the file, the password and the expected text: a plain text
		// file fails both as an import and as a restore, and a valid file with a wrong password
		// fails with an error.
		String[][] cases = {{"import_button", "x.txt", "right", "The file could not be imported."},
				{"import_button", "x.dvx", "wrong", "Error:"}, {"restore_button", "x.txt", PWD, "Incorrect file format."}};
		for (String[] c : cases) {
			open(c[0], c[1], c[2]);
			assertTrue(host.screen().contains(c[3]));
			host.dialog("OK");
			// Closes FileManager, so the next case opens it from the backup screen again.
			host.tap("cancel_button");
		}
		open("backup_button", "b.dvx", null);
		host.dialog("OK");
		open("restore_button", "b.dvx", "wrongpwd");
		waitFor("The password does not match this backup.");
		host.dialog("OK");
		// A vault file without the signature attribute gets the same refusal as a wrong password.
		Files.write(new File(dir(), "u.dvx").toPath(), "<datavault>\n</datavault>".getBytes()); // no signature
		open("restore_button", "u.dvx", PWD);
		waitFor("The password does not match this backup.");
		reload();
		// None of the refused restores changed the 8 sample items.
		assertEquals(8, dc().getItemList().size());
	}

	@Test
	public void autoBackupOnSave() throws Exception {
		// The name carries today's date, and deleting the file first keeps one left by an earlier
		// run from passing the check.
		File f = new File(dir(), "DataVaultAutoBackup" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".dvx");
		f.delete();
		host.menu("Backup");
		host.tap("toggleButton"); // on after setup: now off
		reload();
		assertEquals("0", dc().getOption("AutoBackup"));
		host.back();
		host.tap("Visa (sample)");
		host.tap("copyButton");
		host.dialog("Yes");
		host.waitIdle();
		// Copying an item saves the vault, and with AutoBackup at "0" that save writes no file.
		assertFalse(f.exists());
		host.back();
		host.menu("Backup");
		host.tap("toggleButton");
		assertEquals("1", dc().getOption("AutoBackup"));
		host.back();
		host.tap("Visa (sample)");
		host.tap("copyButton");
		host.dialog("Yes");
		String xml = "";
		// Polls up to 50 times at 100 ms and rereads until the closing tag is present, so a
		// half-written file is never asserted on.
		for (int i = 0; i < 50 && !xml.endsWith("</datavault>"); i++, Thread.sleep(100))
			if (f.exists()) xml = new String(Files.readAllBytes(f.toPath()));
		assertTrue(xml.startsWith("<datavault signature2=") && xml.endsWith("</datavault>"));
	}
}
