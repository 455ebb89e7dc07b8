package com.vellatra.doctor;

public final class R {
  private R() {}

  public static final class color {
    public static int doctor_paper = 0x7f020004;

    public static int ic_launcher_background = 0x7f020005;

    private color() {}
  }

  public static final class drawable {
    public static int ic_doctor_logo = 0x7f040006;

    public static int launch_screen = 0x7f040007;

    public static int logo_mark = 0x7f040008;

    public static int logo_wordmark = 0x7f040009;

    private drawable() {}
  }

  public static final class font {
    public static int han_variants = 0x7f050000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_VellatraDoctor = 0x7f0b0008;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int file_paths = 0x7f0d0002;

    public static int network_security_config = 0x7f0d0003;

    private xml() {}
  }
}
