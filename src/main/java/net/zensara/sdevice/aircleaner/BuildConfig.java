package net.zensara.sdevice.aircleaner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
