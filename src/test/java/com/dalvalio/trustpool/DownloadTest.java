package com.dalvalio.trustpool;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {

	private static final List<String> PRE_INSTALLED = List.of(
			"CN=Placeholder Bundle CA 1,O=Dalvalio Placeholder", "CN=Placeholder Bundle CA 2,O=Dalvalio Placeholder");

	private static File persistentFolder;

	@BeforeClass
	public static void setUp() throws Exception {
		persistentFolder = usePersistentFolder();
		// each test downloads: no rate limit in this class
		System.setProperty("rateLimitCheckFlg", "false");
	}

	@Test
	public void downloadsSignedBundleIntoCAFile() throws Exception {
		String url = serve(bundle(caCertificate("CN=Downloaded CA A", "SHA256withRSA"),
				caCertificate("CN=Downloaded CA B", "SHA256withRSA")));

		TrustPool.getInstance().autoDownload(url, true);

		assertEquals(List.of("CN=Downloaded CA A", "CN=Downloaded CA B"), caFileSubjects());
		Properties db = db(persistentFolder);
		assertEquals("true", db.getProperty("last_state"));
		assertEquals(url, db.getProperty("last_download_URL"));
	}

	@Test
	public void unverifiedBundleFallsBackToPreInstalledBundle() throws Exception {
		X509Certificate ca = caCertificate("CN=Unverified CA", "SHA256withRSA");
		KeyPair foreignKeys = newKeys();
		X509Certificate foreignSigner = certificate("CN=Foreign Signer,OU=Bundle Signing,O=Elsewhere", foreignKeys,
				null, null, "SHA256withRSA", true);

		for (byte[] unverified : List.of(tampered(bundle(ca)), bundle(foreignSigner, foreignKeys.getPrivate(), ca))) {
			TrustPool.getInstance().autoDownload(serve(unverified), true);

			assertEquals(PRE_INSTALLED, caFileSubjects());
			assertEquals("false", db(persistentFolder).getProperty("last_state"));
		}
	}

	@Test
	public void rebuildDropsMd2SignedCertificate() throws Exception {
		TrustPool.getInstance().autoDownload(serve(bundle(caCertificate("CN=Md2 CA", "MD2withRSA"),
				caCertificate("CN=Sha256 CA", "SHA256withRSA"))), true);
		assertEquals(List.of("CN=Md2 CA", "CN=Sha256 CA"), caFileSubjects());

		TrustPool.getInstance().rebuildTrustPoolCerts();

		assertEquals(List.of("CN=Sha256 CA"), caFileSubjects());
	}
}
