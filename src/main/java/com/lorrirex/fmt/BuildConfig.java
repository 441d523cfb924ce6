package com.lorrirex.fmt;

/** Build constants, written by hand (no Android Gradle plugin makes this build). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
