/*
 * Holds one quick setting: a key stored as a string in the "fs" SharedPreferences, a title
 * resource, and a row of options. The static prefs and prefsEditor are shared by all instances and
 * must be set by initPreferences before any constructor runs. createView inflates the row and
 * makes this item the click listener of each option's TextView. A click saves the chosen value and
 * restyles every option, since each option compares itself against this item's value.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.telmerel.android.umaevents.MainActivity;
import net.telmerel.android.umaevents.R;

import billing.AdsProvider;

public class SettingItem implements View.OnClickListener {
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public String key;
    public int titleRes;
    public String defaultValue;
    public String value;

    /**
     * options and optionViews stay index-aligned, which is how onClick maps a tapped view back to
     * its option.
     */
    public ArrayList<SettingOption> options = new ArrayList<>();
    public ArrayList<TextView> optionViews = new ArrayList<>();

    public SettingItem(int titleRes, String key, String defaultValue) {
        this.titleRes = titleRes;
        this.defaultValue = defaultValue;
        this.key = key;
        // Starts from the persisted choice, or defaultValue when nothing is stored yet.
        this.value = prefs.getString(key, defaultValue);
    }

    public static void initPreferences(Context context) {
        prefs = context.getSharedPreferences("fs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public void addOption(SettingOption option) {
        options.add(option);
    }

    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fast_setting_option, null);

        TextView text = view.findViewById(R.id.fs_setting_title);
        text.setText(titleRes);

        LinearLayout optionContext = view.findViewById(R.id.fs_setting_options);
        for (SettingOption option : options) {
            TextView optionView = option.createView(context);
            optionContext.addView(optionView);
            optionViews.add(optionView);

            optionView.setOnClickListener(this);
        }

        return view;
    }

    /**
     * Needs createView to have run, because updateStyle writes to each option's TextView.
     */
    public void refresh() {
        this.value = prefs.getString(key, defaultValue);
        for (SettingOption option : options) {
            option.updateStyle();
        }
    }

    @Override
    public void onClick(View view) {
        int index = optionViews.indexOf(view);
        SettingOption option = options.get(index);

        // A locked option chosen without a paid status shows a toast and leaves the value and
        // preferences unchanged.
        if (option.locked && !AdsProvider.isPaid()) {
            Toast.makeText(view.getContext(), R.string.only_pro, Toast.LENGTH_SHORT).show();
            return;
        }

        // The field is updated before restyling because updateStyle compares each option with this
        // value. apply() writes the change in the background.
        value = option.value;
        prefsEditor.putString(key, value);
        prefsEditor.apply();

        for (SettingOption upOption : options) {
            upOption.updateStyle();
        }

        if (option.message != null) {  // 如果提示消息不为空时显示消息提示
            // The dialog is built on MainActivity.instance instead of the view's context. Its OK
            // button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setMessage(option.message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  // 确定按钮的点击事件
                @Override
                public void onClick(DialogInterface dialogInterface, int p) {
                }
            });
            builder.show();
        }
    }
}
