package net.telmerel.android.umaevents;

import static org.junit.Assert.*;

import android.content.Intent;
import app.events.EventStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static { TestSupport.dataService(); }

    @Test
    public void loads() {
        MainActivity a = TestSupport.openMain();
        TestSupport.pressStartAndConsent(a);
        Intent it = TestSupport.awaitServiceIntent();
        System.out.println("EVENTS " + EventStore.events.size() + " icons " + EventStore.icons + " " + it);
        assertTrue(EventStore.events.size() > 0);
    }
}
