import com.dalvalio.exception.CallHomeException;
import com.dalvalio.interfaces.TrustPoolInterface;
import com.dalvalio.trustpool.TrustPool;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * How a host uses the trust pool: import a private CA certificate, download the
 * signed CA bundle, and list the pool.
 *
 * Usage: TrustPoolExample BUNDLE_URL PRIVATE_CERT_PATH
 */
public class TrustPoolExample {

	public static void main(String[] args) {
		TrustPoolInterface trustPool = TrustPool.getInstance();
		try {
			trustPool.importPrivateCertificate(args[1]);
			// A failed fetch (GCHConnectException) lands here too, as do the refusals of a
			// disallowed or rate-limited download.
			trustPool.autoDownload(args[0], true);
			System.out.println("CA file: " + trustPool.getCAFilePath());
			for (Certificate cert : trustPool.getCertsFromTrustPool()) {
				// Assumes every pool entry is an X.509 certificate.
				System.out.println("  " + ((X509Certificate) cert).getSubjectX500Principal().getName());
			}
		} catch (CallHomeException e) {
			System.out.println("Refused: " + e.getMessage());
		}
	}
}
