/*
 * Wraps one shared log4j logger named trustpool_log, which other classes fetch through getLogger.
 * Helpers log an exception followed by one indented line per stack frame, or an error code
 * followed by its text from TPConstants.
 */
package com.dalvalio.trustpool.utils;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class TPLogger extends Logger {
	
	private final static String LOG_NAME = "trustpool_log";
	private final static Logger logger = Logger.getLogger(LOG_NAME);
	
	private TPLogger() {
		super(LOG_NAME);
	}

	public static Logger getLogger()
	{
		return logger;
	}
	
	public static void logStackTrace(Exception e){
		TPLogger.getLogger().error(e);
		for (StackTraceElement el : e.getStackTrace()) {
			TPLogger.getLogger().error("    " + el);
		}
	}
	
	public static void logStackTrace(Exception e, Priority p){
		TPLogger.getLogger().error(e);
		for (StackTraceElement el : e.getStackTrace()) {
			// The exception itself is logged at error level; only the frame lines use the given
			// priority.
			TPLogger.getLogger().log(p, "    " + el);
		}
	}
	
	public static void logErrorCode(TrustPoolErrorCode errorCode) {
		TPLogger.getLogger().info(errorCode);
		TPLogger.getLogger().info(TPConstants.getErrorString(errorCode));
	}
}
