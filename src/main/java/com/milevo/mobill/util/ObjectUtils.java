package com.milevo.mobill.util;

import java.util.Collection;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /**
     * True for null, an empty CharSequence or an empty Collection; any other object is not empty.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        return false;
    }
}
