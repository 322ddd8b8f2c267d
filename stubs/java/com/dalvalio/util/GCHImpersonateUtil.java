/*
 * Stand-in for the call-home host's GCHImpersonateUtil, which runs file access
 * as another OS user. That sign-in service of the host OS is not rebuilt here:
 * no impersonation is configured, so FileUtil accesses files as itself.
 */
package com.dalvalio.util;

public class GCHImpersonateUtil {

	public static boolean isImpersonateConfig() {
		return false;
	}

	public static void impersonate() {
		throw new UnsupportedOperationException("impersonation is not available in this stand-in");
	}

	public static void revertToSelf() {
		throw new UnsupportedOperationException("impersonation is not available in this stand-in");
	}
}
