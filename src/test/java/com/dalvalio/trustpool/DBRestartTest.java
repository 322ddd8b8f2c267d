/*
 * Starts the library on a db.properties laid out as an earlier run would leave it, then checks
 * that its flags are read back and survive a later write.
 */
package com.dalvalio.trustpool;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBRestartTest {

	private static File persistentFolder;

	@BeforeClass
	public static void setUp() throws Exception {
		persistentFolder = usePersistentFolder();
		// This is written before getInstance, so the library loads these keys on start;
		// nonprod_ssl_import=true is what puts the non-production certificate into the pool.
		Files.writeString(new File(persistentFolder, "db.properties").toPath(),
				"dnld_allowed=true\nnonprod_ssl_import=true\nis_P7B_Miss=true\nlast_download_URL=http://127.0.0.1:1/ios_core.p7b\n"
						+ "private_path=import_private_certs\n");
	}

	@Test
	public void keysWrittenByLastRunAreReadBack() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		assertTrue(trustPool.getNonProdSSLCertImportFlg());
		assertTrue(subjects(trustPool.getCertsFromTrustPool())
				.contains("CN=Placeholder Non-Production SSL,O=Dalvalio Placeholder"));

		// Changing a flag rewrites db.properties; the asserts below show that the keys it didn't
		// touch come through unchanged.
		trustPool.setAutoDownLoadAllowed(true);

		Properties db = db(persistentFolder);
		assertEquals("true", db.getProperty("nonprod_ssl_import"));
		assertEquals("true", db.getProperty("is_P7B_Miss"));
		assertEquals("http://127.0.0.1:1/ios_core.p7b", db.getProperty("last_download_URL"));
	}
}
