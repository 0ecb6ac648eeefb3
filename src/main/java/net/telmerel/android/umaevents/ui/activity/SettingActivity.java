/*
 * Hosts the settings screen. The activity inflates its layout, adds the settings fragment once,
 * turns the toolbar's navigation into a back action, and keeps itself in a static instance that
 * the fragment uses to reach the clipboard service. The fragment stores values in the "setting"
 * preferences file, routes clicks on clear cache and copy debug logs to their handlers, keeps the
 * language summary showing the chosen entry, and reads the cache id from data.json in the cache
 * directory. File work runs on new threads, and each UI change from that work is posted back to
 * the main looper.
 */
package net.telmerel.android.umaevents.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.telmerel.android.umaevents.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.ErrorLogger;

public class SettingActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    public static  SettingActivity instance;

    public  void setupNavigation(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
    }
    public void findViews(){
        toolbar = findViewById(R.id.setting_toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_setting);
        setTheme(R.style.AppPreferenceTheme);
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViews();
        setupNavigation();
    }
    public static class SettingFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener {
        private ListPreference languagePref;
        private SharedPreferences sharedPrefs;
        private SharedPreferences.Editor prefsEditor;

        /**
         * Returns null when the file is missing; otherwise lines are joined without separators,
         * and read or parse errors reach the caller, e.g. an empty file makes the JSONObject
         * constructor throw JSONException.
         */
        private JSONObject readCachedData() throws IOException, JSONException {
            File file = new File(getContext().getCacheDir(), "data.json");
            if(!file.exists()){
                return null;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            }

            return new JSONObject(text.toString());
        }

        /**
         * Expects the "cacheid" preference to exist in the inflated XML; both callers run it on
         * the main looper.
         */
        private void setCacheIdSummary(String id){
            Preference cacheId = findPreference("cacheid");
            cacheId.setSummary(id);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The name must be set before inflating so the preferences below read and save into
            // "setting" rather than the default file.
            getPreferenceManager().setSharedPreferencesName("setting");
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            sharedPrefs = getPreferenceManager().getSharedPreferences();
            prefsEditor = sharedPrefs.edit();

            Preference clearCache = findPreference("clear_cache");
            clearCache.setOnPreferenceClickListener(this);

            Preference copyDebugLogs = findPreference("copy_debug_logs");
            copyDebugLogs.setOnPreferenceClickListener(this);

            languagePref = findPreference("setting_language");
            // The summary shows the chosen entry's label, not its stored value.
            languagePref.setSummary(languagePref.getEntry());

            final Handler handler = new Handler();
            languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    // Refresh the summary once the new value has been stored
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run(){
                            languagePref.setSummary(languagePref.getEntry());
                        }
                    }, 10);
                    return true;
                }
            });

            loadCacheId();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are matched ignoring case, and true is returned for every click, marking it
            // handled even when no key matches.
            Log.d("onPreferenceClick", preference.getKey());
            if(preference.getKey().equalsIgnoreCase("clear_cache"))
                clearCache();
            else if(preference.getKey().equalsIgnoreCase("copy_debug_logs"))
                copyDebugLogs();

            return true;
        }

        /**
         * File deletion runs off the main thread. The toast and summary update are posted back to
         * the main looper. Deletion errors are swallowed, and the toast shows regardless. The
         * application context is taken up front, as the screen may be left before the work ends.
         */
        public void clearCache(){
             final Context context = getContext().getApplicationContext();
             new Thread(new Runnable() {
                @Override
                public void run() {

                    File file = new File(context.getCacheDir(), "data.json");
                    if(file.exists()){
                        try {
                            file.delete();
                        }catch (Exception e){}
                    }

                    File tessdata = new File(context.getCacheDir(), "tessdata");
                    if(tessdata.exists()){
                        try {
                            // Entries are removed before the directory because File.delete does
                            // not remove a directory that still has entries; only one level is
                            // cleared.
                            File[] files = tessdata.listFiles();
                            for (File f: files)
                                f.delete();
                            tessdata.delete();
                        }catch (Exception e){}
                    }


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,R.string.cache_cleared,Toast.LENGTH_SHORT).show();
                            // "None" is the same value loadCacheId shows when no id can be read.
                            setCacheIdSummary("None");
                        }
                    });

                }
            }).start();
        }

        public void copyDebugLogs() {

            String logs = ErrorLogger.readLog();
            // A null or empty log both lead to the "No debug logs" toast; otherwise the whole text
            // goes to the clipboard as plain text, through the activity's static instance.
            if(logs != null && !logs.isEmpty()){
                ClipboardManager clipboard = (ClipboardManager) SettingActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", logs);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),"Copy debug logs success",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getContext(),"No debug logs",Toast.LENGTH_SHORT).show();
            }
        }
        public void loadCacheId() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays "None" when the file is missing, the JSON cannot be parsed or has no
                    // "id", since getString throws on a missing key and the catch only prints the
                    // trace.
                    String cacheid = "None";
                    try {
                        JSONObject cachedData = readCachedData();
                        if(cachedData != null)
                            cacheid = cachedData.getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Copied into a variable that is never reassigned so the inner Runnable may
                    // capture it, and the summary is set through the main looper because views
                    // must be updated on the main thread.
                    String finalCacheId = cacheid;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setCacheIdSummary(finalCacheId);
                        }
                    });
                }
            }).start();
        }
    }
}
