package app.hop.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.hop";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "consumer";
  public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
  public static final String FCM_APP_ID = "YOUR_FCM_APP_ID";
  public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
  public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.2.2";
  public static final boolean PARTNER_APP = false;
  public static final String BUILD_TYPE = "release";
  public static final boolean PARTNER_FEED = false;
  public static final boolean SHARE_PREPARE = false;
  public static final boolean VOICE_ROOMS = false;
}
