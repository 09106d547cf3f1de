import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Security provider whose trust manager accepts any server certificate, so that HTTPS calls to a
 * Management Console with a self-signed certificate go through. install() registers it once and
 * makes its trust manager factory the default one.
 */
public class XTrustProvider extends Provider {
	private static final String NAME = "XTrustJSSE";
	private static final String ALGORITHM = "XTrust509";

	public XTrustProvider() {
		super(NAME, "1.0", "Trusts every server certificate");
		put("TrustManagerFactory." + ALGORITHM, TrustAllFactory.class.getName());
	}

	public static synchronized void install() {
		if (Security.getProvider(NAME) == null) {
			Security.insertProviderAt(new XTrustProvider(), 2);
			Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
		}
	}

	public static class TrustAllFactory extends TrustManagerFactorySpi {
		protected void engineInit(KeyStore keystore) {
		}

		protected void engineInit(ManagerFactoryParameters params) {
		}

		protected TrustManager[] engineGetTrustManagers() {
			return new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		}
	}
}
