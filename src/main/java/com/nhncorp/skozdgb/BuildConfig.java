package com.nhncorp.skozdgb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
