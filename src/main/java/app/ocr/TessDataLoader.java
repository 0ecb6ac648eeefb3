/*
 * Prepares OCR in the background and then notifies the main thread. It reads the server setting
 * from the static prefs, which must be set before run. It copies the matching Tesseract trained
 * data from raw resources into cache/tessdata, then initialises OCR through
 * EventRecognizer.initTess and, if asked, the image classifier. status names the step in progress.
 * After a failure, ready stays false and status still holds the step that failed. The callback is
 * posted in both cases.
 */
package app.ocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import classifier.ImageClassifier;
import net.telmerel.android.umaevents.R;

public class TessDataLoader implements Runnable {
    public Context context;
    public boolean ready = false;
    public boolean useClassifier = false;
    public boolean gpuEnabled = false;
    private Runnable callback;
    public String status = "";

    public static SharedPreferences prefs;

    public TessDataLoader(Context context){
        this.context = context;
    }

    /**
     * Copies a raw resource into cache/tessdata once. An existing file is trusted and not copied
     * again.
     */
    public void copyTrainedData(String fileName, int resId) throws IOException {
        File dir = new File(context.getCacheDir(), "tessdata");
        if (!dir.exists()){
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        if (file.exists()) return;


        try (FileOutputStream out = new FileOutputStream(file);
             BufferedInputStream is = new BufferedInputStream(context.getResources().openRawResource(resId))) {

            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at the end of the stream. The >= 0 test also handles a zero-length
            // read without harm.
            while((len = is.read(buf)) >= 0){
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A partial copy would be taken as present on the next run.
            file.delete();
            throw e;
        }
    }

    public void setCallback(Runnable callback){
        this.callback = callback;
    }

    @Override
    public void run(){
        try{
            status = "sharedPreferences";
            // A missing setting falls back to "JP".
            String server = prefs.getString("server", "JP");

            status = "copyTraineddata";
            // Matching ignores case. Any other server value copies no trained data, and initTess
            // still runs.
            if (server.equalsIgnoreCase("jp")){
                copyTrainedData("jpn.traineddata", R.raw.jpn);
            }else if(server.equalsIgnoreCase("tw")){
                copyTrainedData("chi_tra.traineddata", R.raw.chi_tra);
            }else if(server.equalsIgnoreCase("ko")){
                copyTrainedData("kor.traineddata", R.raw.kor);
            }
            status = "OCRinit";
            // status takes whatever initTess returns, and it is only cleared to empty once every
            // step has succeeded.
            status = EventRecognizer.initTess(context);

            if(useClassifier){
                status = "ImageClassifier";
                ImageClassifier.init(context.getAssets(), gpuEnabled);
            }

            ready = true;
            status = "";
        }catch (Exception e){
            e.printStackTrace();
        }

        // The callback is posted on failure too, so the caller must check ready instead of
        // assuming success.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback);
    }

}
