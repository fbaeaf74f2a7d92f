/*
 * Unboxes a Boolean, or parses a string after removing its double quotes.
 */
package com.quanovia.videocapturesdk.library.internal.util;

public final class ResponseUtils {

    public static boolean toBoolean(Object item) {
        if (item instanceof String) {
            return Boolean.parseBoolean(((String) item).replace("\"", ""));
        }
        return (boolean) item;
    }

}
