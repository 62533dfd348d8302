package br.com.telviza.conect;

/** Product flavor build config for the supervisor flavor. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.telviza.conect.supervisor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "supervisor";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String APP_URL = "https://portal.example/app/?m=supervisor";
}
