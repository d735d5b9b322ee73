/*
 * Holds one static helper, a null-safe equality check, and cannot be instantiated.
 */
package com.torvevio.najwa.farouq.app.ma;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal, a null and a non-null are not. */
    static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
