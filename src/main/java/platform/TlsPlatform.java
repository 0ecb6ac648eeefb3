package platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.BasicCertificateChainCleaner;
import tls.BasicTrustRootIndex;
import tls.CertificateChainCleaner;

/**
 * The TLS platform; {@link Companion#get()} returns the one instance.
 */
public class TlsPlatform {
    public static final Companion Companion = new Companion();

    private static final TlsPlatform platform = new TlsPlatform();

    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        final BasicCertificateChainCleaner cleaner = new BasicCertificateChainCleaner(
                new BasicTrustRootIndex(trustManager.getAcceptedIssuers()));
        return new CertificateChainCleaner() {
            @Override
            public List<Certificate> clean(List<? extends Certificate> chain, String hostname) {
                try {
                    return cleaner.clean(chain, hostname);
                } catch (Exception e) {
                    // clean declares no exception, so the SSLPeerUnverifiedException is rethrown
                    // unchanged.
                    throw TlsPlatform.<RuntimeException>rethrow(e);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }

    public static final class Companion {
        private Companion() {
        }

        public final TlsPlatform get() {
            return platform;
        }
    }
}
