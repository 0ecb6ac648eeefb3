/*
 * Holds one choice of a SettingItem. It has a label to show, the value saved when chosen, a locked
 * flag reserving it for paid users, and an optional message. createView builds the TextView and
 * stores it in view. updateStyle then restyles it by comparing the parent's current value with
 * this value, so createView must run before updateStyle.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import net.telmerel.android.umaevents.R;

import billing.AdsProvider;

public class SettingOption {
    public String label;
    public String value;

    public boolean locked;
    public String message = null;  // 提示消息对象

    public SettingItem parent;
    public TextView view;

    /**
     * Text color for locked options shown to unpaid users.
     */
    public static int highlightColor = Color.parseColor("#3e7299");

    public SettingOption(SettingItem parent, String label, String value, boolean locked) {
        this.label = label;
        this.value = value;
        this.locked = locked;
        this.parent = parent;
    }

    public SettingOption(SettingItem parent, String label, String value, boolean locked, String message) {
        this.label = label;
        this.value = value;
        this.locked = locked;
        this.message = message;
        this.parent = parent;
    }

    /**
     * Appends two spaces and puts the lock image over the second one, so a plain space separates
     * the label from the icon. With a 40 px line height the icon is 20 px tall and 16 px wide (20
     * × 0.82 = 16.4, rounded).
     */
    public void applyLockBadge(TextView target) {
        // Compact lock mark appended inline, right after the label text.
        int iconHeight = (int) Math.round(target.getLineHeight() * 0.5);
        int iconWidth = (int) Math.round(iconHeight * 0.82);

        String text = label;
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text).append("  ");
        Drawable lockIcon = target.getContext().getDrawable(R.drawable.ic_lock);
        lockIcon.setBounds(0, 0, iconWidth, iconHeight);
        android.text.style.ImageSpan span = new android.text.style.ImageSpan(lockIcon);
        sb.setSpan(span, text.length() + 1, text.length() + 2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        target.setText(sb);
    }

    public float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return dp * metrics.density;
    }
    
    public DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public TextView createView(Context context) {
        view = new TextView(context);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setPadding((int) dpToPx(context, 6.0f), 0, (int) dpToPx(context, 6.0f), 0);  // 用于设置上下左右的内边距

        // Gives the new view its initial selected, locked or plain look.
        updateStyle();
        return view;
    }

    /**
     * The selected option is always opaque white, even when locked. An unselected locked option
     * shown to an unpaid user is dimmed, tinted and badged, then returns early so the plain label
     * below cannot wipe the badge. Any other option is dimmed white.
     */
    public void updateStyle() {
        if (parent.value.equals(this.value)) {
            view.setTextColor(Color.WHITE);
            view.setAlpha(1f);
        } else if (locked && !AdsProvider.isPaid()) {  // 如果当前选项是锁定状态且非Pro用户时则在选项名称后添加锁小图标
            view.setTextColor(highlightColor);
            view.setAlpha(0.5f);  // 设置选项文字透明度
            applyLockBadge(view);  // 在选项名称后添加锁图标
            return;
        } else {
            view.setTextColor(Color.WHITE);
            view.setAlpha(0.5f);  // 设置选项文字透明度
        }

        // Resets the text to the bare label, which clears a lock badge left by an earlier call
        // once the option is selected or paid for.
        view.setText(label);  // 设置选项文字
    }
}
