package com.quavaro.josephgrillvenlo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
