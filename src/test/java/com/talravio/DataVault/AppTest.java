package com.talravio.DataVault;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talravio.host.Host;

/**
 * Base of the job tests: the app started from SplashActivity on a fresh device, the first-run
 * setup done with PWD, and the main screen showing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PWD = "abcd1234";
	protected Host host;

	@Before
	public void signUp() {
		host = Host.start();
		host.type("pwd1", PWD);
		host.type("pwd2", PWD);
		host.type("q_field", "Pet?");
		host.type("a_field", "Rex");
		host.menu("Done");
	}

	static DataController dc() {
		return DataController.getInstance();
	}

	/** Reads the vault back from the database, as a new sign-in does. */
	static void reload() throws Exception {
		dc().loadOptions();
		dc().loadDatabase();
	}
}
