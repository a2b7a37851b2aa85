package com.syvilor.mobile.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
