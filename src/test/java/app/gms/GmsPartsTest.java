/*
 * Robolectric tests of Play services support classes: Parcelable round trips, ClientSupervisor's
 * shared binding and its timeout, and mapping Status to exceptions. The binding tests move time
 * forward with TestSupport.idle. Callbacks, the delayed unbind and the bind timeout therefore
 * happen only once the clock passes ClientSupervisor's delays. All connections use the same
 * ConnectionKey, which is what makes them share one bind.
 */
package app.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.*;
import android.content.*;
import android.os.*;
import com.google.android.gms.common.api.*;
import net.telmerel.android.umaevents.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GmsPartsTest {
    /**
     * Records the delivered binder and the component named on disconnect. Both stay null until a
     * callback arrives.
     */
    static class Conn implements ServiceConnection {
        IBinder binder;
        ComponentName gone;
        public void onServiceConnected(ComponentName n, IBinder b) { binder = b; }
        public void onServiceDisconnected(ComponentName n) { gone = n; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectionKey key = new ConnectionKey("svc", "pkg", Context.BIND_AUTO_CREATE);
    private final Conn c1 = new Conn(), c2 = new Conn();

    /**
     * Writes p into a fresh Parcel and rewinds it so it can be read back or marshalled from the
     * start.
     */
    static Parcel parcel(Parcelable p) {
        Parcel out = Parcel.obtain();
        p.writeToParcel(out, 0);
        out.setDataPosition(0);
        return out;
    }

    /** TimingInfo and AccountRequest survive a Parcel round trip. */
    @Test
    public void parcelRoundTrip() {
        TimingInfo t = new TimingInfo(1, 2, 3, 4L, 5L);
        // Comparing the marshalled bytes of the original and of the re-created object checks every
        // written field without needing equals.
        assertArrayEquals(parcel(t).marshall(), parcel(TimingInfo.CREATOR.createFromParcel(parcel(t))).marshall());
        AccountRequest r = new AccountRequest(new Account("a@b.c", "com.google"), 6, null);
        assertArrayEquals(parcel(r).marshall(), parcel(AccountRequest.CREATOR.createFromParcel(parcel(r))).marshall());
    }

    /** Connections on one key share a bind and its callbacks; idle ones unbind. */
    @Test
    public void sharesOneBind() {
        ShadowApplication sa = shadowOf(app);
        ComponentName cn = new ComponentName("pkg", "Svc");
        Binder service = new Binder();
        // Robolectric answers binds to cn with this binder instead of starting a real service.
        sa.setComponentNameAndServiceForBindService(cn, service);
        ClientSupervisor s = new ClientSupervisor(app);
        assertTrue(s.bindService(key, c1, "t", null));
        // Lets the posted connection callback run. The second bind on the same key is then
        // answered from the existing bind, as the checks right after it show without any further
        // idling.
        TestSupport.idle(16);
        assertTrue(s.bindService(key, c2, "t", null));
        assertSame(service, c1.binder);
        assertSame(service, c2.binder);
        // Only one real ServiceConnection reaches the framework, and its disconnect is passed on
        // to both clients.
        assertEquals(1, sa.getBoundServiceConnections().size());
        sa.getBoundServiceConnections().get(0).onServiceDisconnected(cn);
        assertEquals(cn, c1.gone);
        assertEquals(cn, c2.gone);
        s.unbindService(key, c1, "t");
        s.unbindService(key, c2, "t");
        // Unbinding both clients only schedules the real unbind. It happens after IDLE_DELAY, and
        // the supervisor then drops the key from its map.
        TestSupport.idle(ClientSupervisor.IDLE_DELAY + 100);
        assertEquals(1, sa.getUnboundServiceConnections().size());
        assertTrue(ClientSupervisor.getConnectionMap(s).isEmpty());
    }

    /** An unanswered bind times out into a disconnect for all. */
    @Test
    public void bindTimesOut() {
        ClientSupervisor s = new ClientSupervisor(app);
        // No service is registered for this component, so the bind never connects. The lambdas
        // accept their result and ignore it.
        assertTrue(s.bindService(key, c1, "t", r -> { }));
        s.bindService(key, c2, "t", r -> { });
        // Just short of BIND_TIMEOUT nothing has fired. Two hundred ms later, every waiting
        // connection gets a disconnect for the component named unknown in package pkg.
        TestSupport.idle(ClientSupervisor.BIND_TIMEOUT - 100);
        assertNull(c1.gone);
        TestSupport.idle(200);
        assertEquals(new ComponentName("pkg", "unknown"), c1.gone);
        assertEquals(c1.gone, c2.gone);
    }

    /** Only a Status with a resolution gives a ResolvableApiException. */
    @Test
    public void statusExceptions() {
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Code 6 with a PendingIntent resolution yields the resolvable subclass. Code 8 without
        // one yields exactly ApiException and keeps the code.
        assertTrue(StatusExceptions.fromStatus(new Status(6, "r", pi)) instanceof ResolvableApiException);
        ApiException e = StatusExceptions.fromStatus(new Status(8, "x"));
        assertEquals(ApiException.class, e.getClass());
        assertEquals(8, e.getStatusCode());
    }
}
