/*
 * Checks the CA file in a temporary persistent folder: that bundled resources are installed there,
 * that a deleted CA file is rebuilt from the pre-installed bundle, that setCAFilePath moves the
 * file and records it, and that private certificates and the non-production list go in and out.
 * The tests share one TrustPool instance and one folder, so most of them first call
 * getCertsFromTrustPool to have a CA file to change.
 */
package com.dalvalio.trustpool;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.trustpool.constant.TPConstants;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CAFileTest {

	private static File persistentFolder;

	@BeforeClass
	public static void setUp() throws Exception {
		// This must run before any TrustPool use in the JVM, because the folder is fixed when the
		// library first loads.
		persistentFolder = usePersistentFolder();
	}

	@Test
	public void persistentFolderIsTheNamedOneWithResourcesInstalled() throws Exception {
		TrustPool.getInstance();

		assertEquals(persistentFolder.getAbsolutePath(), TPConstants.TP_PERSISTENT_DIRECTORY_PATH);
		// The instance copies these four files into the folder when it is first made.
		for (String name : new String[] { "ios_core.p7b", "CiscoRootCAM1.cer", "nonprod_ssl_cert_list", "db.properties" }) {
			assertTrue(name, new File(persistentFolder, name).isFile());
		}
	}

	@Test
	public void missingCAFileIsRebuiltFromBundle() throws Exception {
		new File(TrustPool.getInstance().getCAFilePath()).delete();

		// Reading the pool finds the CA file gone and writes a new one, so the CA file must list
		// exactly the subjects returned here.
		List<String> subjects = subjects(TrustPool.getInstance().getCertsFromTrustPool());

		assertTrue(subjects.containsAll(List.of("CN=Placeholder Bundle CA 1,O=Dalvalio Placeholder",
				"CN=Placeholder Bundle CA 2,O=Dalvalio Placeholder")));
		assertEquals(subjects, caFileSubjects());
	}

	@Test
	public void setCAFilePathMovesCAFileAndRefusesRelativePath() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		trustPool.getCertsFromTrustPool();
		File oldFile = new File(trustPool.getCAFilePath());
		// The subfolder does not exist yet, so the move must also create it; nanoTime keeps the
		// name unique.
		File newFile = new File(persistentFolder, "moved/ca_" + System.nanoTime());

		trustPool.setCAFilePath(newFile.getAbsolutePath());

		assertEquals(newFile.getAbsolutePath(), trustPool.getCAFilePath());
		assertEquals(newFile.getAbsolutePath(), db(persistentFolder).getProperty("ca_path"));
		assertTrue(newFile.isFile());
		assertFalse(oldFile.exists());
		assertThrows(CallHomeException.class, () -> trustPool.setCAFilePath("relative/call_home_ca"));

		// a move that can't write the new file keeps the old one
		File plainFile = new File(persistentFolder, "plain_file");
		plainFile.createNewFile();
		// The parent path runs through a plain file, so the new CA file can't be created there;
		// the call doesn't throw, and the previous file stays.
		trustPool.setCAFilePath(new File(plainFile, "sub/call_home_ca").getAbsolutePath());
		assertTrue(newFile.isFile());
		plainFile.delete();
	}

	@Test
	public void importsAndRemovesPrivateCertificate() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		trustPool.getCertsFromTrustPool();
		String pem = writePem(new File(persistentFolder, "private.pem"), caCertificate("CN=Private CA", "SHA256withRSA"));

		trustPool.importPrivateCertificate(pem);
		assertTrue(caFileSubjects().contains("CN=Private CA"));
		assertThrows(CallHomeException.class, () -> trustPool.importPrivateCertificate(" "));

		trustPool.removePrivateCertificate(pem);
		assertFalse(caFileSubjects().contains("CN=Private CA"));
	}

	@Test
	public void nonProdSSLCertListIsAddedAndTakenOut() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		String nonProd = "CN=Placeholder Non-Production SSL,O=Dalvalio Placeholder";

		trustPool.setNonProdSSLCertImportFlg(true);
		assertTrue(caFileSubjects().contains(nonProd));

		trustPool.setNonProdSSLCertImportFlg(false);
		assertFalse(caFileSubjects().contains(nonProd));
	}
}
