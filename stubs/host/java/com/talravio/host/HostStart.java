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
        Host host = new Host();
        System.out.println("--- start");
        System.out.print(host.screen());
        host.run(lines, System.out);
    }
}
