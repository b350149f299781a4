package com.EVTARO.android.Tide;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
