package com.dalvalio.trustpool.utils;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode;

/**
 * This class is to make a method return 2 values, the first one is the error code to indicate the result status.
 * TPConstants.TrustPoolErrorCode.TP_OK == request is Successful 
 * Otherwise, it is not Successful 
 * @param <T> type of the returned value
 */
public class Result<T> {
	
	private TPConstants.TrustPoolErrorCode errorCode;
	
	private T value; // could be any type in any place


	/**
	 * Needs a non-null error code; equalsError is the null-tolerant check.
	 */
	public boolean isSuccessful() {
		return errorCode.equals(TPConstants.TrustPoolErrorCode.TP_OK);
	}
	
	public static <T>  Result<T> generateSuccessResult(T t) {
		
		return new Result<T>(TrustPoolErrorCode.TP_OK, t);
	}
	
	/**
	 * A failed result always carries a null value.
	 */
	public static <T>  Result<T> generateUnSuccessResult(TrustPoolErrorCode err) {
		
		return new Result<T>(err, null);
	}		
	
	private Result(TrustPoolErrorCode errorCode, T value) {
		super();
		this.errorCode = errorCode;
		this.value = value;
	}


	public TrustPoolErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns false when either code is null, rather than throwing.
	 */
	public boolean  equalsError(TrustPoolErrorCode err) {
		
		if ((null == err) || (null == errorCode)) {
			return false;
		}
		return err.equals(errorCode);
	}
	
	/**
	 * Returns this so the setters can be chained.
	 */
	public Result<T>  setErrorCode(TrustPoolErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public T getValue() {
		return value;
	}

	public Result<T>  setValue(T value) {
		this.value = value;
		return this;
	}	
	
	
}
