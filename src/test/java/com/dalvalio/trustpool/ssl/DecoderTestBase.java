/*
 * Runs one good and one tampered download through whichever decoder a subclass names in
 * tp_crypto_decoder_class before the library loads.
 */
package com.dalvalio.trustpool.ssl;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import com.dalvalio.trustpool.TrustPool;
import com.dalvalio.trustpool.ssl.interfaces.DecoderFactory;

import java.util.List;

import org.junit.Test;

/**
 * A good and a tampered download through the decoder that tp_crypto_decoder_class names.
 */
public abstract class DecoderTestBase {

	protected static void useDecoder(String className) throws Exception {
		usePersistentFolder();
		// Set together with the persistent folder before any library use, so the factory picks
		// this class.
		System.setProperty("tp_crypto_decoder_class", className);
		System.setProperty("rateLimitCheckFlg", "false");
	}

	@Test
	public void goodBundleLandsAndTamperedOneFallsBack() throws Exception {
		byte[] good = bundle(caCertificate("CN=Decoded CA", "SHA256withRSA"));

		TrustPool.getInstance().autoDownload(serve(good), true);
		// Checked after the first download, confirming that the factory built the named class.
		assertEquals(System.getProperty("tp_crypto_decoder_class"), DecoderFactory.getInstance().getClass().getName());
		assertEquals(List.of("CN=Decoded CA"), caFileSubjects());

		// The tampered copy fails verification, so the CA file returns to the pre-installed
		// bundle.
		TrustPool.getInstance().autoDownload(serve(tampered(good)), true);
		assertEquals(List.of("CN=Placeholder Bundle CA 1,O=Dalvalio Placeholder",
				"CN=Placeholder Bundle CA 2,O=Dalvalio Placeholder"), caFileSubjects());
	}
}
