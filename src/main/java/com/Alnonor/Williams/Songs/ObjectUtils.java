package com.Alnonor.Williams.Songs;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality, so playlist fields that may be null can be compared directly. */
    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; null and a non-null value never are.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
