/*
 * Checks three parts of the settings screen: the language list, clearing the cache, and copying
 * the debug log. screen() builds SettingActivity and returns the preference fragment in
 * R.id.settings. Each test works through the preferences by key and reads the result from
 * summaries, toasts, the cache directory or the clipboard.
 */
package net.telmerel.android.umaevents;

import static net.telmerel.android.umaevents.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.widget.TextView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import app.events.DataLoader;
import app.events.ErrorLogger;
import java.io.File;
import java.io.FileWriter;
import net.telmerel.android.umaevents.ui.activity.SettingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {
    static { dataService(); }

    private static PreferenceFragmentCompat screen() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Settings: the language summary follows the pick and the data service is asked in it. */
    @Test
    public void language() throws Exception {
        ListPreference p = screen().findPreference("setting_language");
        assertEquals("System", p.getSummary());
        // callChangeListener acts as a user pick, and the value is set only if the listener
        // accepts it.
        if (p.callChangeListener("ko")) p.setValue("ko");
        idle(20);
        assertEquals("한국어", p.getSummary());
        // Points DataLoader at the "fs" preferences before it fetches the type list.
        DataLoader.prefs = SettingActivity.instance.getSharedPreferences("fs", 0);
        String types = new DataLoader(SettingActivity.instance, new TextView(SettingActivity.instance)).fetch(DataLoader.typeUrl);
        // The type list comes back in Korean.
        assertTrue(types.contains("스피드"));
    }

    /** Settings: the cache id shows data.json's id; Clear cache deletes it and tessdata, even if the screen is left at once. */
    @Test
    public void cache() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), tess = new File(dir, "tessdata");
        tess.mkdir();
        // A tessdata file and a data.json with id "abc" give the clear step something to delete.
        new File(tess, "eng.traineddata").createNewFile();
        try (FileWriter w = new FileWriter(new File(dir, "data.json"))) {
            w.write("{\"id\":\"abc\",\"data\":\"[]\",\"icons\":[]}");
        }
        PreferenceFragmentCompat f = screen();
        Preference id = f.findPreference("cacheid");
        waitFor(() -> "abc".equals(id.getSummary()));
        f.findPreference("clear_cache").performClick();
        // Removes the fragment right after the click, so clearing must complete after the screen
        // is gone.
        f.getParentFragmentManager().beginTransaction().remove(f).commitNow();
        waitFor(() -> "None".equals(id.getSummary()));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // An empty listing means the cache directory has nothing left, neither data.json nor
        // tessdata.
        assertArrayEquals(new String[0], dir.list());
    }

    /** Settings: Copy debug logs copies ErrorLogger's log, or says there is none. */
    @Test
    public void debugLogs() {
        openMain();
        Preference copy = screen().findPreference("copy_debug_logs");
        copy.performClick();
        // Nothing has been logged yet.
        assertEquals("No debug logs", ShadowToast.getTextOfLatestToast());
        ErrorLogger.instance.logMessage("tag", "boom");
        copy.performClick();
        ClipboardManager cm = SettingActivity.instance.getSystemService(ClipboardManager.class);
        // After one logged message, the clipboard holds it with an "Error:" prefix.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("Error: boom"));
    }
}
