/*
 * Checks one screen bitmap for an event, reports it and hands the result back on the main thread.
 * When the classifier is on, a frame may first be skipped because it looks like the last one, or
 * because the classifier rejects it. Otherwise EventRecognizer reads the options using the
 * snapshot. With a static token set and a usable result, the result is posted as JSON to
 * DataLoader.reportUrl. The previous-frame bits and the pixel buffer are static, so successive
 * ScreenChecker instances compare each frame against the one before.
 */
package app.ocr;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import classifier.ImageClassifier;
import app.events.DataLoader;
import app.events.EventStore;
import app.events.Outcome;

public class ScreenChecker implements Runnable {
    private Bitmap bitmap;
    private EventStore.Snapshot snapshot;
    private boolean useClassifier;
    private boolean sameCheckEnabled;
    /**
     * True after a run that stopped before recognition, which tells a null outcome from a skipped
     * frame apart from one where nothing was found.
     */
    public boolean checkedSame = false;

    public static String token;
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public ScreenChecker(Bitmap bitmap, EventStore.Snapshot snapshot, boolean useClassifier, boolean sameCheckEnabled){
        this.bitmap = bitmap;
        this.snapshot = snapshot;
        this.useClassifier = useClassifier;
        this.sameCheckEnabled = sameCheckEnabled;
    }

    /**
     * Two slots of 256 bits, one per 16×16 frame. bitIndex names the slot written last.
     */
    private static boolean[][] lastBits = new boolean[2][16*16];
    private static int bitIndex = 0;
    private static int[] pixels = new int[16*16];

    // Alternates between two slots so the current frame is compared with the previous one
    public boolean isSameAsLast(Bitmap src){
        // The false flag scales without filtering, using nearest neighbour.
        Bitmap scaled= Bitmap.createScaledBitmap(src, 16, 16, false);
        // The new frame goes into the slot not written last. For example, with bitIndex 0 it
        // writes slot 1 and then compares slots 0 and 1. The very first call compares against an
        // all-false slot.
        int nowID = bitIndex == 0 ? 1 : 0;
        Log.d("nowID", nowID+"");
        toBits(scaled, lastBits[nowID]);
        bitIndex = nowID;
        return isMostlySame(lastBits[0], lastBits[1]);
    }

    public void toBits(Bitmap bitmap, boolean[] dest){
        bitmap.getPixels(pixels, 0, 16, 0, 0, 16, 16);
        for (int i = 0; i < pixels.length; i++){
            // The weights 77+151+28 add up to 256, so shifting right by 8 gives a brightness from
            // 0 to 255. Shift binds tighter than >, so white gives 255 (true) and a grey of 128
            // gives 128 (false).
            dest[i] = ( ((pixels[i] >> 16) & 0xFF) * 77 +
                    ((pixels[i] >> 8) & 0xFF) * 151 +
                    ( pixels[i] & 0xFF) * 28) >> 8 > 128;
        }
    }

    /**
     * Both arrays are taken to be the same length. With 256 bits, more than 210 matches (about
     * 82%) counts as the same frame, so 211 returns true and 210 returns false.
     */
    public boolean isMostlySame(boolean[] a, boolean[] b){
        int same = 0;
        for (int i = 0; i < a.length; i++){
            if (a[i] == b[i]) same++;
        }
        Log.d("same Count", same+"");
        return same > 210;
    }

    private ResultCallback listener;

    public void setListener(ResultCallback listener){
        this.listener = listener;
    }

    public void notifyResult(Outcome outcome){
        if(listener != null) {
            // Posting to the main looper makes onResult run on the UI thread, even though run()
            // itself executes wherever the Runnable was started.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(outcome);
                }
            });
        }
    }

    @Override
    public void run(){
        // Reset on every run, so the flag only describes the latest frame.
        checkedSame = false;

        if(useClassifier){
            long start = System.currentTimeMillis();

            // The same-frame check only runs when the classifier is on. Without the classifier,
            // every frame goes to recognition.
            if(sameCheckEnabled && isSameAsLast(bitmap)){
                Log.d("checkSame", "same");
                checkedSame = true;
                notifyResult(null);
                return;
            }

            // A frame the classifier rejects is treated like a repeated one: checkedSame is set
            // and the outcome is null.
            boolean result = ImageClassifier.recognize(bitmap);
            long waitT = System.currentTimeMillis() - start;
            Log.d("ImageClassifier", waitT + "ms");
            if(!result){
                checkedSame = true;
                notifyResult(null);
                return;
            }
        }

        Outcome outcome = EventRecognizer.recognizeOptions(bitmap, snapshot);

        // Reports only with a token, a title and two or more options. Failures are printed, and
        // the outcome is still delivered.
        if(token != null && outcome != null && outcome.title != null && outcome.optionCount >= 2) {
            try {
                JSONObject json = new JSONObject();
                json.put("token", token);
                json.put("title", outcome.title);
                json.put("count", outcome.optionCount);
                json.put("options", new JSONArray(outcome.options));
                RequestBody body = RequestBody.create(json.toString(), jsonMediaType);

                Request request = new Request.Builder()
                        .url(DataLoader.reportUrl).post(body).build();
                // The request runs synchronously and blocks this thread until the server responds
                // or fails.
                new OkHttpClient().newCall(request).execute();
            }catch (JSONException | IOException e){
                e.printStackTrace();
            }
        }

        // Delivered whether or not a report was sent, and outcome may be null when recognition
        // found nothing.
        notifyResult(outcome);
    }

    public interface ResultCallback {
        void onResult(Outcome outcome);
    }
}
