// Stands in for com.android.internal.util.Predicate, which is gone from the Android jar.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
