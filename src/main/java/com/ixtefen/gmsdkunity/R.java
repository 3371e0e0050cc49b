package com.ixtefen.gmsdkunity;

public final class R {
  private R() {}

  public static final class color {
    public static int notification_color = 2131034717;

    private color() {}
  }

  public static final class drawable {
    public static int ic_notification = 2131165359;

    private drawable() {}
  }

  public static final class id {
    public static int logout = 2131230986;
    public static int test_login_email = 2131231178;
    public static int test_login_line = 2131231179;
    public static int test_login_pgs = 2131231180;
    public static int test_login_vk = 2131231181;
    public static int test_login_x = 2131231182;

    private id() {}
  }

  public static final class integer {
    public static int line_channel_id = 2131296267;
    public static int msdk_application_id = 2131296297;

    private integer() {}
  }

  public static final class layout {
    public static int activity_test = 2131427358;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131689505;
    public static int facebook_app_id = 2131689578;
    public static int facebook_client_token = 2131689579;
    public static int fb_login_protocol_scheme = 2131689583;
    public static int game_package_name = 2131689585;
    public static int game_services_oauth_client_id = 2131689586;
    public static int game_services_project_id = 2131689587;
    public static int google_client_id = 2131689594;
    public static int hms_client_appid = 2131689598;
    public static int hms_client_cpid = 2131689599;
    public static int msdk_application_key = 2131689638;
    public static int msdk_push_beepost_key = 2131689639;
    public static int msdk_variant_property = 2131689641;
    public static int tiktok_client_key = 2131689691;
    public static int twitter_key = 2131689693;
    public static int twitter_secret = 2131689695;

    private string() {}
  }

  public static final class xml {
    public static int authenticator = 2131886082;
    public static int filepaths = 2131886084;

    private xml() {}
  }
}
