package uz.daymarket.rackcapture;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uz.daymarket.rackcapture";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "0.2.20";
    public static final String DEFAULT_SERVER = "https://capture-server.example";
}
