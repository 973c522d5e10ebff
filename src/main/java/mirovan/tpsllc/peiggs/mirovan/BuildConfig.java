package mirovan.tpsllc.peiggs.mirovan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "journald.com.techproductstrategy.www";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "journal";
  public static final int VERSION_CODE = 286646;
  public static final String VERSION_NAME = "3.6.0";
  public static final String AUTHORITY = "com.example.contentprovider";
}
