/*
 * End-to-end Robolectric tests of event loading against the local data service that TestSupport
 * starts once in the static initializer. They cover the path from pressing Start on MainActivity
 * to the events and icons held in EventStore. EventStore, ErrorLogger and FloatService keep static
 * state, so reset clears it before each test. The tests observe loading through those statics, the
 * app's cache directory, toasts and the service's hit counts. The formatter test then builds popup
 * text for known event pages and checks its spans.
 */
package net.telmerel.android.umaevents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;
import app.events.DataLoader;
import app.events.ErrorLogger;
import app.events.Event;
import app.events.EventPage;
import app.events.EventStore;
import app.events.EventTextFormatter;
import dataservice.DataService;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventDataTest {
    static { TestSupport.dataService(); }

    @Before
    public void reset() {
        EventStore.events.clear();
        EventStore.icons.clear();
        ErrorLogger.instance = new ErrorLogger();
        FloatService.instance = null;
    }

    /**
     * Opens the main screen, presses Start, accepts consent and waits for the service intent.
     * Callers read EventStore right after this returns.
     */
    private static MainActivity start() {
        MainActivity a = TestSupport.openMain();
        TestSupport.pressStartAndConsent(a);
        TestSupport.awaitServiceIntent();
        return a;
    }

    /**
     * Presses the start box again and clears the loaded events so the next load is visible, then
     * starts again. Callers wait for the outcome themselves.
     */
    private static void restart(MainActivity a) {
        a.findViewById(R.id.start_btn_box).performClick();
        EventStore.events.clear();
        TestSupport.pressStartAndConsent(a);
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Finds an option page by title across all events; returns null if none matches.
     */
    private static EventPage page(String title) {
        for (Event e : EventStore.events) for (EventPage p : e.options) if (p.title.equals(title)) return p;
        return null;
    }

    /**
     * Returns the drawable of the ImageSpan that begins where at first occurs, after checking that
     * the span covers exactly length characters.
     */
    private static Drawable icon(Spanned t, String at, int length) {
        int i = t.toString().indexOf(at);
        ImageSpan span = t.getSpans(i, i + 1, ImageSpan.class)[0];
        assertEquals(i + length, t.getSpanEnd(span));
        return span.getDrawable();
    }

    /** Start loads list, icons and cache; a second Start with the same index id reuses the cache. */
    @Test
    public void startLoadsEventsAndReusesCache() throws Exception {
        MainActivity a = start();
        // Four events and six icons load, and the icon at index 3 is a null entry. Indexes stay
        // positional, which the {3} slot check below relies on.
        assertEquals(4, EventStore.events.size());
        assertEquals(6, EventStore.icons.size());
        assertNull(EventStore.icons.get(3));
        assertEquals(1, Collections.frequency(EventStore.icons, null));
        // The id served by the index endpoint must equal the id saved in the cached data.json.
        String id = new JSONObject(read(new URL(TestSupport.service.url() + "/api/event?server=jp&lang=en").openStream())).getString("id");
        File cache = new File(a.getCacheDir(), "data.json");
        assertEquals(id, new JSONObject(read(new FileInputStream(cache))).getString("id"));
        // The list endpoint's hit count is taken before restarting. An unchanged count afterwards
        // shows that the cached full data was reused, because the index id still matched.
        int full = TestSupport.service.hits("/api/event/list");
        restart(a);
        TestSupport.awaitServiceIntent();
        assertEquals(4, EventStore.events.size());
        assertEquals(full, TestSupport.service.hits("/api/event/list"));
    }

    /** With the service down the cached events load and the failed steps go to ErrorDiagnosis.log. */
    @Test
    public void serviceDownLoadsCacheAndLogs() throws Exception {
        MainActivity a = start();
        String url = TestSupport.service.url();
        // The service is stopped only after a successful first run, so the cache already holds
        // data.
        TestSupport.service.stop();
        try {
            restart(a);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restarted in finally on the same port, parsed from the text after the URL's last
            // colon. This keeps the shared TestSupport.service working for later tests even if the
            // wait fails.
            TestSupport.service = DataService.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        }
        assertEquals(4, EventStore.events.size());
        String log = read(new FileInputStream(new File(a.getCacheDir(), "ErrorDiagnosis.log")));
        // The index step and the full-data step both failed and were logged under these names.
        assertTrue(log.contains("GetEventData.GetIndexData"));
        assertTrue(log.contains("GetEventData.GetFullData"));
    }

    /** Without a network the haveInternet failure is shown and the button goes back to Start. */
    @Test
    public void noNetworkShowsFailure() {
        MainActivity a = TestSupport.openMain();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.pressStartAndConsent(a);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("haveInternet"));
        assertEquals("Start", ((TextView) a.findViewById(R.id.start_btn_text)).getText().toString());
    }

    /** The popup text translates headers, fills slots, and places stat and skill icons and colours. */
    @Test
    public void popupTextSpans() {
        MainActivity a = start();
        Spanned t = EventTextFormatter.buildText(a, page("雨の中を走り込む"), EventStore.icons);
        // The Success and Failure headers are translated and each effect is indented by two
        // spaces. {3} stays in the text because icon 3 is null; it is covered by the noskill icon
        // instead.
        assertEquals("Success\n  Guts +20  {3} \"雨の日○\" hint Lv+1\nFailure\n  Speed -10  Mood -1  Gain status \"練習ベタ\"", t.toString());
        // Stat icons replace only the first space of the two-space indent, hence a length of 1.
        assertSame(EventTextFormatter.getIcon("perseverance"), icon(t, "  Guts", 1));
        assertSame(EventTextFormatter.getIcon("noskill"), icon(t, "{3}", 3));
        assertSame(EventTextFormatter.getIcon("speed"), icon(t, "  Speed", 1));
        StringBuilder coloured = new StringBuilder();
        // Every coloured span uses the same blue and covers only the failure effects. Each starts
        // at the second indent space because the first space carries the icon; the success effects
        // get no colour.
        for (ForegroundColorSpan c : t.getSpans(0, t.length(), ForegroundColorSpan.class)) {
            assertEquals(0xFF2196F3, c.getForegroundColor());
            coloured.append(t.subSequence(t.getSpanStart(c), t.getSpanEnd(c))).append('|');
        }
        assertEquals(" Speed -10  |Mood -1  |Gain status \"練習ベタ\"|", coloured.toString());
        Spanned skill = EventTextFormatter.buildText(a, page("もっと速くなりたい"), EventStore.icons);
        // A slot whose icon loaded shows that exact drawable from EventStore.icons.
        assertSame(EventStore.icons.get(0), icon(skill, "{0}", 3));
    }

    /** A download cut short leaves no cached icon; an undecodable cached icon is skipped, not the rest. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconFailures() throws Exception {
        // A bare activity is enough context for DataLoader here.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        DataLoader loader = new DataLoader(a, new TextView(a));
        // A one-shot loopback server. It reads the request up to the blank line that ends the
        // headers, then promises 100 bytes but sends only 3 and closes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nPNG".getBytes());
                } catch (IOException ignored) { }
            }).start();
            String cut = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
            // The truncated body must make loadIcon throw and leave no file under the URL's cache
            // key, so a half-finished download is never reused.
            assertThrows(IOException.class, () -> loader.loadIcon(cut));
            assertFalse(new File(a.getCacheDir(), loader.cacheKey(cut)).exists());
        }
        String bad = TestSupport.service.url() + "/icons/1.png", good = TestSupport.service.url() + "/icons/2.png";
        // Three bytes that are not a valid image are planted under the cache key for the bad URL
        // with the ?w=32 suffix, which downloadIcons is expected to request.
        Files.write(new File(a.getCacheDir(), loader.cacheKey(bad + "?w=32")).toPath(), "PNG".getBytes());
        // The bad icon decodes to nothing and becomes a null entry, while the good one still
        // loads. The result is two entries with their positions kept.
        loader.downloadIcons(new JSONArray(List.of(bad, good)));
        assertEquals(2, EventStore.icons.size());
        assertNull(EventStore.icons.get(0));
        assertNotNull(EventStore.icons.get(1));
    }
}
