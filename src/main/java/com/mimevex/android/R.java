package com.mimevex.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int mimevex_logo = 0x7f07006b;
    public static int mimevex_splash_icon = 0x7f070070;
    public static int splash_background = 0x7f070087;
    public static int mimevex_app_icon = 0x7f07006a;
    public static int mimevex_qris = 0x7f07006c;
    public static int mimevex_qris_1bulan = 0x7f07006d;
    public static int mimevex_qris_1hari = 0x7f07006e;
    public static int mimevex_qris_1tahun = 0x7f07006f;
    public static int google_drive_logo = 0x7f070071;
  }

  public static final class color {
    private color() {}
    public static int splash_background_color = 0x7f05005c;
  }

  public static final class style {
    private style() {}
    public static int Theme_MimeVex = 0x7f0d010f;
  }
}
