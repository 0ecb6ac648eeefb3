/*
 * Robolectric tests of MainActivity's start button, Pro hint, interstitial timing and navigation
 * drawer. They advance the clock with TestSupport.idle instead of really waiting. Counters in
 * SharedPreferences are preset before the screen opens, so that a chosen open or press lands on
 * the count under test. SilentBilling replaces AdManager.start in one test so that billing never
 * reports, which exposes the timed fallback.
 */
package net.telmerel.android.umaevents;

import static net.telmerel.android.umaevents.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import billing.AdManager;
import com.google.android.material.navigation.NavigationView;
import net.telmerel.android.umaevents.ui.activity.ProActivity;
import net.telmerel.android.umaevents.ui.activity.SettingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static { dataService(); }

    /**
     * Shadow that makes AdManager.start do nothing. The test's instrumentedPackages setting lets
     * Robolectric apply it to the billing package.
     */
    @Implements(AdManager.class)
    public static class SilentBilling {
        @Implementation
        protected void start(Activity a) {}
    }

    /**
     * Pausing the Choreographer stops frames from running on their own, so the button text changes
     * only when idle advances the clock by ms. The button must read Loading… right after setup.
     */
    private static String startText(long ms) {
        ShadowChoreographer.setPaused(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView t = a.findViewById(R.id.start_btn_text);
        assertEquals("Loading…", t.getText().toString());
        idle(ms);
        return t.getText().toString();
    }

    /**
     * Returns the class name of the next activity started from a, consuming that intent.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Start button: spins while loading, Start once billing reports ready. */
    @Test
    public void startAfterBillingReady() {
        assertEquals("Start", startText(1000));
    }

    /** Start button: the 3.5 s fallback shows Start when billing never reports. */
    @Test
    @Config(shadows = SilentBilling.class, instrumentedPackages = "billing")
    public void startAfterFallback() {
        // 3400 ms is still before the 3.5 s fallback; 200 ms more makes 3600 ms, which passes it.
        assertEquals("Loading…", startText(3400));
        idle(200);
        assertEquals("Start", ((TextView) MainActivity.instance.findViewById(R.id.start_btn_text)).getText().toString());
    }

    /** Pro hint on the 6th, 16th … open (review and update check fail quietly); buy opens Pro, close hides it. */
    @Test
    public void proHint() {
        Context c = RuntimeEnvironment.getApplication();
        // With 25 opens stored, this open is the 26th, which falls in the 6, 16, 26 … series. The
        // next open below makes 27 and shows no hint.
        c.getSharedPreferences("fs", 0).edit().putInt("app_open_time", 25).commit();
        MainActivity a = openMain();
        View box = a.findViewById(R.id.pro_hint_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(a.proHintInfo.getText().toString().contains("¥300"));
        // Nothing was started on open, so the review and update checks launched no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.pro_hint_close).performClick();
        // Six hundred ms lets the close finish before the box is checked as gone.
        idle(600);
        assertEquals(View.GONE, box.getVisibility());
        a.findViewById(R.id.pro_hint_buy).performClick();
        assertEquals(ProActivity.class.getName(), started(a));
        assertEquals(View.GONE, openMain().findViewById(R.id.pro_hint_box).getVisibility());
        assertEquals(27, c.getSharedPreferences("fs", 0).getInt("app_open_time", 0));
    }

    /** From the 7th press of Start on, every other press shows the interstitial before the consent. */
    @Test
    public void interstitialEveryOtherPress() {
        // open_time starts at 4, so loop step n is press number n + 1, the 5th to the 9th. At n ==
        // 6 and n == 8, the 7th and 9th presses, the interstitial comes first and nothing is
        // started for a result straight away.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad", 0).edit().putInt("open_time", 4).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = openMain();
        ShadowActivity s = shadowOf((Activity) a);
        for (int n = 4; n < 9; n++) {
            a.findViewById(R.id.start_btn_box).performClick();
            assertEquals(n == 6 || n == 8, s.peekNextStartedActivityForResult() == null);
            // After 600 ms a request for a result is pending in every round. Answering it with
            // RESULT_CANCELED ends the round so the next press starts fresh.
            idle(600);
            ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
            s.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The drawer opens from the toolbar and its entries open Settings and Pro. */
    @Test
    public void drawer() {
        MainActivity a = openMain();
        DrawerLayout d = a.findViewById(R.id.drawerLayout);
        // The toolbar's ImageButton is its navigation icon, which opens the drawer.
        for (View v : a.findViewById(R.id.toolbar).getTouchables())
            if (v instanceof ImageButton) v.performClick();
        // Forty 16 ms steps, each followed by computeScroll, drive the drawer's settle animation
        // to the end.
        for (int i = 0; i < 40; i++) { idle(16); d.computeScroll(); }
        assertTrue(d.isDrawerOpen(GravityCompat.START));
        NavigationView nav = a.findViewById(R.id.side_menu);
        // Menu items are triggered directly, and each is expected to start its own activity.
        nav.getMenu().performIdentifierAction(R.id.menu_setting, 0);
        assertEquals(SettingActivity.class.getName(), started(a));
        nav.getMenu().performIdentifierAction(R.id.menu_pro, 0);
        assertEquals(ProActivity.class.getName(), started(a));
    }
}
