/*
 * Defines the fixed set of error kinds for the in-app purchasing flow, each pairing a numeric code
 * with a default English message. Callers read the code and message through the getters, and
 * getMessageWithMarketId adds a market identifier in parentheses when one is given.
 */
package com.milevo.mobill.api.exception;

import android.text.TextUtils;

/**
 * <pre>
 * error type enumeration of in-app purchasing flow
 * </pre>
 *
 */
public enum InAppExceptionType {
	
	/**
	 * Codes are not contiguous (113, 114 and 116 are skipped, and the last two use the 200 range),
	 * so callers should match on the constant or its code rather than on position.
	 */
	NETWORK_TIMEOUT(100, "Http protocol could not response")
	, AUTHORIZATION_ERROR(101, "Authentication is invalid, Please register userId")
	, UNSUPPORTED_DEVICE(102, "Unsupported device")
	, UNSUPPORTED_MARKET(103, "Unsupported market")
	, USER_CANCEL(104, "User canceled")
	, MOBILL_INITIALIZED_ERROR(105, "Confirm Mobill configurations")
	, MOBILL_SERVER_UNKNOWN_ERROR(106, "Mobill server HTTP response is not 20x")
	, MOBILL_RESPONSE_ON_FAILED(107, "Mobill server response on exception. confirm message")
	, INAPP_INITIALIZED_ERROR(108, "In-app library could not be initialized")
	, INAPP_PURCHASE_ERROR(109, "In-app purchase flow is on failed")
	, INAPP_VERIFY_SIGNATURE_ERROR(110, "In-app purchase signature verification flow in on failed")
	, INAPP_CONSUME_ERROR(111, "In-app consumption flow is on failed")
	, INAPP_VERIFY_CONSUME_ERROR(112, "In-app consumed purchase verification flow in on failed")
	, INAPP_ONGATE_CASH_INSUFFICIENT_ERROR(115, "In-app ONGATE Cash was insufficient")
	, INAPP_IN_PROGRESS_ERROR(117, "It is already in progress. Please try again later.")
	, FORCED_TERMINATION_ERROR(118, "Activity has been forcibly terminated.")
	, INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT(119, "Already purchased at other account.")
	, INAPP_DEVELOPER_ERROR(120, "Developer error.")
	, INAPP_ONESTORE_NEED_UPDATE(201, "OneStore service app needs to be installed or updated.")
	, INAPP_ONESTORE_NEED_LOGIN(202, "OneStore login is required to purchase.")
	;
	
	private int errorCode;
	private String message;
	
	private InAppExceptionType(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so both return the plain message; for example
	 * UNSUPPORTED_MARKET with marketId "X" yields "Unsupported market (X)".
	 */
	public String getMessageWithMarketId(String marketId) {
		return TextUtils.isEmpty(marketId) ? getMessage() : getMessage() + " (" + marketId + ")";
	}

}
