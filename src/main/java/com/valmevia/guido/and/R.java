package com.valmevia.guido.and;

public final class R {
  private R() {}

  public static final class drawable {
    public static int guido_icon = 2130968576;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    private mipmap() {}
  }

  public static final class raw {
    public static int bled_lake_ride_360_telemetry = 2131296256;

    public static int test_tour_telemetry = 2131296257;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {}
  }

  public static final class style {
    public static int Theme_Guido = 2131427338;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131558400;

    private xml() {}
  }
}
