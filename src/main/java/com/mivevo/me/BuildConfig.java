package com.mivevo.me;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.chattti.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultBuild";
  public static final int VERSION_CODE = 128400;
  public static final String VERSION_NAME = "1.5.234";
  // Fields from default config.
  public static final String AppScheme = "insite";
  public static final String AppNotificationIcon = "notification_insight";
  public static final String ProjectName = "Chattti";
  public static final String SupportEmail = "support@mail.example";
  public static final String AppProfileExtension = "nmbackup";
}
