/*
 * Drives the floating-button overlay from end to end under Robolectric. Each test opens
 * MainActivity, answers the capture consent through ScreenFeed and starts FloatService. It then
 * draws game screens into the captured surface before tapping the button. Results are read back
 * from the overlay windows' views, from toasts, from the reports that TestSupport.service records
 * and from the cache files the app writes. known() gives a screen with a title and three options,
 * and unknown() gives one with no title whose two options lead to "Event not found". Static state
 * outlives a test, so setUp clears the screen feed and the service instance, and tearDown turns
 * the paid flag off.
 */
package net.telmerel.android.umaevents;

import static net.telmerel.android.umaevents.ScreenFeed.find;
import static net.telmerel.android.umaevents.ScreenFeed.show;
import static net.telmerel.android.umaevents.ScreenFeed.tap;
import static net.telmerel.android.umaevents.ScreenFeed.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.events.Event;
import app.events.EventStore;
import app.events.Outcome;
import app.ocr.EventRecognizer;
import billing.AdsProvider;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;
import overlay.ResultPopup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The two ScreenFeed shadows capture the virtual display's surface and control when a frame can be
 * read; native graphics mode makes the drawn bitmaps hold real pixels for recognition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenFeed.ShadowProjection.class, ScreenFeed.ShadowFrameReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    static { TestSupport.dataService(); }

    // The popup title must read back exactly this string from the known screen.
    static final String TITLE = "雨の日の練習";
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the surface and frame count left by an earlier test, so show() draws only into
        // the surface of the service this test starts.
        ScreenFeed.reset();
        // The static instance would otherwise carry over from the previous test in this JVM.
        FloatService.instance = null;
    }

    @After
    public void tearDown() {
        // buttonAndPopup turns Pro on; the flag is static, so without this later tests would run
        // with Pro's unlimited show cap.
        AdsProvider.setPaid(false);
    }

    static Bitmap known() {
        // Title bar plus three option boxes at y 140, 200 and 260 (60 apart), each 40 px tall.
        return ScreenFeed.screen(TITLE, 140, 60, "室内で筋トレをする", "雨の中を走り込む", "今日はお休みする");
    }

    static Bitmap unknown() {
        // No title bar, and two options at y 310 and 370.
        return ScreenFeed.screen(null, 310, 60, "図書館で読書", "映画館で鑑賞");
    }

    static String text(int id) {
        // find() returns null when no overlay holds the id, so this throws if the view is not
        // shown.
        return ((TextView) find(id)).getText().toString();
    }

    static void waitPopup() {
        // Waits for the popup's visible flag, then idles 300 ms more so the posts queued after it
        // is shown also run.
        TestSupport.waitFor(() -> ResultPopup.instance.visible);
        TestSupport.idle(300);
    }

    /** Start, taps on a known, one whose padded title crop reaches the edge, an unknown and a crowded screen, Stop; reports and the error log. */
    @Test
    public void startRecognizeReportStop() throws Exception {
        String token = "abcd_efghijkl_mnopqrst_uvwx";
        // title_padding "2" sets the padding of the title crop that the widened screen below
        // tests.
        app.getSharedPreferences("setting", 0).edit().putString("user_editor_token", token)
                .putString("title_padding", "2").putBoolean("save_title_screenshoot", true).commit();
        MainActivity activity = TestSupport.openMain();
        // With overlays refused, Start must first open the overlay permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.start_btn_box).performClick();
        TestSupport.idle(1000);
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // That screen returns canceled, but the permission is granted by then, so the app goes on
        // to the capture consent answered next.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        // press is false because Start was already pressed above, so only the consent is given.
        ServiceController<FloatService> service = ScreenFeed.run(ScreenFeed.start(activity, false));
        // Starting the service puts the Japanese OCR model in the cache; a size over 1000 bytes
        // rules out an empty file.
        assertTrue(new File(app.getCacheDir(), "tessdata/jpn.traineddata").length() > 1000);
        assertEquals("JP", text(R.id.server_hint));
        // The report count before this run; the report at index reports is the first one this test
        // causes.
        int reports = TestSupport.service.reports().size();

        show(known());
        tap(find(R.id.btn));
        waitPopup();
        assertEquals(TITLE, text(R.id.optitle));
        Spanned option = (Spanned) ((TextView) find(R.id.opt1)).getText();
        // The two leading spaces carry one icon image span, and one colored span marks part of the
        // text.
        assertEquals("  Power +15\nEnergy -10", option.toString());
        assertEquals(1, option.getSpans(0, option.length(), ImageSpan.class).length);
        assertEquals(1, option.getSpans(0, option.length(), ForegroundColorSpan.class).length);
        assertEquals("Energy +30\n  Wit -10", text(R.id.opt3));
        // Three options fill rows 1 to 3, and row 4 stays hidden.
        assertEquals(View.VISIBLE, find(R.id.op3).getVisibility());
        assertEquals(View.GONE, find(R.id.op4).getVisibility());
        // The JSON sent for this recognition, with the saved token, the title read, the option
        // count and the option texts.
        JSONObject report = new JSONObject(TestSupport.service.reports().get(reports));
        assertEquals(token, report.getString("token"));
        // Only a part of the title is required of the text read from the screen.
        assertTrue(report.getString("title").contains("練習"));
        assertEquals(3, report.getInt("count"));
        assertTrue(report.getJSONArray("options").getString(2).contains("お休み"));
        Bitmap wide = known();
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The white strips at x 0–20 and 290–319 join the title bar (x 20–290, y 70–110) to both
        // screen edges, so the padded title crop reaches the bitmap edge.
        new Canvas(wide).drawRect(0, 70, 20, 110, white);
        new Canvas(wide).drawRect(290, 70, 319, 110, white);
        show(wide);
        tap(find(R.id.btn));
        // This recognition must send a report too, making two since the count was taken.
        TestSupport.waitFor(() -> TestSupport.service.reports().size() == reports + 2);
        waitPopup();

        show(unknown());
        tap(find(R.id.btn));
        TestSupport.waitFor(() -> "Event not found".equals(ShadowToast.getTextOfLatestToast()));
        String log = new String(Files.readAllBytes(new File(app.getCacheDir(), "ErrorDiagnosis.log").toPath()), "UTF-8");
        // The diagnosis log names the EventOption tag, the option count of 2 and a fragment that
        // both option texts share.
        assertTrue(log, log.contains("Tag: EventOption") && log.contains("Count:2") && log.contains("館で"));
        // The failed lookup sends no report.
        assertEquals(reports + 2, TestSupport.service.reports().size());
        // Seven empty boxes, each 20 px tall and 40 px apart from y 130, make a crowded screen
        // that is refused with the block message.
        show(ScreenFeed.screen(null, 130, 40, "", "", "", "", "", "", ""));
        tap(find(R.id.btn));
        TestSupport.waitFor(() -> app.getString(R.string.block).equals(ShadowToast.getTextOfLatestToast()));

        // Pressing Start a second time makes the running service stop itself.
        activity.findViewById(R.id.start_btn_box).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service clears the static instance and removes the button window.
        service.destroy();
        assertNull(FloatService.instance);
        assertNull(find(R.id.btn));
    }

    /** The rules recognition rests on: HSL in any channel order, the right edge, an empty read. */
    @Test
    public void recognitionRules() throws Exception {
        // Hue is in degrees, saturation and lightness in 0..1. For (0.5, 0.2, 0.9): L =
        // (0.9+0.2)/2 = 0.55, S = 0.7/(1−|2·0.55−1|) = 0.778. Blue is largest, so H =
        // 60·((0.5−0.2)/0.7 + 4) = 265.714.
        assertArrayEquals(new float[]{265.714f, 0.778f, 0.55f}, EventRecognizer.rgbToHsl(0.5f, 0.2f, 0.9f), 1e-3f);
        // Here green is largest, so H = 60·((0.2−0.5)/0.7 + 2) = 94.286; the hue formula used
        // depends on which channel is the maximum.
        assertArrayEquals(new float[]{94.286f, 0.778f, 0.55f}, EventRecognizer.rgbToHsl(0.5f, 0.9f, 0.2f), 1e-3f);
        Bitmap row = Bitmap.createBitmap(320, 1, Bitmap.Config.ARGB_8888);
        row.eraseColor(Color.WHITE);
        for (int x = 290; x < 320; x++) row.setPixel(x, 0, Color.BLACK);
        // The row is white through x 289 and black from 290; starting at x 160 on row 0, the edge
        // found is 289, the last white column.
        assertEquals(289, EventRecognizer.findRightEdge(row, 320, 160, 0));
        Event event = new Event(new JSONObject("{\"title\":\"t\",\"options\":[{\"name\":\"走る\",\"blocks\":[]},{\"name\":\"休む\",\"blocks\":[]}]}"));
        EventStore.Snapshot snapshot = new EventStore.Snapshot();
        snapshot.events.add(event);
        // The first option read is empty, but the second alone matches an option name of the
        // event, so the event is still returned.
        assertSame(event, EventRecognizer.matchOption(new ArrayList<>(List.of("", "休む")), new Outcome(), snapshot));
    }

    /** Auto recognition checks the screen through the classifier each interval and skips an unchanged one. */
    @Test
    public void autoRecognition() {
        // Auto mode with an interval of "2", stored in the "fs" preferences.
        app.getSharedPreferences("fs", 0).edit().putString("auto_recognition", "true")
                .putString("recognition_interval", "2").commit();
        ScreenFeed.run(ScreenFeed.start(TestSupport.openMain(), true));
        show(known());
        TestSupport.idle(1900);
        // At 1.9 s the shown frame is still unread.
        assertEquals(1, ScreenFeed.ShadowFrameReader.frames);
        waitPopup();
        assertEquals(TITLE, text(R.id.optitle));
        // Clicking the popup's main view dismisses it.
        find(R.id.main).performClick();
        TestSupport.idle(200);
        show(known());
        // The same screen is read again, which brings the count back to 0.
        TestSupport.waitFor(() -> ScreenFeed.ShadowFrameReader.frames == 0);
        show(unknown());
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Event not found", ShadowToast.getTextOfLatestToast());
        // After the unknown screen the popup stays hidden.
        assertFalse(ResultPopup.instance.visible);
    }

    /** Drag, snap and save, tap, popup dismissal, the free and Pro show caps, close target, an invalid report token. */
    @Test
    public void buttonAndPopup() throws Exception {
        // The report count below stays unchanged with this token.
        app.getSharedPreferences("setting", 0).edit().putString("user_editor_token", "abcd_efghijkl_mnopqrst").commit();
        Intent intent = ScreenFeed.start(TestSupport.openMain(), true);
        ServiceController<FloatService> service = ScreenFeed.run(intent);
        View btn = find(R.id.btn);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) btn.getRootView().getLayoutParams();
        int x = params.x, y = params.y;
        // Pressing at (300, 300) and moving to (100, 200) shifts the window by (−200, −100).
        touch(btn, MotionEvent.ACTION_DOWN, 300, 300);
        Thread.sleep(250);
        touch(btn, MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(x - 200, params.x);
        assertEquals(y - 100, params.y);
        // On release, x snaps to the left edge 0, and the position is saved under "float".
        touch(btn, MotionEvent.ACTION_UP, 100, 200);
        SharedPreferences saved = app.getSharedPreferences("float", 0);
        assertEquals(0, params.x);
        assertEquals(0, saved.getInt("x", -1));
        assertEquals(y - 100, saved.getInt("y", 0));
        // No toast shows that the drag was not taken as a tap.
        assertEquals(0, ShadowToast.shownToastCount());
        // A tap before any frame has been shown gives the block message.
        tap(btn);
        assertEquals(app.getString(R.string.block), ShadowToast.getTextOfLatestToast());

        int reports = TestSupport.service.reports().size();
        show(known());
        tap(btn);
        waitPopup();
        assertEquals(reports, TestSupport.service.reports().size());
        // The button is hidden while the popup shows, and its alpha returns to 1 once the popup
        // closes.
        assertEquals(0f, btn.getAlpha(), 0.01f);
        find(R.id.main).performClick();
        TestSupport.idle(200);
        assertFalse(ResultPopup.instance.visible);
        // Closing the popup removes its views from the window manager.
        assertNull(find(R.id.optitle));
        assertEquals(1f, btn.getAlpha(), 0.01f);

        // maxShows is private, so it is read by reflection.
        Field cap = ResultPopup.class.getDeclaredField("maxShows");
        cap.setAccessible(true);
        Outcome outcome = new Outcome();
        outcome.event = EventStore.events.get(0);
        // One show already happened, and the loop adds maxShows − 1 more; with a cap of 5 it calls
        // at i = 5, 4, 3 and 2, for 5 shows in all.
        for (int i = cap.getInt(ResultPopup.instance); i > 1; i--) ResultPopup.instance.showResult(outcome);
        // Dismissing once the cap is reached shows the error toast and stops the service.
        find(R.id.main).performClick();
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        AdsProvider.setPaid(true);
        // The same intent restarts the service, now with Pro.
        service = ScreenFeed.run(intent);
        assertEquals(Integer.MAX_VALUE, cap.getInt(ResultPopup.instance));
        btn = find(R.id.btn);
        params = (WindowManager.LayoutParams) btn.getRootView().getLayoutParams();
        // The saved x of 0 is restored in the new window.
        assertEquals(0, params.x);
        // Dragging from (0, 0) to (150, 200) drops the button on the close target, which stops the
        // service.
        touch(btn, MotionEvent.ACTION_DOWN, 0, 0);
        Thread.sleep(250);
        touch(btn, MotionEvent.ACTION_MOVE, 150, 200);
        touch(btn, MotionEvent.ACTION_UP, 150, 200);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(find(R.id.btn));
    }
}
