/*
 * Loads the event list, translations and icons on a background thread and reports progress into a
 * TextView. run calls loadFailureMessage, which checks connectivity, then loadEventData, then
 * loadTranslations, and stops at the first step that fails. loadEventData compares the id in the
 * cached data.json with the id from the event endpoint; on a match it reuses the cached events,
 * and otherwise it downloads the full list, fills EventStore.events and EventStore.icons and
 * rewrites the cache. Every request goes through fetch, which reads the static prefs, so prefs
 * must be assigned before run starts. When loading ends, result holds null or a failure message
 * and onDone is posted to the main looper.
 */
package app.events;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import net.telmerel.android.umaevents.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader implements Runnable {
    /**
     * Static, but each constructor assigns a new client, so all instances share the client of the
     * most recent DataLoader.
     */
    private static OkHttpClient client;
    /**
     * Supplies the "server" query parameter in fetch; nothing here assigns it, so it must be set
     * before the first fetch.
     */
    public static SharedPreferences prefs;

    /**
     * The dataservice.url system property overrides the base URL. The derived URLs below are built
     * once at class initialisation, so reassigning baseUrl later does not change them.
     */
    public static String baseUrl     = System.getProperty("dataservice.url", "https://api.dataservice.example");
    public static String eventUrl    = baseUrl + "/api/event";
    public static String eventListUrl  = baseUrl + "/api/event/list";
    public static String typeUrl     = baseUrl + "/api/type";
    public static String serverUrl     = baseUrl + "/api/server";
    /**
     * Reads the same property as baseUrl but has its own default host.
     */
    public static String reportUrl   = System.getProperty("dataservice.url", "https://dataservice.example") + "/api/editor/report";

    public Activity activity;
    /**
     * Set by run: null when every step succeeded, otherwise the failure message. onDone is posted
     * only after this is assigned.
     */
    public String result;
    public TextView statusView;
    /**
     * Id of the data set currently loaded. It comes from the cache file or from the full download
     * and is compared with the index id.
     */
    public String cacheId = "";
    private Runnable onDone;
    private static String logTag = "DataLoadHandler";

    public DataLoader(Activity activity, TextView statusView) {
        this.activity = activity;
        this.client = new OkHttpClient();
        this.statusView = statusView;
    }

    /**
     * Returns null when no cache file exists. Lines are joined without separators, which still
     * parses as JSON. Malformed content throws, and loadEventData catches that.
     */
    private JSONObject readCachedData() throws IOException, JSONException {
        File file = new File(activity.getCacheDir(), "data.json");
        if (!file.exists()) { return null; }
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            for (String line; (line = br.readLine()) != null; ) {
                text.append(line);
            }
        }
        return new JSONObject(text.toString());
    }
    /**
     * Only the "id" of this index response is used, as a cheap check against the cached id.
     */
    private JSONObject fetchIndex() throws IOException, JSONException {
        String data = fetch(eventUrl);
        return new JSONObject(data);
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) this.activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    private void setStatus(String text) {
        // Touches a view, so it must run on the UI thread; showStatus is the wrapper for other
        // threads.
        this.statusView.setText(text);
    }

    /**
     * Stores events as a JSON string under "data" rather than as a nested array, which is why
     * readers parse it with new JSONArray(cache.getString("data")). Icons are stored as an array.
     */
    private void writeCache(String id, JSONArray eventData, JSONArray iconData) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        String data = eventData.toString();
        json.put("id", id);
        json.put("data", data);
        json.put("icons", iconData);
        String jsonStr = json.toString();

        File file = new File(activity.getCacheDir(), "data.json");
        // Overwrites any previous cache file.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(jsonStr.getBytes("utf8"));
        }
    }

    // Order of operations in loading the events/translations/icons
    protected String loadFailureMessage() {
        // The steps run in order and stop at the first failure. Each message is the initfail
        // string followed by the step name, for example initfail + "getEventData".
        if (!isNetworkAvailable()) {
            return activity.getString(R.string.initfail) + "haveInternet";
        }
        if (!loadEventData()) { return activity.getString(R.string.initfail) + "getEventData"; }
        if (!loadTranslations()) { return activity.getString(R.string.initfail) + "getLangData"; }
        // Null means every step succeeded.
        return null;
    }

    /**
     * Each icon is stored in the cache directory under cacheKey(url), so a URL is downloaded only
     * the first time. Later calls decode the stored file.
     */
    public Drawable loadIcon(String url) throws IOException {
        String cacheName = cacheKey(url);
        File file = new File(activity.getCacheDir(), cacheName);
        if (!file.exists()) {
            Request req = new Request.Builder().url(url).build();
            try (InputStream is = client.newCall(req).execute().body().byteStream()) {
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                }
            } catch (IOException e) {
                // A download cut short leaves no partial file to be taken as cached.
                file.delete();
                throw e;
            }
        }
        // Drawable.createFromPath returns null when the file cannot be decoded.
        return Drawable.createFromPath(file.getAbsolutePath());
    }

    /**
     * Appends "?server=..&lang=.." itself, so callers pass URLs without a query string. The call
     * blocks, so it must run off the main thread.
     */
    public String fetch(String url) throws IOException {
        // The millisecond timestamp is sent as header x1, and its cacheKey hash is sent as x2.
        String ts = "" + System.currentTimeMillis();
        // Uses "jp" when no server is stored.
        String serverCode = prefs.getString("server", "jp");
        String langCode   = activity.getString(R.string.langcode);
        SharedPreferences uiPrefs = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        // A language chosen in the "setting" preferences replaces the app's own langcode resource;
        // the value "system" keeps the resource.
        if (!uiPrefs.getString("setting_language", "system").equals("system")) {
            langCode = uiPrefs.getString("setting_language", "system");
        }
        Log.d(logTag, "get: " + langCode);

        // QueryString params: Server and Lang
        url += "?server=" + serverCode + "&lang=" + langCode;
        Request req = new Request.Builder().url(url)
                .header("x1", ts)
                .header("x2", this.cacheKey(ts))
                .header("x-version", "68")
                .build();
        // The body is returned whatever the HTTP status, so an error page surfaces later as a
        // JSONException in the caller.
        return client.newCall(req).execute().body().string();
    }

    /**
     * Returns true when events were loaded from any of three paths: the cache when its id matches
     * the index id, a full download, or the cache as a fallback after the download fails.
     */
    public boolean loadEventData() {
        JSONObject cache = null;
        try {
            cache = readCachedData();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.instance.logException("GetEventData.CheckCacheData", e);
        }

        // Without a cache, cacheId keeps its previous value.
        if (cache != null) { this.cacheId = cache.optString("id"); }
        try {
            // Get Index-level data from API.
            // If the event list hasn't changed (cache id matches index id) then
            // reuse it. It should be up to date!
            JSONObject index = this.fetchIndex();
            String indexId = index.optString("id");
            // When cache is null, cache.getString throws. The catch below then sends control on to
            // the full download.
            if (indexId.equals(this.cacheId)) {
                setEvents(new JSONArray(cache.getString("data")));
                // Icons go through loadIcon again, and loadIcon serves them from its per-URL file
                // cache.
                downloadIcons(cache.getJSONArray("icons"));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.instance.logException("GetEventData.GetIndexData", e);
        }

        // Otherwise, fetch the full event list...
        // if the endpoint fails completely, we can still try to load the cache
        try {
            // Get full data from API
            JSONObject fullData = this.fetchFullData();
            this.cacheId = fullData.getString("id");
            JSONArray eventData = fullData.getJSONArray("data");
            JSONArray iconData = fullData.getJSONArray("icons");

            // Process Data
            this.setEvents(eventData);
            this.downloadIcons(iconData);

            // Cache
            this.writeCache(this.cacheId, eventData, iconData);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.instance.logException("GetEventData.GetFullData", e);
            // If it failed
            if (cache != null) {
                // Can still load the local cache at least
                try {
                    this.setEvents(new JSONArray(cache.getString("data")));
                    return true;
                } catch (Exception err) {
                    err.printStackTrace();
                    ErrorLogger.instance.logException("GetEventData.SetEvents", err);
                    return false;
                }
            }
            // If no cache, we can only do nothing and fail
            return false;
        }
        return true;
    }

    /** Full data json -- All events, used on a cache miss. */
    public JSONObject fetchFullData() throws IOException, JSONException {
        // Get JSON body from API
        String json = fetch(DataLoader.eventListUrl);
        return new JSONObject(json);
    }

    public boolean loadTranslations() {
        return EventTextFormatter.loadTranslations(this.activity, this);
    }

    // Sets Events from JSON array
    public void setEvents(JSONArray eventsFlat) {
        // Clears first, so a JSONException from any entry stops the loop and keeps only the events
        // before it. For example, a malformed third entry out of five leaves two events.
        EventStore.events.clear();
        try {
            for (int i = 0; i < eventsFlat.length(); ++i) {
                JSONObject eventJson = eventsFlat.getJSONObject(i);
                Event event = new Event(eventJson);
                EventStore.events.add(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.instance.logException("SetEvents", e);
        }
    }
    public void downloadIcons(JSONArray icons) {
        // One entry per URL in input order, null where a download threw IOException or the file
        // could not be decoded, so positions stay aligned with the icon list.
        EventStore.icons.clear();
        try {
            for (int i = 0; i < icons.length(); ++i) {
                // For example, i = 3 of 8 icons gives 0.375, shown as "37". The value is shown
                // before each download, so it never reaches 100 inside the loop; the line after
                // the loop shows 100%.
                float progressVal = (float) i / (float) icons.length();
                String progress = "" + (int) (progressVal * 100);
                showStatus(this.activity.getString(R.string.downloading_icon) + " - " + progress + "%");

                Drawable icon = null;
                try {
                    // The "?w=32" suffix is part of the URL, so it also changes the cache file
                    // name derived from it.
                    icon = this.loadIcon(icons.getString(i)+"?w=32");
                    // Bounds come from EventStore.iconSize as it stands at download time.
                    if (icon != null) icon.setBounds(0,0,EventStore.iconSize,EventStore.iconSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                EventStore.icons.add(icon);

            }
            showStatus(this.activity.getString(R.string.downloading_icon) + " - " + 100 + "%");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.instance.logException("SetIcons.DownloadIcon", e);
        }
    }

    public void setOnDone(Runnable onDone) {
        this.onDone = onDone;
    }

    public void showStatus(String status) {
        // Lets the loader thread update the status view by posting the change to the UI thread.
        this.activity.runOnUiThread(() -> setStatus(status));
    }

    /**
     * Calculates a Cache-key based on the hash of the given string.
     */
    public String cacheKey(String key) {
        // Wraps the key as "md5(" + key + ")" before hashing, so equal inputs always give the same
        // name. The result is used both for icon file names and for the x2 header.
        return  hashing.Hasher.hash("md5("+ key +")");
    }

    @Override
    public void run() {
        // Runs on the loader thread. onDone must be set with setOnDone before the thread starts,
        // because it is posted once loading ends.
        this.result = this.loadFailureMessage();
        // Clears the progress text from downloadIcons.
        showStatus("");
        new Handler(Looper.getMainLooper()).post(this.onDone); // Trigger notice that we are done.
    }
}
