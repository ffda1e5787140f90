package com.pridalio.android.iap.legacy.exception;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.ErrorInfo;
import com.pridalio.android.iap.exception.InAppPurchaseException;

public class ExceptionFactory {
	/**
	 * LegacyAPI를 위한 Exception Factory 메소드.
	 * 
	 * @param errorType 오류를 식별하기 위한 오류 타입
	 * @return LegacyAPI용 {@link InAppPurchaseException}
	 */
	public static InAppPurchaseException fromExceptionType(InAppExceptionType errorType) {
		// A null type yields null rather than an exception, so callers must check the result
		// before throwing it.
		return errorType == null ? null : new InAppPurchaseException(errorType.getErrorCode(), errorType.getMessage());
	}
	/**
	 * LegacyAPI를 위한 Exception Factory 메소드.
	 * 
	 * @param errorInfo 오류 정보
	 * @return LegacyAPI용 {@link InAppPurchaseException}
	 */
	public static InAppPurchaseException fromErrorInfo(ErrorInfo errorInfo) {
		// Same null rule as fromExceptionType; only the error code and message carry over.
		return errorInfo == null ? null : new InAppPurchaseException(errorInfo.getErrorCode(), errorInfo.getMessage());
	}
}
