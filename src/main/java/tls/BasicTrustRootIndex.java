/*
 * Groups the given CA certificates by subject name so that a certificate's issuer can be matched
 * to candidate roots with one map lookup. findByIssuerAndSignature narrows the candidates by
 * issuer name, then returns the first candidate whose public key verifies the certificate's
 * signature. Equality and hash codes depend only on that map.
 */
package tls;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.tls.TrustRootIndex;

/**
 * A simple index of trusted root certificates that have been loaded into memory.
 */
public final class BasicTrustRootIndex implements TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> certsByIssuer;

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        // LinkedHashMap and LinkedHashSet keep insertion order, so candidates are tried in the
        // order they were passed in. Equal certificates under one subject collapse into a single
        // entry.
        Map map = new LinkedHashMap();
        for (X509Certificate x509Certificate : caCerts) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Object obj = map.get(subjectX500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                map.put(subjectX500Principal, obj);
            }
            ((Set) obj).add(x509Certificate);
        }
        this.certsByIssuer = map;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        Set<X509Certificate> candidates = this.certsByIssuer.get(issuerX500Principal);
        if (candidates == null) {
            return null;
        }
        for (X509Certificate caCert : candidates) {
            boolean verified;
            // verify throws when the signature does not match this key. Any exception counts as a
            // failed match, and the next candidate is tried; null is returned if none verifies.
            try {
                cert.verify(caCert.getPublicKey());
                verified = true;
            } catch (Exception unused) {
                verified = false;
            }
            if (verified) {
                return caCert;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof BasicTrustRootIndex) && Intrinsics.areEqual(((BasicTrustRootIndex) obj).certsByIssuer, this.certsByIssuer));
    }

    @Override
    public int hashCode() {
        return this.certsByIssuer.hashCode();
    }
}
