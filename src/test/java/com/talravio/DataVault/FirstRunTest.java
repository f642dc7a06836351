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
	}
}
