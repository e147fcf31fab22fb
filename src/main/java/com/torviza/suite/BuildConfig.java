package com.torviza.suite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torviza.securevault";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "securevault";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.0.1";
  public static final String HOST = "securevault.example";
  public static final String START_PATH = "/";
  public static final String APP_SCHEME = "securevault";
  // Optional push delivery endpoint; empty when unused.
  public static final String PUSH_FN = "";
  public static final String UA_MARKER = "SecureVaultApp/3";
  public static final String SITE = "https://" + HOST;
  public static final boolean KIOSK = false; // locked-down kiosk
  public static final boolean VOICE = false; // native voice bridge
}
