/*
 * Finds the option boxes of an event dialog in a screenshot, reads them with Tesseract, and picks
 * the stored event whose option titles best match the text read. recognizeOptions scans the centre
 * column for very light rows, sizes each box with the edge searches and buildRect, and narrows it
 * by dark-pixel columns. It then reads and cleans each box before matchOption scores candidates by
 * character cosine similarity. When reporting is on it also finds and reads the title bar above
 * the options. initTess must run first, as it creates the shared tessApi and loads the settings
 * that set reportEnabled, titlePadding and saveTitleScreenshot.
 */
package app.ocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.events.ErrorLogger;
import app.events.Event;
import app.events.EventStore;
import app.events.Outcome;

public class EventRecognizer {
    /**
     * Set by initTess to the "fs" preferences.
     */
    public static SharedPreferences prefs;
    /**
     * True only when loadSettings accepted the stored token and reporting is on; it gates title
     * detection.
     */
    public static boolean reportEnabled;
    public static boolean saveTitleScreenshot;
    /**
     * Pixels added on every side of the detected title box.
     */
    public static int titlePadding;
    /**
     * Scratch state for matchOption, shared by all calls and emptied at the end of each one.
     */
    private static ArrayList<Event> candidates = new ArrayList<>();
    private static HashMap<Event, Double> candidateScores = new HashMap<>();
    /**
     * Null until initTess runs; every OCR call goes through it.
     */
    private static TessBaseAPI tessApi;

    /**
     * Only events with as many options as were read are candidates. Each candidate's option at a
     * position is compared with the text read at that position, and every score above 0.30 adds to
     * its running total. The best total wins, and outcome.ratio is that total averaged per option
     * as a percentage: three options scoring 0.9, 0.8 and 0.25 give 1.7, so a ratio of about 56.7.
     * Returns null when no score passes 0.30.
     */
    public static Event matchOption(ArrayList<String> options, Outcome outcome, EventStore.Snapshot snapshot) {
        //pre-filter by option count
        for (Event item : snapshot.events) {
            if (item.options.size() == options.size())
                candidates.add(item);
        }
        double max = 0.0F;
        Event matchedEvent = null;
        for (int i = 0; i < options.size(); i++) {
            String scanned = options.get(i);
            for (Event candidate : candidates) {
                double similarity = cosineSimilarity(scanned, candidate.options.get(i).title);

                // Weak matches are dropped so they add nothing to a candidate's total.
                if (similarity <= 0.30D)
                    continue;
                if (candidateScores.containsKey(candidate))
                    similarity += candidateScores.get(candidate);
                candidateScores.put(candidate, similarity);
                // Strict comparison, so on equal totals the candidate that reached it first is
                // kept.
                if (max < similarity) {
                    max = similarity;
                    matchedEvent = candidate;
                }
            }
        }
        // Without clearing, the next call would start with stale candidates and totals.
        candidates.clear();
        candidateScores.clear();
        double matchRatio = max / options.size();
        outcome.ratio = matchRatio * 100.0D;
        return matchedEvent;
    }

    /**
     * Returns null when more than five boxes are found; otherwise an Outcome whose event and
     * centerY are set only when a stored event matches.
     */
    public static Outcome recognizeOptions(Bitmap bitmap, EventStore.Snapshot snapshot) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d("size", width + "," + height);
        ArrayList<Rect> boxes = new ArrayList<>();
        int centerX = width / 2;
        //vertical scan
        for (int y = Math.round(height * 0.27F); y <= Math.round(height * 0.9F); y += 5) {
            Color pixel = Color.valueOf(bitmap.getPixel(centerX, y));
            if (isVeryLightPixel(pixel)) {
                int left = findLeftEdge(bitmap, width, centerX, y);
                int right = findRightEdge(bitmap, width, centerX, y);
                // A light run narrower than half the width is not an option box; at width 1080 it
                // must span at least 540 pixels.
                if (right - left < width * 0.5D)
                    continue;
                Rect box = buildRect(bitmap, left, right, y);
                if (box == null)
                    continue;
                // Skipping the box height plus 10, and then the loop's 5, moves below this box so
                // it is not found again.
                y += box.height() + 10;
                boxes.add(box);
            }
            if (boxes.size() > 5)
                return null;
        }
        Log.d("rects", boxes.size() + "");
        //tighten boxes
        for (Rect box : boxes) {
            int begin = box.left;
            int end = box.right;
            int top = box.top;
            int bottom = box.bottom;
            int empty = 0;
            int cursor = -1;
            int boxStart = -1;
            //horizontal scan
            while (begin <= end) {
                if (isColumnEmpty(bitmap, begin, top, bottom)) {
                    empty++;
                    if (empty >= width / 10)
                        break;
                } else {
                    if (boxStart == -1)
                        boxStart = begin - 5;
                    cursor = begin + 5;
                }
                begin += 5;
            }
            // A box with no dark column keeps the bounds buildRect gave it.
            if (boxStart < 0 || top < 0 || cursor < 0 || bottom < 0) continue;
            box.set(boxStart, top, cursor, bottom);

        }
        // The image is set once; each box is then read by narrowing the rectangle.
        tessApi.setImage(bitmap);
        ArrayList<String> options = new ArrayList<>();
        int maxTop = 0;
        int minBottom = Integer.MAX_VALUE;
        //OCR
        for (Rect box : boxes) {
            Log.d("rect", box.toString());
            tessApi.setRectangle(box);
            String option = tessApi.getUTF8Text();
            // A blank read is retried with the right edge pulled in by the box height, 60 pixels
            // for a 60-pixel-tall box.
            if (option.trim().equals("")) {
                box.right -= box.height();
                tessApi.setRectangle(box);
                option = tessApi.getUTF8Text();
            }
            // Only the leading character is dropped; later ones are part of the text.
            if (option.startsWith("n")) {
                option = option.replaceFirst("n", "");
            } else if (option.startsWith("0")) {
                option = option.replaceFirst("0", "");
            }
            // Three ellipsis spellings become one "…" so they compare equal in matching; the dots
            // on the next line are escaped because replaceAll takes a regex.
            option = option.replaceAll("・・・", "…");
            option = option.replaceAll("\\.\\.\\.", "…");
            option = option.replaceAll("･･･", "…");
            // Spaces are removed so OCR spacing does not change the character counts used in
            // matching.
            option = option.replaceAll(" ", "");

            Log.d("EventOption", option);
            options.add(option);

            // maxTop ends as the lowest top and minBottom as the highest bottom; centerY is their
            // midpoint. Tops 500 and 700 with bottoms 560 and 760 give (700 + 560) / 2 = 630.
            int top = box.top;
            if (maxTop < top)
                maxTop = top;
            int bottom = box.bottom;
            if (minBottom > bottom)
                minBottom = bottom;
        }
        Outcome outcome = new Outcome();
        // The option list, option count and title are only filled in when reporting is enabled.
        if (reportEnabled) {
            outcome.optionCount = boxes.size();
            outcome.options = options;
            int titleBottom = -1;
            int titleLeft = 0;
            int titleRight = 0;
            Rect titleBox = null;
            //scan upwards for the title bar
            for (int y = Math.round(height * 0.3F); y >= Math.round(height * 0.12F); y -= 3) {
                Color pixel = Color.valueOf(bitmap.getPixel(centerX, y));
                if (isLightPixel(pixel)) {
                    int titleBegin = findLeftTextEdge(bitmap, width, centerX, y);
                    int titleEnd = findRightTextEdge(bitmap, width, centerX, y);
                    // The row must reach further left of centre than right of it and span more
                    // than half the width.
                    if (centerX - titleBegin > titleEnd - centerX && titleEnd - titleBegin > Math.round(width * 0.5F))
                        if (titleBottom == -1) {
                            titleLeft = titleBegin;
                            titleRight = titleEnd;
                            titleBottom = y;
                            y -= 25;
                        } else {
                            titleLeft = titleBegin;
                            titleRight = titleEnd;
                        }
                } else if (titleBottom != -1) {
                    // titlePadding widens the box on all four sides.
                    titleBox = new Rect(titleLeft - titlePadding, y - titlePadding,
                            titleRight + titlePadding, titleBottom + titlePadding);
                    break;
                }
            }
            if (titleBox != null) {
                //save title crop
                if (saveTitleScreenshot) {
                    // Padding can push the box past the bitmap's edges, which createBitmap rejects.
                    if (titleBox.left <= 0)
                        titleBox.left = 0;
                    if (titleBox.top <= 0)
                        titleBox.top = 0;
                    if (titleBox.right > width)
                        titleBox.right = width;
                    if (titleBox.bottom > height)
                        titleBox.bottom = height;
                    Bitmap screenshot = Bitmap.createBitmap(bitmap,
                            titleBox.left,
                            titleBox.top,
                            titleBox.width(),
                            titleBox.height());
                    // Each crop gets a millisecond-timestamp name in the Download folder; write
                    // failures are only printed.
                    try (FileOutputStream output = new FileOutputStream("/storage/emulated/0/Download/" + System.currentTimeMillis() + ".png")) {
                        screenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //record title
                tessApi.setRectangle(titleBox);
                outcome.title = tessApi.getUTF8Text();
            }
        }
        // Releases the image and results once every read is done.
        tessApi.clear();
        Event matchedEvent = matchOption(options, outcome, snapshot);
        //log recognize error
        if (matchedEvent == null) {
            ArrayList<String> lines = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                Rect rect = boxes.get(i);
                String option = options.get(i);
                lines.add(rect + "::" + option);
            }
            ErrorLogger.instance.logMessage("EventOption", "Count:" + lines.size() + "\n" + String.join("\n", lines));
            return outcome;
        }
        outcome.event = matchedEvent;
        outcome.centerY = (maxTop + minBottom) / 2;
        return outcome;
    }

    /**
     * Reads row y from column 0 up to x and binary-searches for where the very light run starts,
     * assuming non-light pixels lie to its left and light ones to its right. It returns the lower
     * bound when the window closes, so the result sits within a pixel of the boundary, or is 0.
     * For x = 540 the first probe is column 269.
     */
    public static int findLeftEdge(Bitmap bitmap, int width, int x, int y) {
        int[] pixels = new int[x];
        bitmap.getPixels(pixels, 0, x, 0, y, x, 1);
        int left = 0;
        int right = x - 1;
        //binary search
        while (true) {
            int cursor = (left + right) / 2;
            if (cursor == left || cursor == right || left > right)
                return left;
            Color color = Color.valueOf(pixels[cursor]);
            if (isVeryLightPixel(color)) {
                right = cursor;
                continue;
            }
            left = cursor;
        }
    }

    /**
     * Mirror of findLeftEdge over columns x + 1 to width - 1, searching for where the light run
     * ends; probes are shifted by offset to index the row array.
     */
    public static int findRightEdge(Bitmap bitmap, int width, int x, int y) {
        int offset = x + 1;
        int[] pixels = new int[width - 1 - offset + 1];
        bitmap.getPixels(pixels, 0, pixels.length, offset, y, pixels.length, 1);
        int left = offset;
        int right = width - 1;
        //binary search
        while (true) {
            int center = (left + right) / 2;
            if (center == left || center == right || left > right)
                return left;
            Color color = Color.valueOf(pixels[center - offset]);
            if (isVeryLightPixel(color)) {
                left = center;
                continue;
            }
            right = center;
        }
    }

    /**
     * Walks left from x - 1 in steps of 2 and returns the first column that is not light; returns
     * 0 if none is found, and column 0 itself is never tested.
     */
    public static int findLeftTextEdge(Bitmap bitmap, int width, int x, int y) {
        int[] pixels = new int[x];
        bitmap.getPixels(pixels, 0, x, 0, y, x, 1);
        for (int cursor = x - 1; cursor > 0; cursor -= 2) {
            Color color = Color.valueOf(pixels[cursor]);
            if (!isLightPixel(color))
                return cursor;
        }
        return 0;
    }

    /**
     * Walks right from x + 1 in steps of 2 and returns the first non-light column in bitmap
     * coordinates; returns 0 if none is found.
     */
    public static int findRightTextEdge(Bitmap bitmap, int width, int x, int y) {
        int offset = x + 1;
        int length = width - 1 - offset + 1;
        int[] pixels = new int[length];
        bitmap.getPixels(pixels, 0, length, offset, y, length, 1);
        for (int cursor = 0; cursor < length; cursor += 2) {
            Color color = Color.valueOf(pixels[cursor]);
            if (!isLightPixel(color))
                return cursor + offset;
        }
        return 0;
    }

    /**
     * Uses HSL lightness, the mean of the largest and smallest channel, each in 0 to 1: (1.0, 0.8,
     * 0.8) gives 0.9 and counts as very light.
     */
    public static boolean isVeryLightPixel(Color color) {
        float lightness = (maxChannel(color.red(), color.green(), color.blue()) + minChannel(color.red(), color.green(), color.blue())) / 2.0F;
        if (lightness >= 0.9F)
            return true;
        return false;
    }

    /**
     * Lightness of at least 0.5 counts, and so does strong green with little blue: (0.3, 0.8, 0.1)
     * has lightness 0.45 but passes the second test.
     */
    public static boolean isLightPixel(Color color) {
        float lightness = (maxChannel(color.red(), color.green(), color.blue()) + minChannel(color.red(), color.green(), color.blue())) / 2.0F;
        if (lightness >= 0.5F)
            return true;
        if (color.green() >= 0.74F && color.blue() <= 0.196F)
            return true;
        return false;
    }

    /**
     * For every second column from start to end, scans down every second row from top + 1 to at
     * most a tenth of the image height below top, stopping at the first pixel that is not very
     * light. Left and right are the first and last columns with such a pixel, and the bottom is
     * one row above the lowest one found. Returns null when no column has one.
     */
    public static Rect buildRect(Bitmap bitmap, int start, int end, int top) {
        ArrayList<Integer> xs = new ArrayList<>();
        int box = bitmap.getHeight() / 10;
        int maxY = 0;
        for (int i = start; i <= end; i += 2) {
            if (i >= bitmap.getWidth())
                break;
            for (int y = top + 1; y <= top + box; y += 2) {
                if (y >= bitmap.getHeight())
                    break;
                Color pixel = Color.valueOf(bitmap.getPixel(i, y));
                if (isVeryLightPixel(pixel))
                    continue;
                if (maxY < y)
                    maxY = y - 1;
                xs.add(i);
                break;
            }
        }
        if (xs.size() == 0)
            return null;
        int left = xs.get(0);
        int right = xs.get(xs.size() - 1);
        return new Rect(left, top, right, maxY);
    }

    /**
     * Near-black pixels with lightness under 0.08 are dark, as are pixels with a hue of 20 to 30
     * degrees and lightness under 0.5.
     */
    public static boolean isDarkPixel(Color color) {
        float[] hsl = rgbToHsl(color.red(), color.green(), color.blue());
        if (hsl[2] < 0.08F)
            return true;
        if (Math.abs(hsl[0] - 25.0F) <= 5.0F)
            if (hsl[2] < 0.5F)
                return true;
        return false;
    }

    /**
     * Tests every second row from top to bottom; one dark pixel makes the column non-empty.
     */
    public static boolean isColumnEmpty(Bitmap bitmap, int x, int top, int bottom) {
        for (int y = top; y <= bottom; y += 2) {
            Color pixel = Color.valueOf(bitmap.getPixel(x, y));
            if (isDarkPixel(pixel))
                return false;
        }
        return true;
    }

    /**
     * Returns hue in degrees and saturation and lightness in 0 to 1. Pure red (1, 0, 0) gives hue
     * 0, saturation 1 and lightness 0.5; (1, 0.5, 0) gives hue 30.
     */
    public static float[] rgbToHsl(float r, float g, float b) {
        float max = maxChannel(r, g, b);
        float min = minChannel(r, g, b);
        float d = max - min;
        float l = (max + min) / 2.0F;
        float h = 0.0F;
        float s = 0.0F;
        if (max != min) {
            s = d / ((l > 0.5D) ? (2.0F - max - min) : (max + min));
            if (max == r) {
                // Adding 6 keeps the hue non-negative when blue exceeds green.
                h = (g - b) / d + ((g < b) ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2.0F;
            } else {
                h = (r - g) / d + 4.0F;
            }
            h /= 6.0F;
        }

        return new float[]{h * 360.0F, s, l};
    }

    public static float maxChannel(float r, float g, float b) {
        return (r > g) ? ((r > b) ? r : b) : ((g > b) ? g : b);
    }

    public static float minChannel(float r, float g, float b) {
        return (r < g) ? ((r < b) ? r : b) : ((g < b) ? g : b);
    }

    //similarity
    public static double cosineSimilarity(String doc1, String doc2) {
        // Builds a count vector per string over the union of their characters and returns the dot
        // product divided by the product of the vector lengths, in 0 to 1. "ab" against "abb"
        // gives counts (1, 1) and (1, 2): 3 / sqrt(2 × 5) ≈ 0.95.
        HashSet<Character> docSet = new HashSet<>();
        int f1 = 0;
        int f2 = 0;
        char[] chars1 = doc1.toCharArray();
        char[] chars2 = doc2.toCharArray();
        for (char c : chars1)
            docSet.add(c);
        for (char c : chars2)
            docSet.add(c);
        int total = docSet.size();
        Character[] characters = new Character[total];
        docSet.toArray(characters);
        double sim = 0.0D;
        double sum1 = 0.0D;
        double sum2 = 0.0D;
        for (Character ch : characters) {
            f1 = countChar(doc1, ch);
            f2 = countChar(doc2, ch);
            sim += (f1 * f2);
            sum1 += (f1 * f1);
            sum2 += (f2 * f2);
        }
        // An empty string on either side would give 0 / 0, which is NaN; it has no similarity.
        if (sum1 * sum2 == 0.0D)
            return 0.0D;
        return sim / Math.sqrt(sum1 * sum2);
    }

    /**
     * Counts every occurrence of c by restarting indexOf one past each hit.
     */
    public static int countChar(String doc, char c) {
        int count = 0;
        int point = doc.indexOf(c);
        while (point != -1) {
            count++;
            point++;
            point = doc.indexOf(c, point);
        }
        return count;
    }

    /**
     * Page segmentation mode 7 reads each rectangle as a single text line. The "server"
     * preference, default "JP", picks Japanese, traditional Chinese or Korean trained data from
     * the cache directory. Any other value returns before init and before settings load, leaving
     * reportEnabled unchanged; both paths return the same string.
     */
    public static String initTess(Context context) {
        tessApi = new TessBaseAPI();
        tessApi.setPageSegMode(7);
        tessApi.setDebug(false);
        prefs = context.getSharedPreferences("fs", Context.MODE_PRIVATE);
        String key = prefs.getString("server", "JP");
        if (key.equalsIgnoreCase("jp")) {
            tessApi.init(context.getCacheDir().getAbsolutePath() + "/", "jpn");
        } else if (key.equalsIgnoreCase("tw")) {
            tessApi.init(context.getCacheDir().getAbsolutePath() + "/", "chi_tra");
        } else if (key.equalsIgnoreCase("ko")) {
            tessApi.init(context.getCacheDir().getAbsolutePath() + "/", "kor");
        } else {
            return "api.init";
        }
        reportEnabled = loadSettings(context);
        return "api.init";
    }

    /**
     * Reporting is enabled only for a non-empty 27-character token of alphanumeric groups of 4, 8,
     * 8 and 4 joined by underscores, with use_report on (default true). Only then does it return
     * true and store the token in ScreenChecker.token.
     */
    public static boolean loadSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String token = sp.getString("user_editor_token", "");
        if (token != null)
            if (!token.equals("")) {
                if (token.length() != 27)
                    return false;
                if (!token.matches("^[a-zA-Z0-9]{4}_[a-zA-Z0-9]{8}_[a-zA-Z0-9]{8}_[a-zA-Z0-9]{4}$"))
                    return false;
                boolean canReport = sp.getBoolean("use_report", true);
                if (canReport) {
                    try {
                        String padding = sp.getString("title_padding", "0");
                        // Reset first so a non-numeric title_padding leaves 0; the exception is
                        // swallowed and the method still returns true.
                        titlePadding = 0;
                        titlePadding = Integer.valueOf(padding);
                        saveTitleScreenshot = sp.getBoolean("save_title_screenshoot", false);
                    } catch (Exception e) {
                    }
                    ScreenChecker.token = token;
                    return true;
                }
                return false;
            }
        return false;
    }
}
