/*
 * Turns an EventPage into a styled SpannableStringBuilder using two static maps: translation
 * templates keyed by lower-cased effect type, and bundled icons by name. loadTranslations fills
 * both through the given DataLoader and sizes the icons from EventStore.iconSize, so it must run
 * after that size is set and before buildText. buildText rewrites section headers in place, then
 * writes each section title in bold and each effect as a formatted line. It adds image spans for
 * stat icons or {n} skill references and a colour span for negative or bad effects.
 */
package app.events;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telmerel.android.umaevents.R;

import org.json.JSONObject;

// EventTextFormatter
// Handles turning the event text and translations into fancily displayed spannables
public class EventTextFormatter {
    /**
     * Keys are trimmed and lower-cased both on insert and in translate, so lookups ignore case. A
     * reload overwrites entries key by key and never removes old ones.
     */
    private static HashMap<String, String> translations = new HashMap<>();
    private static HashMap<String, Drawable> iconsByName = new HashMap<>();

    public static Drawable getIcon(String name) {
        return iconsByName.get(name);
    }

    /**
     * An unknown type falls back to "%s", so the line shows only the first value; for example,
     * values ["+10"] give "+10".
     */
    public static String translate(String type) {
        String key = type.trim().toLowerCase();
        String translation = translations.get(key);
        if (translation == null) { return "%s"; }
        return translation;
    }

    public static SpannableStringBuilder buildText(Context context, EventPage page, ArrayList<Drawable> learningIcons) {
        ///// SECTIONS /////
        // Spannables
        int highlightColor = Color.parseColor("#2196F3");
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        ///// TRANSLATE HEADERS /////
        boolean hasHeaders = false;
        for (EventSection section: page.sections) {
            if (section.name == null) { continue; }
            // Longer phrases are replaced before the shorter ones they contain; otherwise "成功時"
            // would become the success string followed by 時. Names are changed in place, so a
            // second call works on names already translated.
            section.name = section.name.replaceAll("成功時", context.getString(R.string.success));
            section.name = section.name.replaceAll("失敗時", context.getString(R.string.failed));
            section.name = section.name.replaceAll("成功", context.getString(R.string.success));
            section.name = section.name.replaceAll("失敗", context.getString(R.string.failed));
            section.name = section.name.replaceAll("共通", context.getString(R.string.common));
            // When any section has a header, the effects within each section are joined with two
            // spaces instead of newlines.
            hasHeaders = true;
        }

        ///// BUILD SPANNABLE /////
        for (EventSection section: page.sections) {
            // Separate every section after the first with a line break
            if (page.sections.indexOf(section) != 0) {
                spannable.append("\n");
            }

            // Write Title
            if (section.name != null) {
                spannable.append(section.name+"\n");
                // The bold span covers the name and its trailing newline.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.length()-section.name.length()-1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Write each line with icons and dicolored text.
            for (Effect e: section.effects) {
                String line = translate(e.type);
                Drawable icon = getIcon(e.type);
                // Compares by reference: every effect except the last one in the section gets a
                // separator.
                if (section.effects.get(section.effects.size() - 1) != e) {
                    line = hasHeaders ? (line+"  ") : (line+"\n");
                }

                // Decide if a line should be highlighted: any negative value, or |bad| for a stat gain with a down-side.
                boolean hasNegative = false;
                for (String val: e.values) {
                    // A value such as "-5" marks the effect as negative.
                    if (val.startsWith("-")) {
                        hasNegative = true;
                        break;
                    }
                }
                boolean isBad = hasNegative || e.bad;

                // Write values into text
                if (e.values.size() == 0) {
                    // If no values, just write the line.
                    spannable.append(line);
                } else {
                    // The values fill the template's placeholders in order. Extra values are
                    // ignored, while a template with more placeholders than values throws
                    // MissingFormatArgumentException.
                    line = String.format(line, e.values.toArray());
                    if (icon != null) {
                        // Currently equip icon for leading stats.
                        line = " " + line;
                        // The line gets one leading space, and a second space is appended before
                        // it. For example, line " +10" (4 chars) added to an empty builder gives "
                        // +10", so index = 5 - 4 - 1 = 0 and the icon replaces the first space.
                        spannable.append(" "+line);
                        int index = spannable.length() - line.length() - 1;
                        spannable.setSpan(new ImageSpan(icon), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // If there are values, write the line and then find
                        // highlights for coloring and the learning skills.
                        spannable.append(line);

                        // Load learning skill icons as needed
                        Pattern p = Pattern.compile("\\{(\\d+)\\}");
                        Matcher ma = p.matcher(line);
                        if (ma.find()) {
                            // Get the skill-id from the parsed text
                            String match = ma.group(1);
                            // Get it's icon
                            Drawable mIcon = learningIcons.get(Integer.valueOf(match));
                            if (mIcon == null) { mIcon = EventTextFormatter.iconsByName.get("noskill"); }
                            int index = (spannable.length() - line.length()) - 1;
                            // index is one before the line's start, so the span begins at the '{',
                            // and adding match length + 2 covers both braces. For example, "Learn
                            // {12}" in an empty builder gives index -1 and start 6, so the span is
                            // 6..10, covering "{12}".
                            spannable.setSpan(new ImageSpan(mIcon), index + ma.start() + 1, index + ma.start() + match.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                // Highlight lines that describe a negative or bad effect
                if (isBad) {
                    // Covers the last line.length characters, including the trailing separator.
                    spannable.setSpan(new ForegroundColorSpan(highlightColor), spannable.length() - line.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    // Load in translations and load the icons and their sizes.
    public static boolean loadTranslations(Context context, DataLoader loader) {
        // Any exception returns false; translations already stored stay in the map.
        try {
            String strJson = loader.fetch(DataLoader.typeUrl);
            JSONObject json = new JSONObject(strJson);
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String keyLower = key.trim().toLowerCase();
                translations.put(keyLower, json.getString(key));
            }
            //native resources
            iconsByName.put("speed", context.getDrawable(R.drawable.speed));
            iconsByName.put("stamina", context.getDrawable(R.drawable.stamina));
            iconsByName.put("power", context.getDrawable(R.drawable.power));
            iconsByName.put("perseverance", context.getDrawable(R.drawable.perseverance));
            iconsByName.put("wisdom", context.getDrawable(R.drawable.wisdom));
            iconsByName.put("noskill", context.getDrawable(R.drawable.noskill));

            // Sizes come from EventStore.iconSize as it is when this runs.
            iconsByName.get("speed").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
            iconsByName.get("stamina").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
            iconsByName.get("power").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
            iconsByName.get("perseverance").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
            iconsByName.get("wisdom").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
            iconsByName.get("noskill").setBounds(0, 0, EventStore.iconSize, EventStore.iconSize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
