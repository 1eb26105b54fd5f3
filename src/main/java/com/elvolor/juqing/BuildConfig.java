package com.elvolor.juqing;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
