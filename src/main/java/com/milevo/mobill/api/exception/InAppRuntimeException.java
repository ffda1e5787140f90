/*
 * Defines the unchecked exception for the in-app purchasing flow, which carries an optional
 * InAppExceptionType and logs its own message through DebugLog as soon as it is built.
 */
package com.milevo.mobill.api.exception;

import com.milevo.mobill.util.DebugLog;

import org.json.JSONObject;

/**
 * <pre>
 * runtime exception class of in-app purchasing flow
 * </pre>
 */
public final class InAppRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null when the exception is built from a cause or a plain message.
	 */
	InAppExceptionType exceptionType = null;

	public InAppRuntimeException(InAppExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
		DebugLog.e(this, "%s", this.getMessage());
	}
	
	/**
	 * The message comes from the cause, and no exception type is set.
	 */
	public InAppRuntimeException(Exception e) {
		super(e);
		DebugLog.e(this, "%s", this.getMessage());
	}
	
	public InAppRuntimeException(String message) {
		this(null, message);
	}
	
	/**
	 * The type must be non-null, because its default message becomes the exception message.
	 */
	public InAppRuntimeException(InAppExceptionType exceptionType) {
		this(exceptionType, exceptionType.getMessage());
	}
	
	public InAppRuntimeException(InAppExceptionType exceptionType, JSONObject json) {
		this(exceptionType, json.toString());
	}

}
