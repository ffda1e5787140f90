package com.pridalio.android.iap.logger;

import com.pridalio.android.iap.logger.internal.annotation.ReservedLogField;

/**
 * Toast Error Logger의 고정 필드입니다.
 *
 * <br>
 * 기본 필드를 사용하기 위하여 사용할 수 있으며, 각각이 가지는 의미와 설명은 필드와 관련된 주석을 참조하자.
 */
public final class LogField {
    /**
     * The string values are the field keys written into each log, so changing one changes the key
     * the collector receives. Two constant names differ from their keys: PROJECT_KEY is sent as
     * "projectName" and LOG_MESSAGE as "body". LogObject itself fills only logType, logSource,
     * logVersion, logLevel, body, createTime and transactionID.
     */
    private static final String TAG = LogField.class.getSimpleName();

    /**
     * 로그의 벌크 인덱스 입니다.<br>
     * 로그 Field name은 lncBulkIndex 입니다.
     */
    @ReservedLogField
    public static final String LOG_BULK_INDEX = "lncBulkIndex";

    /**
     * 로그가 만들어진 시간 입니다.<br>
     * 로그 Field name은 createTime 입니다.
     */
    @ReservedLogField
    public static final String LOG_CREATE_TIME = "createTime";

    /**
     * 로그가 전송되는 시간 입니다.<br>
     * 로그 Field name은 sendTime 입니다.
     */
    @ReservedLogField
    public static final String LOG_SEND_TIME = "sendTime";

    /**
     * 로그의 버전 정보 입니다.<br>
     * 로그 Field name은 logVersion 입니다.
     */
    @ReservedLogField
    public static final String LOG_VERSION = "logVersion";

    /**
     * 프로젝트 키 입니다.<br>
     * 로그 Field name은 projectName 입니다.
     */
    @ReservedLogField
    public static final String PROJECT_KEY = "projectName";

    /**
     * 프로젝트 버전 입니다.<br>
     * 로그 Field name은 projectVersion 입니다.
     */
    @ReservedLogField
    public static final String PROJECT_VERSION = "projectVersion";

    /**
     * 로그를 출력한 애플리케이션의 ID 입니다.<br>
     * 로그 Field name은 appId 입니다.
     */
    @ReservedLogField
    public static final String APP_ID = "appId";

    /**
     * 로그를 출력한 애플리케이션명입니다.<br>
     * 로그 Field name은 appName 입니다.
     */
    @ReservedLogField
    public static final String APP_NAME = "appName";

    /**
     * 로그를 출력한 디바이스의 국가 코드입니다.<br>
     * 로그 Field name은 countryCode 입니다.
     */
    @ReservedLogField
    public static final String COUNTRY_CODE = "countryCode";

    /**
     * 로그를 출력한 디바이스의 언어 코드 입니다.<br>
     * 로그 Field name은 languageCode 입니다.
     */
    @ReservedLogField
    public static final String LANGUAGE_CODE = "languageCode";

    /**
     * 로그를 출력한 디바이스의 모델명 입니다.<br>
     * 로그 Field name은 deviceModel 입니다.
     */
    @ReservedLogField
    public static final String DEVICE_MODEL = "deviceModel";

    /**
     * 로그를 출력한 디바이스의 운영 체제 입니다.<br>
     * 로그 Field name은 os 입니다.
     */
    @ReservedLogField
    public static final String OS = "os";

    /**
     * 디바이스의 OS 버전 정보 입니다.<br>
     * 로그 Field name은 osVersion 입니다.
     */
    @ReservedLogField
    public static final String OS_VERSION = "osVersion";

    /**
     * 로그의 트랜잭션 ID 입니다.<br>
     * 로그 Field name은 transactionID 입니다.
     */
    @ReservedLogField
    public static final String LOG_TRANSACTION_ID = "transactionID";

    /**
     * 로그의 심각도를 구분하기 위한 레벨 입니다.<br>
     * 로그 Field name은 logLevel 입니다.
     */
    @ReservedLogField
    public static final String LOG_LEVEL = "logLevel";

    /**
     * 로그를 구분하는 유형 입니다.<br>
     * 로그 Field name은 logType 입니다.
     */
    @ReservedLogField
    public static final String LOG_TYPE = "logType";

    /**
     * 로그가 생성된 소스의 이름입니다.<br>
     * 로그 Field name은 logSource 입니다.
     */
    @ReservedLogField
    public static final String LOG_SOURCE = "logSource";

    /**
     * 로그의 실제 내용 입니다.<br>
     * 로그 Field name은 body 입니다.
     */
    @ReservedLogField
    public static final String LOG_MESSAGE = "body";

}
