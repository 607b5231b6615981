package uk.co.calnorel.nowmusicplusandroid;

/** Build constants (Gradle generates this class per flavour; this build is the Play store one). */
public final class BuildConfig {
    public static final String FLAVOR = "google";
}
