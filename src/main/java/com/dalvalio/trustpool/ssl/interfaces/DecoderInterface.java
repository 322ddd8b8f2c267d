package com.dalvalio.trustpool.ssl.interfaces;

import com.dalvalio.trustpool.utils.Result;

/**
 * DecoderFactory picks the implementation by class name at runtime, so implementations need a
 * public no-arg constructor.
 */
public interface DecoderInterface {

	/**
	 * Get the decoded content of the P7B file
	 * 
	 * @param p7bFilePath path of the P7B file
	 * @return results of bundled CAs as bytes
	 */
	public Result<byte[]> decodeP7BFile(String p7bFilePath);

	/*
	 * Verify the signed bundle.
	 */
	public boolean verifyBundle(byte[] signedDataByte);
}
