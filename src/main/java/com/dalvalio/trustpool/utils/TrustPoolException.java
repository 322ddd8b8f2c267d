/*
 * Checked exception for trust pool failures, built from a plain message or from an error code
 * whose text from TPConstants becomes the message.
 */
package com.dalvalio.trustpool.utils;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode;

public class TrustPoolException extends Exception {

	private TrustPoolErrorCode errorCode;
	
	public TrustPoolException() {
		super();
	}

	public TrustPoolException(String errorString) {
		super(errorString);
	}
	
	public TrustPoolException(TrustPoolErrorCode errorCode) {
		super(TPConstants.getErrorString(errorCode));
		this.errorCode = errorCode;
	}	

}
