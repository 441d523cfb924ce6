package com.android.internal.util;

/**
 * Stand-in for the platform's hidden Predicate interface, which Android removed in API 30 while
 * ACRA 4.9.2 still calls it (IOUtils, LogCatCollector) during ACRA.init.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
