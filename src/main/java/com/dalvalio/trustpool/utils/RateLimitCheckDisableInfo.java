/*
 * Keeps, in static fields, one window during which rate limit checking is switched off: its start,
 * its end and the length that was asked for. Both disable methods check the length and throw
 * TrustPoolException when it is out of range. The hours form turns hours into minutes and hands
 * off to the minutes form, which stamps the window from the current clock. reset puts every field
 * back to null or zero, and isDisableTimeExpired needs a disable call before it so that an end
 * time exists.
 */
package com.dalvalio.trustpool.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class RateLimitCheckDisableInfo {
	
	private static final Logger logger = TPLogger.getLogger();
	
	// to indicate the rate limit check been disabled  
	private static Date rateLimitCheckDisableEndTime = null; 
	/**
	 * A count of zero in both length fields means no window is set, which is what TPConfigUtil
	 * tests before asking about expiry.
	 */
	private static Date rateLimitCheckDisableStartTime = null; 
	private static int rateLimitCheckDisableHours = 0; // this value must be 1 - 24
	private static int rateLimitCheckDisableMins = 0; // this value must be 1 - 1440, because 24 hours == 1440 minutes !

	public RateLimitCheckDisableInfo() {
		super();
	}


	public static Date getRateLimitCheckDisableEndTime() {
		return rateLimitCheckDisableEndTime;
	}


	public static Date getRateLimitCheckDisableStartTime() {
		return rateLimitCheckDisableStartTime;
	}


	public static int getRateLimitCheckDisableHours() {
		return rateLimitCheckDisableHours;
	}


	public static int getRateLimitCheckDisableMins() {
		return rateLimitCheckDisableMins;
	}


	public static void disableRateLimitCheckInHours(int disableHours) throws TrustPoolException {
		if ((disableHours < 1) || (disableHours > 24)) {
			logger.error("Invalid disable hours :" + disableHours);
			throw new TrustPoolException("Ratelimit check disable hours must be Positive Integer and between 1 and 24!");
		}
		
		rateLimitCheckDisableHours = disableHours;
		// Both hour bounds map inside the minute range: 1 hour gives 60 minutes and 24 hours gives
		// 1440.
		disableRateLimitCheckInMins(disableHours * 60);
		logger.info(String.format("Will disable rate limit check for about %d hours", disableHours));
	}
	
	public static void disableRateLimitCheckInMins(int disableMins) throws TrustPoolException {
		if ((disableMins < 1) || (disableMins > 1440)) {
			logger.error("Invalid disable minutes :" + disableMins);
			throw new TrustPoolException("Ratelimit check disable minutes must be Positive Integer and between 1 and 24hour * 60minutes !");
		}
		rateLimitCheckDisableMins = disableMins;
		// The start is taken at call time, so calling again restarts the window rather than
		// extending it; for example 90 minutes asked for at 12:00 ends at 13:30.
		rateLimitCheckDisableStartTime = new Date();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(rateLimitCheckDisableStartTime);
		calendar.add(Calendar.MINUTE, rateLimitCheckDisableMins);
		rateLimitCheckDisableEndTime = calendar.getTime();
		logger.info(String.format("Will disable rate limit check for about %d minutes", disableMins));
	}
	
	
	public static void reset() {
		rateLimitCheckDisableEndTime = null; 
		rateLimitCheckDisableStartTime = null; 
		rateLimitCheckDisableHours = 0;
		rateLimitCheckDisableMins = 0;
		logger.info("Reset rate limit check configuration info");
	}
	
	public static boolean isDisableTimeExpired() {
		Date now = new Date();
		
		// The comparison is strict, so at the exact end instant the window still counts as
		// running.
		return now.after(rateLimitCheckDisableEndTime);
	}	
	
}
