package com.velbero.csj.evidence;

public final class R {
  private R() {}

  public static final class drawable {
    public static int csj_evidence_audio = 0x7f07005f;
    public static int csj_evidence_info = 0x7f070060;
    public static int csj_evidence_more = 0x7f070061;
    public static int csj_evidence_photo = 0x7f070062;
    public static int csj_evidence_search = 0x7f070063;
    public static int csj_evidence_video = 0x7f070068;
    private drawable() {}
  }
}
