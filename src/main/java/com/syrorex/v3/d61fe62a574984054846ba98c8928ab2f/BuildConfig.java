package com.syrorex.v3.d61fe62a574984054846ba98c8928ab2f;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syrorex.v3.d61fe62a574984054846ba98c8928ab2f";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 100000;
  public static final String VERSION_NAME = "1.0";
}
