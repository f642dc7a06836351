/*
 * Exercises the lock screen through the host. It covers wrong and right passwords with their
 * attempt counter, and the wipe after the last allowed attempt followed by the checks the setup
 * screen then makes. It also covers the password hint and its own attempt limit, locking after
 * time away and after idleness, and the help page. Each test reads stored options back through
 * dc(), often after reload(), to confirm what the screens did.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.security.MessageDigest;

import org.junit.Test;

import com.talravio.host.Host;

public class SignInTest extends AppTest {
	void signIn(String pwd) {
		host.type("pwd1", pwd);
		host.tap("Sign in");
	}

	/** The open message, then OK. */
	String message() {
		String s = host.screen();
		host.dialog("OK");
		return s;
	}

	/**
	 * Compares exact classes, so a subclass of the expected activity would fail.
	 */
	void is(Class<?> c) {
		assertEquals(c, host.top().getClass());
	}

	@Test
	public void signInCountsAttemptsThenOpensVault() throws Exception {
		// Sixty seconds away is past the 5 s lock time, so the sign-in screen is on top.
		host.away(60);
		is(PwdActivity.class);
		host.type("pwd1", "x");
		host.tap("maskButton");
		// The mask button shows the typed text; "123" then switches the field to the phone
		// keyboard class without clearing it.
		assertTrue(host.screen().contains("{pwd1} x "));
		host.tap("123");
		EditText f = host.top().findViewById(R.id.pwd1);
		assertEquals(InputType.TYPE_CLASS_PHONE, f.getInputType() & InputType.TYPE_MASK_CLASS);
		assertTrue(host.screen().contains("{pwd1} x "));
		signIn("wrong");
		// One wrong try leaves 9 attempts, so the limit in force is 10, and Att counts 1.
		assertTrue(message().contains("Incorrect password, 9 attempts remaining"));
		assertEquals("1", dc().getOption("Att"));
		signIn(PWD);
		is(MainTabletActivity.class);
		reload();
		// A right password resets Att to 0 and stores the keyboard choice as Keyboard=1.
		assertEquals("0", dc().getOption("Att"));
		assertEquals("1", dc().getOption("Keyboard"));
		host = Host.start(); // a new process on the same device
		signIn(PWD);
		is(MainTabletActivity.class);
		assertEquals(8, dc().getItemList().size());
	}

	@Test
	public void failurePastMaxAttWipesVaultThenSetupRefusesAndRunsLogMode0() throws Exception {
		// With MaxAtt 1 the first wrong try already warns, and the second one wipes the vault.
		dc().updateOption("MaxAtt", "1");
		host.away(60);
		signIn("wrong");
		assertTrue(message().contains("This is your last attempt"));
		signIn("wrong"); // the wipe ends the process; the host opens the app again
		assertTrue(host.screen().contains("the app exited (System.exit(0))"));
		is(SetupActivity.class);
		DBHelper db = new DBHelper(host.top());
		// Items, categories and templates must all be empty, and Key and Pwd below must be empty
		// too.
		assertEquals(0, db.getItems().size() + db.getCategories().size() + db.getTemplates().size());
		dc().loadOptions();
		assertEquals("", dc().getOption("Key") + dc().getOption("Pwd"));
		// Each row holds pwd1, pwd2 and part of the expected message; that part is also the assert
		// message, so a failure names its case.
		String[][] refused = {{"", "", "Please type a password."}, {"abcd", "", "Please confirm the password."},
				{"abcd", "abce", "The passwords do not match."}, {"abc", "abc", "at least 4 characters"}};
		for (String[] r : refused) {
			host.type("pwd1", r[0]);
			host.type("pwd2", r[1]);
			host.menu("Done");
			assertTrue(r[2], message().contains(r[2]));
		}
		dc().updateOption("LogMode", "0"); // as the security level AES-128 leaves it
		// 17 characters, over the 16 allowed at LogMode 0.
		host.type("pwd1", "Abcdefgh12345678x");
		host.type("pwd2", "Abcdefgh12345678x");
		host.menu("Done");
		assertTrue(message().contains("less 16 characters"));
		ProgressBar bar = host.top().findViewById(R.id.prog);
		host.type("pwd1", "abc1");
		// The meter: "abc1" sets the progress to 25, and "Abcdefg1" puts 50 on the secondary
		// progress and clears the primary.
		assertEquals(25, bar.getProgress());
		host.type("pwd1", "Abcdefg1");
		assertEquals(50, bar.getSecondaryProgress());
		assertEquals(0, bar.getProgress());
		host.type("pwd2", "Abcdefg1");
		host.tap("123");
		host.menu("Done");
		is(MainTabletActivity.class);
		reload();
		// At LogMode 0, Pwd holds the Base64 of SHA-256 over the password bytes, and Key stays
		// empty.
		String sha = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest("Abcdefg1".getBytes())));
		assertEquals(sha, dc().getOption("Pwd"));
		assertEquals("", dc().getOption("Key"));
		assertEquals("1", dc().getOption("Keyboard"));
		assertEquals(8, dc().getItemList().size());
		host = Host.start();
		signIn("Abcdefg1");
		is(MainTabletActivity.class);
	}

	@Test
	public void hintShowsPasswordAndWrongAnswersEraseIt() throws Exception {
		host.away(60);
		host.tap("Forgot password?");
		is(HintActivity.class);
		host.type("a_field", "Rex");
		host.tap("ok_button");
		assertTrue(host.screen().contains("Your Password: " + PWD));
		// The limit is lowered after one right answer, so the next wrong answer warns that it is
		// the last try.
		dc().updateOption("MaxHintAtt", "1");
		host.type("a_field", "Bob");
		host.tap("ok_button");
		assertTrue(host.screen().contains("This is your last try."));
		assertEquals("1", dc().getOption("HintAtt"));
		// Confirming the same wrong answer again erases the hint and its counter and returns to
		// sign-in.
		host.tap("ok_button");
		is(PwdActivity.class);
		reload();
		assertEquals("", dc().getOption("HintQuestion") + dc().getOption("HintAnswer"));
		assertEquals("0", dc().getOption("HintAtt"));
		host.tap("Forgot password?");
		assertTrue(message().contains("No password hint has been set."));
	}

	@Test
	public void resumeAfterLockTimeAndIdleTimeoutAskForPassword() throws Exception {
		host.away(4); // LockTime 5 s
		is(MainTabletActivity.class);
		// Six seconds away crosses the 5 s lock time, where four did not.
		host.away(6);
		is(PwdActivity.class);
		signIn(PWD);
		host.menu("Manage categories");
		is(ManageActivity.class);
		host.away(6);
		is(PwdActivity.class);
		signIn(PWD);
		// Signing in returns to the screen that was left, not to the main screen.
		is(ManageActivity.class);
		// TimeOut 3 minutes without a touch: the idle thread (checking every 2 s) locks
		host.idleFor(170);
		is(ManageActivity.class);
		// 170 s stays under the 180 s TimeOut; 11 more, 181 s in all, passes it, with room for the
		// 2 s check.
		host.idleFor(11);
		is(PwdActivity.class);
	}

	@Test
	public void helpShowsTheUrlPage() {
		host.away(60);
		host.tap("Help");
		is(WebActivity.class);
		String url = host.top().getIntent().getStringExtra("url");
		// The page shown must be the one named in the intent's url extra.
		assertTrue(url.startsWith("http"));
		assertTrue(host.screen().contains("web: " + url));
	}
}
