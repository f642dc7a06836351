/*
 * Checks what first-run setup leaves behind: the sample vault of 8 items and 25 templates, and the
 * password, hint and keyboard options. No password is stored; instead the stored salt, iteration
 * count and iv rebuild the key that decrypts "Key".
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest extends AppTest {
	@Test
	public void setupOpensSampleVault() throws Exception {
		assertTrue(host.top() instanceof MainTabletActivity);
		reload();
		assertEquals(8, dc().getItemList().size());
		assertEquals(25, dc().getTemplateList().size());
		assertTrue(host.screen().contains("Visa (sample)"));
		// LogMode 1: the key is derived from the password; "Key" holds its first and last character
		assertEquals("", dc().getOption("Pwd"));
		// The salt and iteration count stored at setup derive the key from the password again.
		byte[] key = AES.getKey(PWD, Base64.decode(dc().getOption("salt")), Integer.parseInt(dc().getOption("IterationCount")));
		assertEquals("a4", AES.decode(dc().getOption("Key"), PWD, key, Base64.decode(dc().getOption("iv"))));
		assertEquals("Pet?", dc().getOption("HintQuestion"));
		assertEquals("0", dc().getOption("Keyboard"));
	}
}
