package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Named TLS contexts (one per ident, e.g. "XDS_&lt;ident&gt;"), built from keystore and truststore
 * bytes. A URL from connect() opens its https connections with the context of that name.
 */
public class SSLtool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private static final HashMap<String, SSLContext> contexts = new HashMap<String, SSLContext>();

	public static void clearSSLInstance(String name) {
		synchronized (contexts) {
			contexts.remove(name);
		}
	}

	/**
	 * URL for url whose connections use the TLS context of name; a plain URL (JVM default TLS)
	 * when no context of that name was initialised.
	 */
	public static URL connect(String name, String url) throws Exception {
		final SSLContext ctx;
		synchronized (contexts) {
			ctx = contexts.get(name);
		}
		if (ctx == null) {
			sysLog.debug("SSLtool: no TLS context " + name + ", default used for " + url);
			return new URL(url);
		}
		return new URL(null, url, new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return openConnection(u, null);
			}

			protected URLConnection openConnection(URL u, Proxy p) throws IOException {
				URL plain = new URL(u.toExternalForm());
				URLConnection c = (p == null) ? plain.openConnection() : plain.openConnection(p);
				if (c instanceof HttpsURLConnection) {
					((HttpsURLConnection) c).setSSLSocketFactory(ctx.getSocketFactory());
				}
				return c;
			}
		});
	}

	/** Key managers of a PKCS12 or JKS keystore. */
	public static KeyManager[] getPrivateKeyManager(byte[] keystore, char[] pass) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(_readKeyStore(keystore, pass), pass);
		return kmf.getKeyManagers();
	}

	/** Trust managers of a PKCS12 or JKS truststore, or of a file of X.509 certificates. */
	public static TrustManager[] getTrustedKeyManager(byte[] truststore, char[] pass) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(_readKeyStore(truststore, pass));
		return tmf.getTrustManagers();
	}

	/**
	 * Creates the TLS context of name. With a crl, certificates it lists as revoked are refused by
	 * the trust managers.
	 */
	public static void initSSLHandler(String name, KeyManager[] km, TrustManager[] tm, final X509CRL crl) throws Exception {
		if (crl != null && tm != null) {
			for (int i = 0; i < tm.length; i++) {
				if (tm[i] instanceof X509TrustManager) {
					tm[i] = new CRLTrustManager((X509TrustManager) tm[i], crl);
				}
			}
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km, tm, null);
		synchronized (contexts) {
			contexts.put(name, ctx);
		}
		sysLog.debug("SSLtool: TLS context " + name + " initialised");
	}

	private static KeyStore _readKeyStore(byte[] data, char[] pass) throws Exception {
		String[] types = { "PKCS12", "JKS" };
		for (int i = 0; i < types.length; i++) {
			try {
				KeyStore ks = KeyStore.getInstance(types[i]);
				ks.load(new ByteArrayInputStream(data), pass);
				return ks;
			} catch (Exception e) {
				sysLog.debug("SSLtool: not a " + types[i] + " store: " + e.getMessage());
			}
		}
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		int nr = 0;
		for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
			ks.setCertificateEntry("cert_" + nr++, cert);
		}
		return ks;
	}

	/** Delegating trust manager that also refuses certificates listed in a CRL. */
	private static class CRLTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private final X509CRL crl;

		CRLTrustManager(X509TrustManager tm, X509CRL crl) {
			this.tm = tm;
			this.crl = crl;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkClientTrusted(chain, authType);
			_checkRevoked(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkServerTrusted(chain, authType);
			_checkRevoked(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		private void _checkRevoked(X509Certificate[] chain) throws CertificateException {
			for (int i = 0; i < chain.length; i++) {
				if (crl.isRevoked(chain[i])) {
					throw new CertificateException("certificate revoked: " + chain[i].getSubjectX500Principal());
				}
			}
		}
	}
}
