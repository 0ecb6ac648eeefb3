/*
 * Builds and runs a quick-settings bottom sheet. The constructor binds the sheet behavior to the
 * fast_setting view, loads the shared preferences that SettingItem reads, and fixes the sheet
 * collapsed and non-hideable. It then builds the setting list and inflates one row per setting
 * into fs_context. Each SettingItem holds SettingOption choices and keeps its value in the "fs"
 * preferences. Server choices come from the static Server.servers list, filtered by status and by
 * an editor token read from the separate "setting" preferences. getSelectedValue and
 * refreshOptions walk the settings list, which exists only after populateViews has run; the
 * constructor calls it.
 */
package app.settings;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import app.events.Server;
import net.telmerel.android.umaevents.R;

public class FastSettingManager {
    private AppCompatActivity activity;
    public ArrayList<SettingItem> settings;
    public BottomSheetBehavior bottomSheet;

    public FastSettingManager(AppCompatActivity activity) {
        this.activity = activity;
        // Must be set before configureBehavior, which calls methods on this behavior.
        this.bottomSheet = BottomSheetBehavior.from(activity.findViewById(R.id.fast_setting));

        // Has to come before populateViews, because each SettingItem constructor reads its stored
        // value from the static prefs this sets up.
        SettingItem.initPreferences(activity);
        configureBehavior();
        populateViews();
    }

    public float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Converts by screen density: 0.5 dp at density 3.0 gives 1.5, which createDivider casts
        // down to 1 px.
        return dp * metrics.density;
    }
    
    public DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public View createDivider(AppCompatActivity activity) {
        LinearLayout spacer = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dpToPx(activity, 0.5f)
        );
        spacer.setLayoutParams(layoutParams);
        spacer.setBackground(activity.getDrawable(R.drawable.fast_setting_line));
        return spacer;
    }

    /**
     * Does a linear scan with a case-insensitive key match, so "SERVER" finds "server". The first
     * match wins, and an empty string is returned when no key matches.
     */
    public String getSelectedValue(String key) {
        for (SettingItem item : settings) {
            if (item.key.equalsIgnoreCase(key)) {
                return item.value;
            }
        }

        return "";
    }

    /**
     * Later steps reach each setting by its position (0 server, 1 filter, 2 auto recognition, 3
     * interval), so inserting a setting shifts every get(n) that follows. The server setting
     * defaults to "JP", and it falls back to a lone JP option while Server.servers is empty.
     */
    public ArrayList<SettingItem> createSettings() {
        ArrayList<SettingItem> settings = new ArrayList<>();

        settings.add(new SettingItem(R.string.setting_server, "server", "JP"));

        if (Server.servers.size() == 0) {
            settings.get(0).addOption(new SettingOption(settings.get(0), "JP", "JP", false));
        } else {
            for (Server server : Server.servers) {
                // Public servers are always offered; private ones only with a valid editor token;
                // any other status is skipped. The server's alert becomes the option's message.
                if (server.status.equals("public")) {
                    settings.get(0).addOption(new SettingOption(settings.get(0), server.id, server.id, false, server.alert));
                } else if (server.status.equals("private") && hasValidUserToken()) {
                    settings.get(0).addOption(new SettingOption(settings.get(0), server.id, server.id, false, server.alert));
                }
            }
        }

        settings.add(new SettingItem(R.string.setting_screen_filter, "filter", "false"));
        settings.get(1).addOption(new SettingOption(settings.get(1), "ON", "true", false));
        settings.get(1).addOption(new SettingOption(settings.get(1), "OFF", "false", false));

        settings.add(new SettingItem(R.string.setting_auto_recognition, "auto_recognition", "false"));
        settings.get(2).addOption(new SettingOption(settings.get(2), "ON", "true", false));
        settings.get(2).addOption(new SettingOption(settings.get(2), "OFF", "false", false));

        settings.add(new SettingItem(R.string.setting_recognition_interval, "recognition_interval", "2"));
        // The 0.5s and 1s intervals are locked for unpaid users; the unlocked 2s matches the
        // default "2".
        settings.get(3).addOption(new SettingOption(settings.get(3), "0.5s", "0.5", true));
        settings.get(3).addOption(new SettingOption(settings.get(3), "1s", "1", true));
        settings.get(3).addOption(new SettingOption(settings.get(3), "2s", "2", false));

        return settings;
    }

    /**
     * The token must be non-empty and exactly 27 characters long. It must also form four
     * alphanumeric groups of 4, 8, 8 and 4 joined by underscores; 24 characters plus 3 underscores
     * is 27, so the length check agrees with the pattern.
     */
    public boolean hasValidUserToken() {
        String userToken = this.activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("user_editor_token", "");

        if (userToken == null || userToken.equals("")) {
            return false;
        }

        if (userToken.length() != 27) {
            return false;
        }

        String pattern = "^[a-zA-Z0-9]{4}_[a-zA-Z0-9]{8}_[a-zA-Z0-9]{8}_[a-zA-Z0-9]{4}$";
        boolean isValidToken = userToken.matches(pattern);

        if (isValidToken) {
            return true;
        }

        return false;
    }

    /**
     * Re-reads each stored value and restyles every option, for example after preferences or paid
     * status change. It needs populateViews to have run first.
     */
    public void refreshOptions() {
        for (SettingItem setting : settings) {
            setting.refresh();
        }
    }

    public void configureBehavior() {
        // Only the peek height is kept in saved state. The sheet starts collapsed and cannot be
        // swiped away.
        bottomSheet.setSaveFlags(BottomSheetBehavior.SAVE_PEEK_HEIGHT);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.setHideable(false);
    }

    /**
     * Builds a new settings list on every call, replacing the old one. Clearing fs_context first
     * stops rows from piling up when this is called again. A null entry is drawn as a thin
     * divider.
     */
    public void populateViews() {
        settings = createSettings();

        LinearLayout fsContext = activity.findViewById(R.id.fs_context);
        fsContext.removeAllViews();

        for (SettingItem setting : settings) {
            fsContext.addView(setting == null ? createDivider(activity) : setting.createView(activity));
        }
    }
}
