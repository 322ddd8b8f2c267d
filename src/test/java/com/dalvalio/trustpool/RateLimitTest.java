/*
 * Checks that autoDownload is refused while downloads are disallowed and right after a download,
 * that a timed disable of the rate limit lets the next download through, and that disable periods
 * outside their range are rejected.
 */
package com.dalvalio.trustpool;

import static com.dalvalio.trustpool.TestSupport.*;
import static org.junit.Assert.*;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.trustpool.utils.TPConfigUtil;
import com.dalvalio.trustpool.utils.TrustPoolException;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RateLimitTest {

	private static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		usePersistentFolder();
		// One server serves the whole class, and every refused call targets it.
		url = serve(bundle(caCertificate("CN=Rate Limited CA", "SHA256withRSA")));
	}

	@Test
	public void refusesDisallowedAndRateLimitedDownloads() throws Exception {
		TrustPool trustPool = TrustPool.getInstance();
		trustPool.setAutoDownLoadAllowed(false);
		assertRefused("trustpool:auto download is not allowed");

		trustPool.setAutoDownLoadAllowed(true);
		trustPool.autoDownload(url, true);
		// The download just made starts the limit, so an immediate second one is refused.
		assertRefused("trustpool:auto download rate limit is hit");

		TPConfigUtil.disableRateLimitCheckInMins(5);
		trustPool.autoDownload(serve(bundle(caCertificate("CN=Next CA", "SHA256withRSA"))), true);
		assertEquals(List.of("CN=Next CA"), caFileSubjects());
	}

	@Test
	public void rejectsOutOfRangeDisablePeriods() {
		// Zero and one past the top, 24 hours or 1440 minutes, are each rejected.
		for (int hours : new int[] { 0, 25 }) {
			assertThrows(TrustPoolException.class, () -> TPConfigUtil.disableRateLimitCheckInHours(hours));
		}
		for (int mins : new int[] { 0, 1441 }) {
			assertThrows(TrustPoolException.class, () -> TPConfigUtil.disableRateLimitCheckInMins(mins));
		}
	}

	private static void assertRefused(String message) {
		CallHomeException e = assertThrows(CallHomeException.class, () -> TrustPool.getInstance().autoDownload(url, true));
		assertEquals(message, e.getMessage());
	}
}
