/*
 * Syncs the phone's vault with a WiFiSyncStandIn desktop that serves a one-item vault file, then
 * checks that the merge went both ways. It also checks that a password mismatch changes neither
 * side, and that a closed port and an HTTP 500 reply each give their own message.
 */
package com.talravio.DataVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talravio.host.WiFiSyncStandIn;

public class WiFiSyncTest extends AppTest {
	static final String SEED = "<vault><item id=\"a1b2c3d4-0000-0000-0000-000000000001\" name=\"Desktop Bank\""
			+ " modifiedTime=\"1700000000\"><field name=\"User\" mask=\"0\">alice</field></item></vault>";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Seeds the desktop with one item the phone lacks and syncs with it from the main screen. */
	File sync(String desktopPwd) throws Exception {
		File vault = tmp.newFile();
		Files.writeString(vault.toPath(), SEED);
		// Port 0 takes any free port, and the test types the one actually bound.
		WiFiSyncStandIn desktop = WiFiSyncStandIn.start(0, vault, desktopPwd);
		try {
			host.menu("Sync");
			host.row(1);
			host.type("address", "127.0.0.1");
			host.type("port", "" + desktop.getPort());
			host.tap("sync_button");
			host.waitIdle();
			// Exactly one request per sync.
			assertEquals(1, desktop.getRequestCount());
		} finally {
			// Stopped in finally, so later steps find nothing listening on that port.
			desktop.stop();
		}
		return vault;
	}

	@Test
	public void syncMergesBothWays() throws Exception {
		File vault = sync(PWD);
		assertTrue(host.screen().contains("Synchronization completed."));
		host.dialog("OK");
		assertTrue(host.top() instanceof MainTabletActivity);
		assertTrue(host.screen().contains("Desktop Bank"));
		reload();
		// 8 phone items plus the desktop's one.
		assertEquals(9, dc().getItemList().size());
		assertEquals("127.0.0.1", dc().getOption("Addr"));
		// The phone's sample item reached the desktop file.
		assertTrue(Files.readString(vault.toPath()).contains("name=\"Visa (sample)\""));
	}

	@Test
	public void refusalsChangeNothing() throws Exception {
		File vault = sync("another pwd");
		assertTrue(host.screen().contains("The password on the other side does not match."));
		host.dialog("OK");
		reload();
		assertEquals(8, dc().getItemList().size());
		assertEquals(SEED, Files.readString(vault.toPath()));
		host.row(1); // the address and port typed last are kept; nothing listens there now
		host.tap("sync_button");
		host.waitIdle();
		assertTrue(host.screen().contains("Unable to connect."));
		host.dialog("OK");
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 500 with no body.
		failing.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
		failing.start();
		host.row(1);
		host.type("port", "" + failing.getAddress().getPort());
		host.tap("sync_button");
		host.waitIdle();
		failing.stop(0);
		assertTrue(host.screen().contains("The sync service did not answer correctly."));
	}
}
