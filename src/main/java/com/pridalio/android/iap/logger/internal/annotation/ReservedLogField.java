package com.pridalio.android.iap.logger.internal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a log field that the logger fills itself.
 */
@Target(ElementType.FIELD)
public @interface ReservedLogField {
}
