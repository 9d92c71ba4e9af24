package app.iso.gk;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obvoto.app";
  public static final String PLANNED_BILLING_PROVIDER = "google_play";
  public static final String EDITION = "free";
  public static final boolean ADS_SUPPORTED = true;
  public static final String DISTRIBUTION_CHANNEL = "play";
  public static final String PRO_VERIFICATION_URL = "https://billing.photo-viewer.example/verify";
  public static final boolean PRO_PURCHASES_ENABLED = true;
  public static final boolean USE_TEST_ADS = false;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.2.56";
  public static final int VERSION_CODE = 79;
}
