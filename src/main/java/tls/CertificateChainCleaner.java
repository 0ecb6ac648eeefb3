/*
 * Defines chain cleaning as an abstract operation over a certificate list and a hostname.
 * Companion.get rejects a null trust manager, then asks the current TlsPlatform to build the
 * concrete cleaner.
 */
package tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import platform.TlsPlatform;

/**
 * Cleans a certificate chain; an instance for a trust manager is obtained through
 * {@link Companion#get(X509TrustManager)}.
 */
public abstract class CertificateChainCleaner {
    public static final Companion Companion = new Companion(null);

    public abstract List<Certificate> clean(List<? extends Certificate> chain, String hostname);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored and the call goes to the private constructor; the static
         * Companion field passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final CertificateChainCleaner get(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            return TlsPlatform.Companion.get().buildCertificateChainCleaner(trustManager);
        }
    }
}
