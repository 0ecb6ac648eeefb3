package net.telmerel.android.umaevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dataservice.DataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Shared steps of the tests that run the app against the data service stand-in. */
public final class TestSupport {
    public static DataService service;

    /**
     * Starts the data service stand-in once per JVM and points the app at it. Call it from a test
     * class's static block, before any app class that reads DataLoader's URLs is loaded.
     */
    public static DataService dataService() {
        try {
            if (service == null) {
                String url = System.getProperty("dataservice.url");
                try {
                    service = DataService.start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
                } catch (java.net.BindException e) {
                    // Another Robolectric sandbox holds that port: this one gets its own service.
                    service = DataService.start(0);
                }
                System.setProperty("dataservice.url", service.url());
            }
            return service;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper in frame-sized steps, so frames and delayed posts run in order. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds; the app's loaders post back to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(100);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Opens the main screen and lets the ad timeout move the button to Start. The choreographer is
     * paused, so the endless spin animations don't keep the idling looper busy.
     */
    public static MainActivity openMain() {
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4000);
        return activity;
    }

    /** Presses Start with the overlay permission granted and answers the capture consent. */
    public static void pressStartAndConsent(MainActivity activity) {
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.start_btn_box).performClick();
        idle(1000);
        consent(activity);
    }

    /** Answers the pending capture consent request with a consent the service can take. */
    public static void consent(MainActivity activity) {
        ShadowActivity shadow = shadowOf((Activity) activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, ScreenFeed.consent());
    }

    /** Waits for the loaders to finish and returns the intent MainActivity started FloatService with. */
    public static Intent awaitServiceIntent() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = app.getNextStartedService()) != null);
        return started[0];
    }
}
