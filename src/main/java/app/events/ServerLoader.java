/*
 * A background thread that loads the server list into Server.servers and EventStore.country and
 * saves it in the "setting" preferences. run first re-parses the list saved last time so listeners
 * get data at once, then fetches serverUrl, parses and saves that list. On a first start it picks
 * a default server matching the app language and writes it to the "fs" preferences. onLoaded is
 * posted after each parse and again after saving, and onChanged only when the fetched text differs
 * from the saved text; both run on the UI thread.
 */
package app.events;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import net.telmerel.android.umaevents.MainActivity;
import net.telmerel.android.umaevents.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ServerLoader
// Loads the list of servers and picks a default server on first start.
public class ServerLoader extends Thread {
    private Runnable onLoaded;
    private Runnable onChanged;
    private Activity activity;
    /**
     * Static, but each constructor assigns a new client.
     */
    private static OkHttpClient client;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public ServerLoader(Activity activity) {
        this.client = new OkHttpClient();
        this.activity = activity;
        this.prefs = this.activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        // Until parseServers runs, country keeps the last saved value.
        EventStore.country = this.prefs.getString("country", "unknown");
        this.editor = this.prefs.edit();
    }

    /**
     * Unlike DataLoader.fetch, adds no query parameters or version header; x2 is the
     * cacheSignature of the timestamp.
     */
    public String fetch(String url) throws IOException {
        String ts = "" + System.currentTimeMillis();
        Request req = new Request.Builder().url(url)
                .header("x1", ts)
                .header("x2", this.cacheSignature(ts))
                .build();
        return client.newCall(req).execute().body().string();
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void setOnLoaded(Runnable onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Parse the server ids, availability, alerts
    public void parseServers(String strJSON) throws JSONException {
        Log.d("setServer", strJSON);
        JSONObject jsonObj = new JSONObject(strJSON);
        EventStore.country = jsonObj.optString("country", "unknown");
        // Only staged in the editor; it is written when run calls apply.
        this.editor.putString("country", EventStore.country);

        JSONArray serverList = jsonObj.getJSONArray("servers");
        // The list is rebuilt on each parse, so the second parse in run replaces the servers from
        // the saved list.
        Server.servers.clear();
        for (int i = 0; i < serverList.length(); ++i) {
            JSONObject srvObj = serverList.getJSONObject(i);
            Server server = new Server(
                srvObj.optString("id"),
                srvObj.optString("status", "public"),
                srvObj.optString("alert", null)
            );
            int compatVersion = 68;
            int minVersion = srvObj.optInt("min_android_version", 0);
            // A missing min_android_version counts as 0, so the server is kept; a value of 70, for
            // example, exceeds 68 and the server is skipped.
            if (compatVersion >= minVersion)  {
                Server.servers.add(server);
            }
        }

        if (this.onLoaded != null) {
            this.activity.runOnUiThread(this.onLoaded);
        }
    }

    public String cacheSignature(String data) {
        // Hashes the wrapped timestamp, encodes the digest and turns the bytes into a String using
        // the default charset.
        byte[] signature = codec.Codec.encode(hashing.Hasher.digest("md5("+ data +")"));
        return new String(signature);
    }

    @Override
    public void run() {
        try {
            String oldServerList = this.prefs.getString("server_list", "");
            // An empty saved list means none was stored, so parsing is skipped.
            if (!oldServerList.equals("")) {
                this.parseServers(oldServerList);
            }

            String serverList = this.fetch(DataLoader.serverUrl);
            this.parseServers(serverList);

            this.editor.putString("server_list", serverList);

            // A first start means there is no saved server list and no cache_id.
            if (oldServerList.equals("") && this.prefs.getString("cache_id", null) == null) {
                // No data, so we are loading up for first time, select active server
                SharedPreferences fsPrefs = this.activity.getSharedPreferences("fs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor fsEditor = fsPrefs.edit();
                String langCode = MainActivity.instance.getString(R.string.langcode);
                for (Server server: Server.servers) {
                    if (!server.status.equals("public")) { continue; }
                    // Only public servers are considered, and the language match ignores case. If
                    // no server matches, nothing is written; if several match, the last one wins.
                    if (server.id.equalsIgnoreCase("JP") && langCode.equalsIgnoreCase("jp")) { fsEditor.putString("server", "JP"); }
                    if (server.id.equalsIgnoreCase("TW") && langCode.equalsIgnoreCase("zh-tw")) { fsEditor.putString("server", "TW"); }
                    if (server.id.equalsIgnoreCase("KO") && langCode.equalsIgnoreCase("ko")) { fsEditor.putString("server", "KO"); }
                }
                fsEditor.apply();
            }
            this.editor.apply();
            if (this.onLoaded != null) {
                this.activity.runOnUiThread(this.onLoaded);
            }
            // Compares raw text, so any change in formatting also counts as a change.
            if (!oldServerList.equals(serverList) && this.onChanged != null) {
                this.activity.runOnUiThread(this.onChanged);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
