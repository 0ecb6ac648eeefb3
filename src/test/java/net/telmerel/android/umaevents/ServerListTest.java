/*
 * Checks how the main screen gets its server list: the list fetched from TestSupport.service, the
 * copy stored under "setting", and which servers the fast settings show. prefs() opens a
 * preferences file by name. served() reads the servers file from the working directory, so the
 * stored copy can be compared with it exactly. Bottom sheet state 3 is the opened sheet and 4 the
 * collapsed one.
 */
package net.telmerel.android.umaevents;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import app.events.EventStore;
import dataservice.DataService;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    static { TestSupport.dataService(); }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static String served() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/dataservice/data/servers.json")), "UTF-8");
    }

    /** A first start stores list and country, drops EN, picks JP for ja and opens the sheet. */
    @Test
    @Config(qualifiers = "ja")
    public void firstStartStoresListAndPicksServer() throws Exception {
        MainActivity a = TestSupport.openMain();
        TestSupport.waitFor(() -> a.settingManager.bottomSheet.getState() == 3);
        // The row lists JP, TW and KO with no EN.
        assertTrue(FastSettingsTest.rows(a).startsWith("Server: JP TW KO |"));
        assertEquals(served(), prefs("setting").getString("server_list", ""));
        assertEquals("JP", prefs("setting").getString("country", ""));
        assertEquals("JP", EventStore.country);
        // The JP server is also picked in the "fs" preferences.
        assertEquals("JP", prefs("fs").getString("server", null));
    }

    /** The stored list shows while the service is down, and the fetched one replaces it. */
    @Test
    public void storedListFirstThenReplaced() throws Exception {
        // A stored list with one server, ZZ, and country XX.
        prefs("setting").edit().putString("server_list", "{\"country\":\"XX\",\"servers\":[{\"id\":\"ZZ\"}]}").commit();
        String url = TestSupport.service.url();
        // With the service stopped, only the stored list is available.
        TestSupport.service.stop();
        try {
            MainActivity a = TestSupport.openMain();
            TestSupport.waitFor(() -> FastSettingsTest.rows(a).startsWith("Server: ZZ |"));
            assertEquals("XX", EventStore.country);
            assertEquals(4, a.settingManager.bottomSheet.getState());
        } finally {
            // Restarts on the port parsed from the URL, so the dataservice.url property and later
            // tests still reach the service.
            TestSupport.service = DataService.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        }
        MainActivity b = TestSupport.openMain();
        TestSupport.waitFor(() -> b.settingManager.bottomSheet.getState() == 3);
        // With the service back, the fetched list replaces the stored one and opens the sheet.
        assertTrue(FastSettingsTest.rows(b).startsWith("Server: JP TW KO |"));
        assertEquals(served(), prefs("setting").getString("server_list", ""));
    }

    /** A fetched list equal to the stored one leaves the sheet collapsed. */
    @Test
    public void unchangedListKeepsSheetCollapsed() throws Exception {
        prefs("setting").edit().putString("server_list", served()).commit();
        MainActivity a = TestSupport.openMain();
        // A stored country marks the fetch as done; the extra 500 ms lets any sheet change run
        // before the check.
        TestSupport.waitFor(() -> prefs("setting").contains("country"));
        TestSupport.idle(500);
        assertEquals(4, a.settingManager.bottomSheet.getState());
    }
}
