/*
 * Supplies the captured screen to FloatService tests. consent() builds a capture consent whose
 * projection answers every call. ShadowProjection records the Surface passed to
 * createVirtualDisplay, and show() draws a bitmap into it and counts one frame. ShadowFrameReader
 * hands the frame to the ImageReader only while that count is nonzero and then resets it, so the
 * screen shown is read at most once. show() works only after createVirtualDisplay has run and set
 * the Surface.
 */
package net.telmerel.android.umaevents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.lang.reflect.Proxy;

import net.telmerel.android.umaevents.service.floatbutton.FloatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The screen FloatService captures (320x470): a granted capture consent, and frames drawn into the
 * surface the service gives MediaProjection.createVirtualDisplay. Needs @GraphicsMode(NATIVE), both
 * shadows below in @Config, and reset() in @Before.
 */
public final class ScreenFeed {
    /**
     * Null until createVirtualDisplay runs; show() dereferences it.
     */
    static Surface surface;

    static void reset() {
        surface = null;
        // The number of shows that have not been read yet.
        ShadowFrameReader.frames = 0;
    }

    static Intent consent() {
        Binder binder = new Binder();
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // asBinder returns the binder, so the projection is reached through it.
                        case "asBinder": return binder;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                    }
                    Class<?> type = method.getReturnType();
                    // Every other boolean method answers true, int methods answer 0, and the rest
                    // answer null.
                    if (type == boolean.class) return true;
                    // applyVirtualDisplayFlags returns the flags it is given, unchanged.
                    if (type == int.class) return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
                    return null;
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy in the same
        // process.
        binder.attachInterface(token, IMediaProjection.class.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    /** Presses Start (unless already pressed), answers the capture consent, and returns the service intent. */
    static Intent start(MainActivity activity, boolean press) {
        if (press) TestSupport.pressStartAndConsent(activity); else TestSupport.consent(activity);
        return TestSupport.awaitServiceIntent();
    }

    static ServiceController<FloatService> run(Intent intent) {
        // create() followed by startCommand with flags 0 and start id 1.
        return Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1);
    }

    /** A game screen: an optional title bar, and a white option box per option, one every step pixels from top. */
    static Bitmap screen(String title, int top, int step, String... options) {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF404060);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // The text needs the IPA Gothic font file at this path on the host.
        p.setTypeface(Typeface.createFromFile("/usr/share/fonts/opentype/ipafont-gothic/ipag.ttf"));
        p.setFakeBoldText(true);
        p.setTextSize(20);
        if (title != null) {
            p.setColor(Color.WHITE);
            // The title bar spans x 20–290 and y 70–110, with the text baseline at 98.
            c.drawRect(20, 70, 290, 110, p);
            p.setColor(Color.BLACK);
            c.drawText(title, 25, 98, p);
        }
        p.setTextSize(24);
        for (int i = 0; i < options.length; i++) {
            p.setColor(Color.WHITE);
            // Option i spans y top+step·i to top+step·(i+1)−20, leaving 20 px between boxes; for
            // known() that gives 140–180, 200–240 and 260–300.
            c.drawRect(30, top + step * i, 290, top + step * i + step - 20, p);
            p.setColor(Color.BLACK);
            c.drawText(options[i], 40, top + step * i + 28, p);
        }
        return b;
    }

    /** Shows the picture on the screen. */
    static void show(Bitmap picture) {
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawBitmap(picture, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
        // Several shows before a read still yield one image, because the reader resets the count
        // to 0.
        ShadowFrameReader.frames++;
    }

    /** The view with this id in the overlay windows, or null. */
    static View find(int id) {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Searches every overlay window in turn; the first one holding the id wins.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v) {
        // A down and an up at (0, 0), with no move between them.
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_UP, 0, 0);
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @RealObject MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface target, VirtualDisplay.Callback callback, Handler handler) {
            // Records the target, then calls the real method through the @Direct reflector, so the
            // display is still created.
            surface = target;
            return reflector(ProjectionReflector.class, real)
                    .createVirtualDisplay(name, width, height, dpi, flags, target, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** Hands out each shown frame once, and null until one is shown, as a device's queue does. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowFrameReader extends ShadowNativeImageReader {
        static int frames;
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // Null until show() has counted a frame; reading resets the count, so the same frame
            // is not handed out twice.
            if (frames == 0) return null;
            frames = 0;
            return reflector(ReaderReflector.class, reader).acquireNextImage();
        }
    }

    @ForType(ImageReader.class)
    interface ReaderReflector {
        @Direct
        Image acquireNextImage();
    }
}
