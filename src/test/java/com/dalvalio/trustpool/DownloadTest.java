/*
 * Drives autoDownload against local servers and checks the CA file. A good signed bundle replaces
 * it, bundles that fail verification leave the pre-installed bundle, rebuilds drop MD2-signed
 * certificates, a broken re-fetch still leaves downloads working, and private certificate changes
 * wait for a running download. Rate limiting is off for the class so each test can download at
 * once.
 */
package com.dalvalio.trustpool;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.trustpool.constant.TPConstants;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DownloadTest {

	/**
	 * These are the subjects of the bundle in the library's resources, which the CA file holds
	 * after an unverified download is refused.
	 */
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
		// last_state records whether the last download succeeded; the fallback test expects false.
		assertEquals("true", db.getProperty("last_state"));
		assertEquals(url, db.getProperty("last_download_URL"));
	}

	@Test
	public void unverifiedBundleFallsBackToPreInstalledBundle() throws Exception {
		X509Certificate ca = caCertificate("CN=Unverified CA", "SHA256withRSA");
		KeyPair foreignKeys = newKeys();
		X509Certificate foreignSigner = certificate("CN=Foreign Signer,OU=Bundle Signing,O=Elsewhere", foreignKeys,
				null, null, "SHA256withRSA", true);

		// There are two ways to fail: one altered byte under a valid signer, and an intact bundle
		// signed by a certificate outside the placeholder PKI.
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

		// The download keeps the MD2 certificate; the rebuild is what filters it out.
		TrustPool.getInstance().rebuildTrustPoolCerts();

		assertEquals(List.of("CN=Sha256 CA"), caFileSubjects());
	}

	@Test
	public void failedRebuildDoesNotDropMd2SignedCertificatesLater() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		File caFile = new File(trustPool.getCAFilePath());
		// Both a direct rebuild and a pool read, which rebuilds a missing CA file, are made to
		// fail, and neither may change what the next download keeps.
		for (ThrowingRunnable failingRebuild : List.<ThrowingRunnable>of(trustPool::rebuildTrustPoolCerts,
				trustPool::getCertsFromTrustPool)) {
			caFile.delete();
			caFile.mkdir(); // the CA file can't be written
			assertThrows(CallHomeException.class, failingRebuild);
			caFile.delete();

			// The MD2 certificate surviving this download shows that the failed rebuild left no
			// filtering behind.
			trustPool.autoDownload(serve(bundle(caCertificate("CN=Md2 CA", "MD2withRSA"))), true);
			assertEquals(List.of("CN=Md2 CA"), caFileSubjects());
		}
	}

	@Test
	public void brokenRedownloadOfMissingBundleLeavesDownloadsPossible() throws Exception {
		byte[] bundle = bundle(caCertificate("CN=Downloaded CA", "SHA256withRSA"));
		AtomicInteger requests = new AtomicInteger();
		// The first request gets the whole bundle; every later one gets a truncated chunked body,
		// and then the handler throws.
		String url = serve(exchange -> {
			if (requests.getAndIncrement() == 0) {
				respond(exchange, bundle);
				return;
			}
			// the transfer breaks off: a chunked body without its end
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(bundle, 0, 100);
			exchange.getResponseBody().flush();
			throw new IOException("transfer broken off");
		});
		TrustPool trustPool = TrustPool.getInstance();
		trustPool.autoDownload(url, true);
		// With the downloaded bundle gone, the rebuild fetches it again from the last URL, which
		// makes the second request.
		new File(TPConstants.DOWNLOAD_P7B_FILE).delete();

		trustPool.rebuildTrustPoolCerts();
		assertEquals(2, requests.get());
		// The broken transfer makes the rebuild fall back to the pre-installed bundle.
		assertEquals(PRE_INSTALLED, caFileSubjects());

		trustPool.autoDownload(serve(bundle(caCertificate("CN=Next CA", "SHA256withRSA"))), true);
		assertEquals(List.of("CN=Next CA"), caFileSubjects());
	}

	@Test
	public void privateCertificateChangesWaitForRunningDownload() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		String pem = writePem(new File(persistentFolder, "private.pem"), caCertificate("CN=Private CA", "SHA256withRSA"));

		whileDownloadRuns(() -> trustPool.importPrivateCertificate(pem));
		// Slow CA comes first, so the private certificate was added after the download had written
		// its bundle.
		assertEquals(List.of("CN=Slow CA", "CN=Private CA"), caFileSubjects());

		whileDownloadRuns(() -> trustPool.removePrivateCertificate(pem));
		assertEquals(List.of("CN=Slow CA"), caFileSubjects());
	}

	/** Starts the change while a download that the server holds back runs, and asserts that the change waits for it. */
	private static void whileDownloadRuns(Action change) throws Exception {
		byte[] bundle = bundle(caCertificate("CN=Slow CA", "SHA256withRSA"));
		// requested opens once the download's request reaches the server; release lets the server
		// answer.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String url = serve(exchange -> {
			requested.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			respond(exchange, bundle);
		});
		FutureTask<Void> download = task(() -> TrustPool.getInstance().autoDownload(url, true));
		new Thread(download).start();
		requested.await();

		FutureTask<Void> changeTask = task(change);
		Thread changer = new Thread(changeTask);
		changer.start();
		try {
			// Polls until the change thread blocks on a lock or ends; a thread that only sleeps or
			// waits would keep the loop going.
			while (changer.isAlive() && changer.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			assertEquals(Thread.State.BLOCKED, changer.getState());
		} finally {
			// Releasing in finally lets the download and its server thread finish even when the
			// assertion fails.
			release.countDown();
		}
		// get rethrows any failure from either thread, wrapped in ExecutionException.
		download.get();
		changeTask.get();
	}

	private static FutureTask<Void> task(Action action) {
		return new FutureTask<Void>(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Works like Runnable but may throw checked exceptions, which the FutureTask built by task
	 * then reports.
	 */
	private interface Action {
		void run() throws Exception;
	}
}
