/*
 * Robolectric test of the fast-settings bottom sheet on MainActivity. It reads the sheet's rows
 * into one summary string and clicks options by row and index. It then checks what is stored in
 * the fs SharedPreferences, the option styling, the Pro lock and the alerts and toasts shown.
 * AdsProvider's paid flag is static, so it is reset both before and after the test.
 */
package net.telmerel.android.umaevents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import billing.AdsProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FastSettingsTest {
    static { TestSupport.dataService(); }

    @Before
    @After
    public void unpaid() {
        AdsProvider.setPaid(false);
    }

    /**
     * Summarises the sheet as "Title: option option | …", with option texts trimmed. An option
     * whose text carries an ImageSpan is marked +lock.
     */
    static String rows(MainActivity a) {
        StringBuilder s = new StringBuilder();
        ViewGroup context = a.findViewById(R.id.fs_context);
        for (int i = 0; i < context.getChildCount(); i++) {
            View row = context.getChildAt(i);
            s.append(i > 0 ? " | " : "").append(((TextView) row.findViewById(R.id.fs_setting_title)).getText()).append(':');
            ViewGroup options = row.findViewById(R.id.fs_setting_options);
            for (int j = 0; j < options.getChildCount(); j++) {
                CharSequence text = ((TextView) options.getChildAt(j)).getText();
                boolean lock = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0;
                s.append(' ').append(text.toString().trim()).append(lock ? "+lock" : "");
            }
        }
        return s.toString();
    }

    /**
     * Returns the option at index within the given row of the sheet.
     */
    private static View option(MainActivity a, int row, int index) {
        ViewGroup context = a.findViewById(R.id.fs_context);
        return ((ViewGroup) context.getChildAt(row).findViewById(R.id.fs_setting_options)).getChildAt(index);
    }

    /** The sheet lists servers and settings; picks are stored and restyled, Pro intervals locked, alerts shown. */
    @Test
    public void pickStoresLocksAndAlerts() {
        MainActivity a = TestSupport.openMain();
        SharedPreferences fs = a.getSharedPreferences("fs", 0);
        // 3 is the bottom sheet's expanded state. The sheet reaches it without any click, and no
        // server has been stored yet.
        TestSupport.waitFor(() -> a.settingManager.bottomSheet.getState() == 3);
        assertFalse(fs.contains("server"));
        assertEquals("Server: JP TW KO | Screen filter: ON OFF | Auto recognition: ON OFF | Interval: 0.5s+lock 1s+lock 2s", rows(a));

        // Picking TW stores it and sets the alphas: 1 for the picked option, 0.5 for the others.
        option(a, 0, 1).performClick();
        assertEquals("TW", fs.getString("server", null));
        assertEquals(1f, option(a, 0, 1).getAlpha(), 0);
        assertEquals(0.5f, option(a, 0, 0).getAlpha(), 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Picking KO opens an alert with the expected message, which picking TW did not.
        option(a, 0, 2).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("서버 점검 중"));

        // While unpaid, the locked 0.5s option only shows a toast and stores nothing. Once paid,
        // picking 1s stores "1".
        option(a, 3, 0).performClick();
        assertEquals("Only available in Pro", ShadowToast.getTextOfLatestToast());
        assertFalse(fs.contains("recognition_interval"));
        AdsProvider.setPaid(true);
        option(a, 3, 1).performClick();
        assertEquals("1", fs.getString("recognition_interval", null));

        // Storing a user_editor_token and refreshing the state adds CN to the server options.
        a.getSharedPreferences("setting", 0).edit().putString("user_editor_token", "abcd_efghijkl_mnopqrst_uvwx").commit();
        a.refreshState();
        assertTrue(rows(a).startsWith("Server: JP TW KO CN |"));
    }
}
