package syronor.wws.goldendevil;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
