package com.lorletro.fdzpq;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
