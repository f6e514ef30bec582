package com.dortenix.bbqunhu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
