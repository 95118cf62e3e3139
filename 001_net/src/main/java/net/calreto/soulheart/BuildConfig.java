package net.calreto.soulheart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
