// Stand-in for the Android Tesseract library (tess-two): hands each call on to the system's
// Tesseract engine (Debian's libtesseract5) in this process through JNA.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class TessBaseAPI {
    /**
     * LSTM only, since Debian's language data has no legacy engine parts.
     */
    private static final int OEM_LSTM_ONLY = 1;

    interface Tesseract extends Library {
        Tesseract LIB = Native.load("tesseract", Tesseract.class);

        Pointer TessBaseAPICreate();

        int TessBaseAPIInit2(Pointer handle, String datapath, String language, int oem);

        void TessBaseAPISetPageSegMode(Pointer handle, int mode);

        void TessBaseAPISetImage(Pointer handle, byte[] imagedata, int width, int height,
                                 int bytesPerPixel, int bytesPerLine);

        void TessBaseAPISetRectangle(Pointer handle, int left, int top, int width, int height);

        Pointer TessBaseAPIGetUTF8Text(Pointer handle);

        void TessDeleteText(Pointer text);

        void TessBaseAPIClear(Pointer handle);
    }

    private final Pointer handle;

    public TessBaseAPI() {
        handle = Tesseract.LIB.TessBaseAPICreate();
    }

    /**
     * Like the Android library, the data lives in datapath's tessdata folder. Returns true when
     * the engine loaded the language.
     */
    public boolean init(String datapath, String language) {
        return Tesseract.LIB.TessBaseAPIInit2(handle, datapath + "tessdata/", language, OEM_LSTM_ONLY) == 0;
    }

    public void setPageSegMode(int mode) {
        Tesseract.LIB.TessBaseAPISetPageSegMode(handle, mode);
    }

    /**
     * The engine has no debug switch of the Android wrapper, so this does nothing.
     */
    public void setDebug(boolean enabled) {
    }

    /**
     * Passes the bitmap's pixels as RGB, three bytes per pixel.
     */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            data[i * 3] = (byte) (pixels[i] >> 16);
            data[i * 3 + 1] = (byte) (pixels[i] >> 8);
            data[i * 3 + 2] = (byte) pixels[i];
        }
        Tesseract.LIB.TessBaseAPISetImage(handle, data, width, height, 3, width * 3);
    }

    public void setRectangle(Rect rect) {
        Tesseract.LIB.TessBaseAPISetRectangle(handle, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Trimmed like the Android library's, which drops the engine's trailing line breaks.
     */
    public String getUTF8Text() {
        Pointer text = Tesseract.LIB.TessBaseAPIGetUTF8Text(handle);
        if (text == null)
            return null;
        String result = text.getString(0, "UTF-8");
        Tesseract.LIB.TessDeleteText(text);
        return result.trim();
    }

    public void clear() {
        Tesseract.LIB.TessBaseAPIClear(handle);
    }
}
