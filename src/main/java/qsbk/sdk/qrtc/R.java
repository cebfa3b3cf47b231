package qsbk.sdk.qrtc;

/**
 * Resource ids used by the SDK.
 */
public final class R {
  /**
   * String resources.
   */
  public static final class string {
    public static final int app_name = 2131230814;
  }

  /**
   * Style resources.
   */
  public static final class style {
    public static final int AppBaseTheme = 2131361803;
    public static final int AppTheme = 2131361937;
  }
}
