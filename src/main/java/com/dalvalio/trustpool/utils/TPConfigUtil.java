/*
 * Decides when the next trust pool download may begin by combining a rate limit switch, wait hours
 * after a successful or a failed download, and the last download time and state read through
 * DBManager. Each setting has a default, which loadJVMOptionProperties can override from JVM
 * system properties, and a runtime value that wins when set (a non-null flag, or wait hours above
 * zero). Disabling the check records a timed window in RateLimitCheckDisableInfo and sets the flag
 * false, and getRateLimitCheckFlg re-enables it once that window has passed.
 * resetRateLimitCheckConfig drops all of this, including defaults loaded from properties, so
 * loadJVMOptionProperties must run again to reapply them.
 */
package com.dalvalio.trustpool.utils;

import com.dalvalio.trustpool.db.DBManager;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class is to store some Trust Pool runtime configuration.
 */
public class TPConfigUtil {

	private static final Logger logger = TPLogger.getLogger();
	
	public static final int hour_24 = 24;
	public static final int hour_1 = 1;
	
	private static boolean rateLimitCheckFlg_default = true;
	private static int rateLimitWaitHoursSuccess_default = hour_24; // at least 24 hours wait as default  
	private static int rateLimitWaitHoursFail_default = hour_1; // 1 hour wait if last download failed first - Configured value  
	
	private static Boolean rateLimitCheckFlg = null; // null means the default applies
	private static int rateLimitWaitHoursSuccess = 0;
	private static int rateLimitWaitHoursFail = 0;
	
	/**
	 * The methods called on this object are static, so its state is shared by the whole class.
	 */
	private static RateLimitCheckDisableInfo rateLimitCheckDisableInfo = new RateLimitCheckDisableInfo();

	public TPConfigUtil() {
		super();
	}
	
	public static RateLimitCheckDisableInfo getRateLimitCheckDisableInfo() {
		return rateLimitCheckDisableInfo;
	}
	
	public static void resetRateLimitCheckConfig() {
		rateLimitCheckFlg_default   = true;
		rateLimitWaitHoursSuccess_default = hour_24;
		rateLimitWaitHoursFail_default = hour_1; // Configured value  
		
		rateLimitCheckFlg  = null;
		rateLimitWaitHoursSuccess = rateLimitWaitHoursFail = 0;
		
		rateLimitCheckDisableInfo.reset();
	}
	
	public static void loadJVMOptionProperties(){
		String rateLimitCheckFlgProp = System.getProperty("rateLimitCheckFlg");
		// Only "true" or "false", in any letter case, change the default; a missing or different
		// value leaves it as it was.
		if("false".equalsIgnoreCase(rateLimitCheckFlgProp)){
		     logger.warn("Disable rateLimitCheckFlg through JVM System property.");
		     rateLimitCheckFlg_default = false;
		}else if("true".equalsIgnoreCase(rateLimitCheckFlgProp)){
		     logger.warn("Enable rateLimitCheckFlg through JVM System property.");
             rateLimitCheckFlg_default = true;
		}
		
		int waitHours = 0;
		String rateLimitWaitHoursSuccessProp = System.getProperty("rateLimitWaitHoursSuccess");
		if (rateLimitWaitHoursSuccessProp != null && !"".equals(rateLimitWaitHoursSuccessProp.trim())) {
			try {
				// A non-numeric value leaves waitHours at 0, so after the parse error is logged
				// the check below also logs and the default is kept.
				waitHours = Integer.parseInt(rateLimitWaitHoursSuccessProp);
			} catch (Exception e) {
				String errMsg = "Invalid JVM option wait hours for rateLimitWaitHoursSuccessProp:" + rateLimitWaitHoursSuccessProp;
				logger.error(errMsg);
			}			
			if (waitHours <= 0) {
				logger.error("Invalid wait hours for rateLimitWaitHoursSuccessProp :" + waitHours);
			}else{
			    logger.info("Set RateLimitWaitHoursSuccess with JVM Option wait hours : " + waitHours);
			    rateLimitWaitHoursSuccess_default = waitHours;	
			}
		}
		
		// Cleared so that a value parsed for the success setting cannot carry over into the fail
		// setting.
		waitHours = 0;
		String rateLimitWaitHoursFailProp = System.getProperty("rateLimitWaitHoursFail");
		if (rateLimitWaitHoursFailProp != null && !"".equals(rateLimitWaitHoursFailProp.trim())) {
			try {
				waitHours = Integer.parseInt(rateLimitWaitHoursFailProp);
			} catch (Exception e) {
				String errMsg = "Invalid JVM option wait hours for rateLimitWaitHoursFail:" + rateLimitWaitHoursFailProp;
				logger.error(errMsg);
			}			
			if (waitHours <= 0) {
				logger.error("Invalid wait hours for rateLimitWaitHoursFail :" + waitHours);
			}else{
			    logger.info("Set RateLimitWaitHoursFail with JVM Option wait hours : " + waitHours);
			    rateLimitWaitHoursFail_default = waitHours;	
			}
		}
	}
	
	public static void disableRateLimitCheckInHours(int disableHours) throws TrustPoolException {
		// The window is recorded first, so if the length is rejected the exception leaves the flag
		// untouched.
		rateLimitCheckDisableInfo.disableRateLimitCheckInHours(disableHours);
		setRateLimitCheckFlg(false);
	}
	
	public static void disableRateLimitCheckInMins(int disableMins) throws TrustPoolException {
		rateLimitCheckDisableInfo.disableRateLimitCheckInMins(disableMins);
		setRateLimitCheckFlg(false);
	}
	
	public static void enableRateLimitCheck() {
		// reset - make sure  all configurations will be reset 
		rateLimitCheckDisableInfo.reset();
		setRateLimitCheckFlg(true);
	}
	
	
	private static void setRateLimitCheckFlg(boolean enableFlg) {
		rateLimitCheckFlg  = enableFlg; 
	}

	public static boolean getRateLimitCheckFlg() {
		// check if the disable time expired
		if ((rateLimitCheckDisableInfo.getRateLimitCheckDisableHours() > 0) || (rateLimitCheckDisableInfo.getRateLimitCheckDisableMins() > 0)) {
			// Example: with checking disabled for 30 minutes at 12:00, a call at 12:31 finds the
			// window expired, resets it and returns true again.
			if (rateLimitCheckDisableInfo.isDisableTimeExpired()) {
				// Time Expired then reset!
				enableRateLimitCheck();
			}
		}
		
		// An explicit enable or disable wins over the default taken from JVM properties.
		return (null != rateLimitCheckFlg) ? rateLimitCheckFlg : rateLimitCheckFlg_default ;
	}

	public static Date getLastDownloadTime() {//return the last download time to decide whether to download
	    
	    return DBManager.getInstance().getLastDownloadTime();
	}
	
	public static Date getDownloadSuppressionEndTime() {//return the time before which no new download should begin
	    return getNextDownloadBeginTime();
	}
	
	private static Date getNextDownloadBeginTime() {//return next download time based on the last time and its result
	    Date then = DBManager.getInstance().getLastDownloadTime();
	    
	    // With checking off there is no wait, so a download may begin from the last download time
	    // itself.
	    if(!getRateLimitCheckFlg()){
	        return then;
	    }
	    
	    Calendar cal = Calendar.getInstance();
        cal.setTime(then);
	    
	    // Example: a successful download at 10:00 with the 24 hour default allows the next one at
	    // 10:00 the following day, while a failed one at 10:00 allows the next at 11:00.
	    if(DBManager.getInstance().getLastDownloadState()){
    	    int waitHours = getRateLimitWaitHoursSuccess();
    	    cal.add(Calendar.HOUR_OF_DAY, waitHours);
	    }else{
            int waitHours = getRateLimitWaitHoursFail();
            cal.add(Calendar.HOUR_OF_DAY, waitHours);   
	    }

	    return cal.getTime();
	}
	

	/**
	 * Hours that must elapse after a successful download before the next download, 24 hours by default.
	 * @param waitHours
	 * @throws TrustPoolException 
	 */
	public static void setRateLimitWaitHoursSuccess(int waitHours) throws TrustPoolException {
		if ((waitHours <= 0) ) {
			logger.error("Invalid wait hours :" + waitHours);
			throw new TrustPoolException("Wait hours must be Positive Integer and cannot be 0!");
		}
		rateLimitWaitHoursSuccess = waitHours;
	}

	/**
	 * Hours that must elapse after a failed download before the next download, 1 hour by default.
	 * @param waitHours
	 * @throws TrustPoolException 
	 */
	public static void setRateLimitWaitHoursFail(int waitHours) throws TrustPoolException {
		if ((waitHours <= 0) ) {
			throw new TrustPoolException("Wait hours must be Positive Integer and cannot be 0!");
		}
		rateLimitWaitHoursFail = waitHours;
	}

	public static int getRateLimitWaitHoursSuccess() {
		// Zero means no runtime value was set, so the default from the fields above applies.
		return rateLimitWaitHoursSuccess > 0 ?  rateLimitWaitHoursSuccess : rateLimitWaitHoursSuccess_default;
	}

	public static int getRateLimitWaitHoursFail() {
		return rateLimitWaitHoursFail > 0 ?  rateLimitWaitHoursFail : rateLimitWaitHoursFail_default;
	}	
	

}
