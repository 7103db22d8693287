/*
 * Checks values for emptiness across several common types, and wraps ObjectSerializer so that
 * callers get a plain value rather than checked exceptions.
 */
package com.fenbenor.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class ObjectHelper {

    /**
     * A null argument matches no instanceof test and ends in the last branch. Strings count as
     * empty when blank after trim, so "  " is empty. Arrays, List and Set count as empty at size
     * zero. Any other type, such as a Map, is empty only when null.
     */
    public static boolean isEmpty(Object obj) {

        if (obj instanceof String) {
            return obj == null || ((String) obj).trim().equals("");
        } else if (obj instanceof String[]) {
            return obj == null || ((String[]) obj).length == 0;
        } else if (obj instanceof int[]) {
            return obj == null || ((int[]) obj).length == 0;
        } else if (obj instanceof boolean[]) {
            return obj == null || ((boolean[]) obj).length == 0;
        } else if (obj instanceof List) {
            return obj == null || ((List<?>) obj).size() == 0;
        } else if (obj instanceof Set) {
            return obj == null || ((Set<?>) obj).size() == 0;
        } else {
            return obj == null;
        }

    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static String serialize(Serializable obj) {
        String serializedObj = "";

        try {
            // Any failure, like a non-serializable field, is dropped, so "" means either a null
            // input or an error.
            serializedObj = ObjectSerializer.serialize(obj);
        } catch (Exception e) {
        }

        return serializedObj;
    }

    public static Object deserialize(String objString) {
        Object obj = null;

        try {
            // Returns null for empty text, corrupted text, an unknown class or any other failure.
            obj = ObjectSerializer.deserialize(objString);
        } catch (Exception e) {
        }

        return obj;
    }

}
