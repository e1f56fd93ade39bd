package net.soltedex.readable;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
