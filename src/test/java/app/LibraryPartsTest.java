/*
 * Robolectric tests that check library pieces one at a time, each built directly rather than
 * through the app. Certificates are generated on the fly to test chain cleaning. Android services
 * come from Robolectric shadows: the sensor manager, the activity manager and the graphics stack.
 * ComponentRegistry is a singleton and the two Comp fields are reused, so reset deactivates both
 * after every test to keep registry state from reaching the next one.
 */
package app;

import static app.theme.TypedArrayHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Process;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import app.wrapper.ObjectWrapper;
import component.ViewComponent;
import display.DisplayController;
import image.TensorImage;
import imageops.ResizeWithCropOrPadOp;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;
import lifecycle.*;
import net.telmerel.android.umaevents.R;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.tensorflow.lite.DataType;
import org.robolectric.shadows.*;
import reflect.*;
import tls.CertificateChainCleaner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * A fake component that is its own Control and just records what it is told. brightness starts
     * at -1 and background at null, so a test can tell "never called" apart from any delivered
     * value.
     */
    static class Comp implements ViewComponent, ViewComponent.Control {
        float brightness = -1;
        Boolean background;
        public Control getControl() { return this; }
        public boolean isTrackingFocus() { return false; }
        public View getView() { return null; }
        public void setBrightness(float b) { brightness = b; }
        public void setBackground(boolean b) { background = b; }
    }

    private final Comp a = new Comp(), b = new Comp();

    @After
    public void reset() {
        ComponentRegistry.getInstance().markInactive(a);
        ComponentRegistry.getInstance().markInactive(b);
    }

    /**
     * Builds a certificate for name, signed by signer. Passing the same name as issuer and the
     * same key pair as signer makes it self-signed. CA basic constraints are set on every
     * certificate, so any of them can act as an issuer in a chain.
     */
    static X509Certificate cert(String name, KeyPair key, String issuer, KeyPair signer) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.ONE);
        g.setIssuerDN(new X500Principal("CN=" + issuer));
        g.setSubjectDN(new X500Principal("CN=" + name));
        // Validity runs from the epoch to a point far in the future, so no certificate expires
        // during a test.
        g.setNotBefore(new Date(0));
        g.setNotAfter(new Date(4L << 40));
        g.setPublicKey(key.getPublic());
        g.setSignatureAlgorithm("SHA256withECDSA");
        g.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return g.generate(signer.getPrivate());
    }

    /**
     * Returns the default X509TrustManager trusting exactly the given roots. load(null, null)
     * creates an empty in-memory store, and the aliases c0, c1 and so on come from its growing
     * size.
     */
    static X509TrustManager trusting(X509Certificate... roots) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for (X509Certificate c : roots) ks.setCertificateEntry("c" + ks.size(), c);
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init(ks);
        return (X509TrustManager) f.getTrustManagers()[0];
    }

    /** A padded chain is ordered up to the trusted root; an untrusted one is refused. */
    @Test
    public void cleansCertificateChain() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        KeyPair rk = gen.generateKeyPair(), ik = gen.generateKeyPair(), lk = gen.generateKeyPair();
        // The impostor copies the root's subject name but uses another key pair. inter's signature
        // therefore verifies only against the real root, so the cleaner has to match by signature,
        // not by name.
        X509Certificate root = cert("root", rk, "root", rk), inter = cert("inter", ik, "root", rk);
        X509Certificate leaf = cert("leaf", lk, "inter", ik), impostor = cert("root", lk, "root", lk);
        // The chain arrives shuffled and padded with the impostor. The expected output starts at
        // the leaf and follows issuers up to the trusted root, leaving the impostor out.
        assertEquals(List.of(leaf, inter, root), CertificateChainCleaner.Companion.get(trusting(impostor, root))
                .clean(List.of(leaf, impostor, root, inter), "h"));
        CertificateChainCleaner refusing = CertificateChainCleaner.Companion.get(trusting(impostor));
        // With only the impostor trusted, no chain reaches a trusted certificate, so clean
        // refuses.
        assertThrows(SSLPeerUnverifiedException.class, () -> refusing.clean(List.of(leaf, inter), "h"));
    }

    /** AsInterface keeps a local stub, wraps other binders. */
    @Test
    public void wrapsBinders() {
        ObjectWrapper.Stub stub = new ObjectWrapper.Stub() {};
        // A binder that is itself a local stub comes back as is. A foreign Binder is wrapped in an
        // object whose asBinder returns it, and null stays null.
        assertSame(stub, ObjectWrapper.Stub.asInterface(stub));
        Binder other = new Binder();
        assertSame(other, ObjectWrapper.Stub.asInterface(other).asBinder());
        assertNull(ObjectWrapper.Stub.asInterface(null));
    }

    /** Readings and background reach components; the last deactivation stops all. */
    @Test
    public void componentLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        // Adding a shadow light sensor gives the registry a default sensor to register with.
        ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sm.addSensor(light);
        // Both monitors are attached to the application so that the activity stop below is noticed
        // as going to the background.
        ForegroundDetector.getInstance().register(app);
        AppVisibilityController.getInstance().startMonitor(app);
        ComponentRegistry reg = ComponentRegistry.getInstance();
        reg.register(a);
        reg.register(b);
        // Activating a alone enables the display controller and tells every registered component,
        // b included, that it is not in the background.
        reg.markActive(a);
        assertTrue(DisplayController.getInstance().isEnabled());
        assertEquals(Boolean.FALSE, b.background);
        // A reading of 42 reaches only the active component; b keeps its -1 sentinel.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {42f}).build());
        assertEquals(42f, a.brightness, 0f);
        assertEquals(-1f, b.brightness, 0f);
        // The process is marked as cached so that it looks backgrounded to ActivityManager.
        // Stopping an activity then triggers the check that reports background to every component.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        Robolectric.buildActivity(Activity.class).setup().stop();
        assertTrue(a.background && b.background);
        assertFalse(DisplayController.getInstance().isEnabled());
        // a was the last active component, so deactivating it releases the display controller and
        // unregisters every sensor listener.
        reg.markInactive(a);
        assertTrue(DisplayController.getInstance().isReleased());
        assertTrue(sm.getListeners().isEmpty());
    }

    /** The token holds the anonymous TypeReference subclass. */
    @Test
    public void capturesType() {
        // The raw type is the anonymous TypeReference subclass created inside TypeCapture.
        // TypeReference is not generic, so getGenericSuperclass returns the plain Class, which is
        // why it equals TypeReference.class.
        TypeToken<?> t = TypeCapture.newTypeToken();
        assertTrue(t.getRawType().isAnonymousClass());
        assertEquals(TypeReference.class, t.getSupertype());
    }

    /** Typed values are read, theme attributes resolved; unset gives null. */
    @Test
    public void readsThemedAttributes() {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Only the first four attributes are given values. src, at index 4, stays unset to check
        // the null case.
        int[] ids = {android.R.attr.textAppearance, android.R.attr.textColor, android.R.attr.background,
                android.R.attr.layout_height, android.R.attr.src};
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(ids[0], "@style/TextAppearance.AppCompat.Body1")
                .addAttribute(ids[1], "@android:color/white")
                .addAttribute(ids[2], "@drawable/speed")
                .addAttribute(ids[3], "?attr/actionBarSize").build();
        TypedArray t = c.getResources().obtainAttributes(set, ids);
        // Index 0 resolves a style reference to Body1, which has a text size of 14 sp. Index 3 is
        // a theme reference that AppTheme resolves to 56 px at the default density. -1 is only the
        // fallback for an unset value.
        assertEquals(14f, getTextAppearance(c, t, 0).textSize, 0f);
        assertEquals(Color.WHITE, getColorStateList(c, t, 1).getDefaultColor());
        assertTrue(getDrawable(c, t, 2) instanceof BitmapDrawable);
        assertEquals(56, getDimensionPixelSize(c, t, 3, -1));
        assertNull(getTextAppearance(c, t, 4));
    }

    /** Crop-or-pad: a smaller image is padded with blank, not with what an earlier image left. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void padsWithBlank() {
        ResizeWithCropOrPadOp op = new ResizeWithCropOrPadOp(4, 4);
        TensorImage image = new TensorImage(DataType.FLOAT32);
        Bitmap full = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), small = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.RED);
        small.eraseColor(Color.BLUE);
        // Applying the op once to the 4x4 red image leaves earlier output behind, which the second
        // call must not reuse.
        image.load(full);
        op.apply(image);
        image.load(small);
        Bitmap out = op.apply(image).getBitmap();
        // The 2x2 blue image is centred at offset (4 - 2) / 2 = 1, so (1, 1) is blue. The corner
        // (0, 0) is padding and must be transparent, not the earlier red.
        assertEquals(Color.BLUE, out.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, out.getPixel(0, 0));
    }
}
