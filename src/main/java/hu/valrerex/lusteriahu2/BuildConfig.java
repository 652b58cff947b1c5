package hu.valrerex.lusteriahu2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
