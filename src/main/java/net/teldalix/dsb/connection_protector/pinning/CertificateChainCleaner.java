/*
 * getCleanChain walks up from the leaf, at each step first asking the trust store for an issuer
 * and only then searching the sent certificates; isIssuer accepts a parent only when its subject
 * equals the child's issuer name and its key verifies the child's signature.
 */
package net.teldalix.dsb.connection_protector.pinning;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Rebuilds a server chain as the path from its leaf up to a root of the system trust store, each
 * certificate signed by the next; certificates off that path are dropped and a root the server
 * did not send is added from the store.
 */
public class CertificateChainCleaner {

	public static X509Certificate[] getCleanChain(X509Certificate[] chain,
			SystemKeyStore systemKeyStore) throws CertificateException {
		KeyStore trustStore = systemKeyStore.trustStore;
		List<X509Certificate> cleanChain = new ArrayList<X509Certificate>();
		// chain must hold at least one certificate; the first is taken as the leaf.
		X509Certificate current = chain[0];
		cleanChain.add(current);
		try {
			// Stops once the current certificate is itself a store entry, such as a leaf the store
			// holds; the chain built so far is returned without an added root.
			while (trustStore.getCertificateAlias(current) == null) {
				X509Certificate root = findTrustedIssuer(current, trustStore);
				if (root != null) {
					cleanChain.add(root);
					// With [leaf, intermediate, unrelated] and the root only in the store, the
					// leaf takes the intermediate from the chain, then the store supplies the
					// root, giving [leaf, intermediate, root].
					return cleanChain.toArray(new X509Certificate[cleanChain.size()]);
				}
				X509Certificate next = null;
				for (X509Certificate candidate : chain) {
					// Certificates already used are skipped, so each round adds a new one and the
					// walk ends within chain.length rounds.
					if (!cleanChain.contains(candidate) && isIssuer(candidate, current)) {
						next = candidate;
						break;
					}
				}
				if (next == null) {
					throw new CertificateException("No trusted root found for the chain!");
				}
				cleanChain.add(next);
				current = next;
			}
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		}
		return cleanChain.toArray(new X509Certificate[cleanChain.size()]);
	}

	private static X509Certificate findTrustedIssuer(X509Certificate cert, KeyStore trustStore)
			throws KeyStoreException {
		Enumeration<String> aliases = trustStore.aliases();
		while (aliases.hasMoreElements()) {
			Certificate candidate = trustStore.getCertificate(aliases.nextElement());
			if (candidate instanceof X509Certificate
					&& isIssuer((X509Certificate) candidate, cert)) {
				return (X509Certificate) candidate;
			}
		}
		return null;
	}

	private static boolean isIssuer(X509Certificate issuer, X509Certificate cert) {
		if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
