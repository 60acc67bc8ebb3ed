package com.galvano.platform.common.utils;

public class ObjectUtils {

    /**
     * Null, or an empty string, is empty.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        return object instanceof CharSequence && ((CharSequence) object).length() == 0;
    }
}
