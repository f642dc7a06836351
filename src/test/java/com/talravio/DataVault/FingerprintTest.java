/*
 * Tests sign-in by fingerprint. Turning the option on stores the password as the TouchKey option,
 * RSA-encrypted with the key "DataVault_Key" in the Android key store. A touch after the app locks
 * decrypts it to sign in. host.finger enrols or touches a finger, AndroidKeyStoreStandIn.reset()
 * empties the key store, and host.away(60) leaves the app long enough for it to lock.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.junit.Test;

import com.talravio.host.AndroidKeyStoreStandIn;

public class FingerprintTest extends AppTest {
	static final String ASK = "Touch the fingerprint sensor to sign in.";

	/** Turns touch ID on in the security settings, then leaves the app until it locks. */
	void touchIdOnAndLock() {
		// Emptying the key store first means each enabling creates a fresh key.
		AndroidKeyStoreStandIn.reset();
		host.menu("Settings");
		host.row(1);
		// The switch toggles, so a second call turns fingerprint sign-in off.
		host.tap("Sign in with fingerprint");
		host.back();
		host.back();
	}

	@Test
	public void enrolledFingerSignsIn() throws Exception {
		host.finger("enrol");
		touchIdOnAndLock();
		assertEquals("1", dc().getOption("TouchID"));
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey("DataVault_Key", null));
		String plain = new String(c.doFinal(android.util.Base64.decode(dc().getOption("TouchKey"), 0)), "UTF-8");
		// The plaintext wraps the password in 30 leading, 20 middle and 25 trailing characters, so
		// with the 8-character PWD it is 83 characters long.
		assertEquals(30 + PWD.length() + 20 + 25, plain.length());
		// The password is split around the middle filler: with PWD, "abc" sits at 30 to 33 and
		// "d1234" at 53 to 58, just before the trailing 25.
		assertEquals(PWD, plain.substring(30, 33) + plain.substring(53, plain.length() - 25));
		host.away(60);
		assertTrue(host.screen().contains(ASK));
		host.finger("good");
		assertTrue(host.top() instanceof MainTabletActivity);
		touchIdOnAndLock(); // the switch turned off again
		assertEquals("0", dc().getOption("TouchID"));
		assertEquals("", dc().getOption("TouchKey"));
	}

	@Test
	public void unrecognisedFingerKeepsVaultClosed() throws Exception {
		touchIdOnAndLock(); // no finger enrolled: the switch is disabled
		assertEquals("0", dc().getOption("TouchID"));
		host.finger("enrol");
		touchIdOnAndLock();
		host.away(60);
		host.finger("bad");
		// A failed touch leaves the lock screen waiting for another touch.
		assertTrue(host.top() instanceof PwdActivity);
		assertTrue(host.screen().contains(ASK));
	}

	@Test
	public void keyThatNoLongerDecryptsIsCleared() throws Exception {
		host.finger("enrol");
		touchIdOnAndLock();
		// Removes the key after the TouchKey was stored, so the TouchKey can no longer be
		// decrypted.
		AndroidKeyStoreStandIn.reset();
		host.away(60);
		String s = host.screen();
		assertTrue(s, s.contains("Error No private key stored for key DataVault_Key") && !s.contains(ASK));
		assertEquals("", dc().getOption("TouchKey"));
		host.dialog("OK");
		host.type("pwd1", PWD);
		host.tap("ok_button"); // signing in with the password stores a new TouchKey
		assertTrue(host.top() instanceof MainTabletActivity);
		assertTrue(dc().getOption("TouchKey").length() > 0);
	}

	@Test
	public void newPasswordGetsNewTouchKey() throws Exception {
		host.finger("enrol");
		touchIdOnAndLock();
		host.menu("Change password");
		host.type("pwd1", "wxyz9876");
		host.type("pwd2", "wxyz9876");
		host.menu("Done");
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1)).setText(PWD);
		host.dialog("OK");
		host.waitIdle();
		host.away(60);
		host.finger("good"); // the TouchKey now holds the new password
		assertTrue(host.top() instanceof MainTabletActivity);
		// The signed-in password is the new one, so the TouchKey was rewritten when the password
		// changed.
		assertEquals("wxyz9876", dc().getPwd());
	}
}
