/*
 * Runs the inherited download check with tp_crypto_decoder_class naming the decoder class set
 * below.
 */
package com.dalvalio.trustpool.ssl;

import org.junit.BeforeClass;

public class CiscoSSLDecoderTest extends DecoderTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		useDecoder("com.dalvalio.trustpool.ssl.ciscoSSL.CiscoSSLDecoder");
	}
}
