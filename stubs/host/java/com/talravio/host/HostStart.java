// The Robolectric host that stands in for an Android device: this JUnit entry is the app's start.
// `mvn -q -Pstart test -Dsteps=FILE [-Dqualifiers=large]` runs the steps file through Host and
// prints every screen; an unknown step or a missing view or text fails the run.
package com.talravio.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("steps", "");
        if (file.isEmpty()) throw new AssertionError("no steps file: give -Dsteps=FILE");
        List<String> lines = Files.readAllLines(Paths.get(file));
        String wifiPort = System.getProperty("wifiPort", ""); // the desktop's Wi-Fi sync service
        if (!wifiPort.isEmpty()) {
            WiFiSyncStandIn wifi = WiFiSyncStandIn.start(Integer.parseInt(wifiPort),
                    new java.io.File(System.getProperty("wifiVault", "target/wifi-vault.xml")), System.getProperty("wifiPwd", "1234"));
            System.out.println("--- Wi-Fi sync stand-in on 127.0.0.1:" + wifi.getPort());
        }
        // Dropbox's servers, on an emptied target/dropbox, unless already running. The step
        // `dropbox-token host-token` stands in for signing in.
        DropboxStandIn dropbox = null;
        if (System.getProperty("https.proxyHost") == null) {
            java.io.File dir = new java.io.File("target/dropbox");
            java.io.File[] old = dir.listFiles();
            if (old != null) for (java.io.File f : old) deleteTree(f);
            dropbox = DropboxStandIn.start(dir, "host-token", "Host User");
        }
        try {
            Host host = new Host();
            System.out.println("--- start");
            System.out.print(host.screen());
            host.run(lines, System.out);
        } finally {
            if (dropbox != null) dropbox.stop();
        }
    }

    static void deleteTree(java.io.File f) {
        java.io.File[] kids = f.listFiles();
        if (kids != null) for (java.io.File k : kids) deleteTree(k);
        f.delete();
    }
}
