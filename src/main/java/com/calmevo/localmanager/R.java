package com.calmevo.localmanager;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon_background = 2131034113;
    public static int app_icon_foreground = 2131034114;
    public static int app_icon = 2131034112;
    public static int notification_icon = 2131034143;
    private drawable() {}
  }

  public static final class raw {
    public static int friend_cute_tap_alt = 2131361800;
    public static int friend_cuddle = 2131361793;
    public static int friend_cute_cuddle_alt = 2131361796;
    public static int friend_cute_play_alt = 2131361798;
    public static int friend_tap = 2131361803;
    public static int friend_cuddle_alt = 2131361794;
    public static int friend_cute_cuddle = 2131361795;
    public static int friend_play = 2131361801;
    public static int friend_cute_play = 2131361797;
    public static int friend_cute_tap = 2131361799;
    public static int friend_play_alt = 2131361802;
    public static int friend_tap_alt = 2131361804;
    private raw() {}
  }

  public static final class mipmap {
    public static int app_icon = 2131296256;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131492864;
    private style() {}
  }

  public static final class anim {
    public static int page_enter = 2130771968;
    public static int page_exit = 2130771969;
    private anim() {}
  }
}
