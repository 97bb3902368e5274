package com.garvidor.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garvidor.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "7.4.25";
  public static final Boolean FULL_LOG = false;
  public static final String XMPP_RESOURCE = "Mobile";
  public static final String SERVER_HOST = "xmpp.vendor.example";
  public static final Integer SERVER_PORT = 5222;
  public static final String SERVER_NAME = "xmpp.vendor.example";
  public static final String SERVER_API = "https://mobile.vendor.example";
  public static final String WEB_API = "https://api.vendor.example";
  public static final String XMPP_SENT_RECIPIENT = "incoming@xmpp.vendor.example/Server";
  public static final String BRAND_JID = "brand@";
  public static final String BRANDS = "['backend', 'admin', 'incoming']";
  public static final String LIBRARY_MANIFEST_APP_KEY = "com.garvidor.library.APP_KEY";
  public static final String LIBRARY_MANIFEST_GCM_SENDER_ID = "com.garvidor.library.GCM_SENDER_ID";
  public static final String PARCELABLE_PACKAGE = "com.garvidor.library";
  public static final String DEMO_SERVER_API = "http://www.vendor.example";
  public static final boolean LOGGER = false;
  /**
   * @deprecated
   * Please use {@link #LIBRARY_PACKAGE_NAME} instead.
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.garvidor.library";
}
