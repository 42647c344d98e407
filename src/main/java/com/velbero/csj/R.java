package com.velbero.csj;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int csj_brand_logo = 2131165278;

    public static int csj_evidence_tab_account = 2131165284;

    public static int csj_evidence_tab_evidence = 2131165285;

    public static int csj_evidence_tab_home = 2131165286;

    public static int csj_evidence_tab_verify = 2131165287;

    public static int csj_home_audio = 2131165289;

    public static int csj_home_background = 2131165290;

    public static int csj_home_card_highlight = 2131165291;

    public static int csj_home_chevron = 2131165292;

    public static int csj_home_photo = 2131165293;

    public static int csj_home_screen = 2131165294;

    public static int csj_home_security = 2131165295;

    public static int csj_home_tab_account = 2131165296;

    public static int csj_home_tab_evidence = 2131165297;

    public static int csj_home_tab_home = 2131165298;

    public static int csj_home_tab_verify = 2131165299;

    public static int csj_home_video = 2131165300;

    public static int csj_my_about = 2131165301;

    public static int csj_my_account_arrow = 2131165302;

    public static int csj_my_applicant = 2131165303;

    public static int csj_my_avatar_bg = 2131165304;

    public static int csj_my_avatar_user = 2131165305;

    public static int csj_my_identity_arrow = 2131165306;

    public static int csj_my_invoice = 2131165307;

    public static int csj_my_orders = 2131165308;

    public static int csj_my_privacy = 2131165309;

    public static int csj_my_row_arrow = 2131165310;

    public static int csj_my_settings = 2131165311;

    public static int csj_my_support = 2131165312;

    public static int csj_my_tab_account = 2131165313;

    public static int csj_my_tab_home = 2131165314;

    public static int csj_my_terms = 2131165315;

    public static int csj_sms_back = 2131165316;

    public static int csj_sms_consent = 2131165317;

    public static int csj_sms_country_down = 2131165318;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int csj_verify_viewport_fallback = 2131558400;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131623966;

    public static int mock_login_brand = 2131623981;

    public static int screen_recording_guide = 2131623986;

    public static int sms_login_welcome = 2131623989;

    private string() {
    }
  }
}
