package com.belletia.sonora;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f020004;
    public static int sonora_bg=0x7f02000a;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f040007;
    public static int ic_launcher_foreground=0x7f040008;
    public static int mkusic_icon=0x7f040055;
    public static int mkusic_icon_inset=0x7f040056;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_Sonora=0x7f0a000f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;
    public static int network_security_config=0x7f0c0001;

    private xml() {}
  }
}
