package app.hop.android;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int hop_bg = 0x7f060041;
  }

  public static final class drawable {
    private drawable() {}

    public static int hop_icon_bg = 0x7f08006e;
    public static int hop_icon_fg = 0x7f08006f;
    public static int hop_icon_mono = 0x7f080070;
    public static int hop_logo = 0x7f080071;
    public static int hop_logo_green = 0x7f080072;
    public static int hop_logo_light = 0x7f080073;
    public static int hop_logo_light_green = 0x7f080074;
    public static int hop_mark = 0x7f080075;
    public static int hop_mark_dark = 0x7f080076;
    public static int hop_mark_dark_green = 0x7f080077;
    public static int hop_mark_green = 0x7f080078;
    public static int ic_stat_hop = 0x7f08007f;
  }

  public static final class font {
    private font() {}

    public static int bricolage = 0x7f090000;
    public static int martian_mono = 0x7f090001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int nfc_service_description = 0x7f100086;
  }

  public static final class style {
    private style() {}

    public static int Theme_Hop = 0x7f11010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
    public static int hop_apdu_service = 0x7f130002;
    public static int share_paths = 0x7f130003;
  }
}
