/*
 * Checks the Pro purchase screen and the Pro-only 0.5 s recognition interval, unpaid and paid.
 * buy() opens ProActivity and returns its buy button. pickHalfSecond() opens the main screen,
 * clicks the first option of the fourth fast setting and returns the stored recognition interval,
 * which is null when nothing was stored. The paid flag is static, so unpay() turns it off after
 * each test.
 */
package net.telmerel.android.umaevents;

import static net.telmerel.android.umaevents.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.Button;
import billing.AdsProvider;
import net.telmerel.android.umaevents.ui.activity.ProActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProScreenTest {
    static { dataService(); }

    @After
    public void unpay() {
        AdsProvider.setPaid(false);
    }

    private static Button buy() {
        return Robolectric.buildActivity(ProActivity.class).setup().get().findViewById(R.id.buy_pro);
    }

    private static String pickHalfSecond() {
        MainActivity a = openMain();
        // Option 0 of setting 3 is the choice that stores "0.5".
        a.settingManager.settings.get(3).optionViews.get(0).performClick();
        return a.getSharedPreferences("fs", 0).getString("recognition_interval", null);
    }

    /** Pro: the button shows the price; the refused purchase unlocks nothing. */
    @Test
    public void refusedPurchase() {
        Button b = buy();
        b.performClick();
        // After the click the button still shows the price and stays enabled.
        assertEquals("¥300", b.getText().toString());
        assertTrue(b.isEnabled());
        assertFalse(AdsProvider.isPaid());
        // Unpaid, the pick stores nothing and a toast refuses it.
        assertNull(pickHalfSecond());
        assertEquals("Only available in Pro", ShadowToast.getTextOfLatestToast());
    }

    /** Pro: once paid the button thanks, disabled, and the fast intervals unlock. */
    @Test
    public void paid() {
        AdsProvider.setPaid(true);
        Button b = buy();
        assertEquals("Thank you for your support!", b.getText().toString());
        assertFalse(b.isEnabled());
        // Once paid, the same pick is stored.
        assertEquals("0.5", pickHalfSecond());
    }
}
