package com.norratec.xtreamtv;

public final class R {
  private R() {
  }

  public static final class animator {
    public static int focused_app_elevation = 2130837509;
    public static int focused_app_name = 2130837510;

    private animator() {
    }
  }

  public static final class color {
    public static int black = 2131099681;
    public static int ic_banner_background = 2131099756;
    public static int ic_launcher_background = 2131099757;
    public static int purple_200 = 2131100655;
    public static int purple_500 = 2131100656;
    public static int purple_700 = 2131100657;
    public static int selector_icon_focused = 2131100664;
    public static int selector_white_black = 2131100665;
    public static int teal_200 = 2131100672;
    public static int teal_700 = 2131100673;
    public static int white = 2131100678;

    private color() {
    }
  }

  public static final class dimen {
    public static int appRowRadius = 2131165265;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int bg_badge_red = 2131230841;
    public static int bg_context_menu = 2131230842;
    public static int bg_main_gradient = 2131230843;
    public static int bg_radial_fade = 2131230844;
    public static int bg_selector_button = 2131230845;
    public static int bg_selector_corner_app = 2131230846;
    public static int bg_selector_recent_channel = 2131230847;
    public static int ic_action_heart_minus = 2131230942;
    public static int ic_action_heart_plus = 2131230943;
    public static int ic_action_move = 2131230944;
    public static int ic_action_name = 2131230945;
    public static int ic_action_open = 2131230946;
    public static int ic_banner_foreground = 2131230949;
    public static int ic_ch_logo = 2131230956;
    public static int ic_channel_background = 2131230957;
    public static int ic_launcher_foreground = 2131230963;
    public static int ic_list_minus = 2131230964;
    public static int ic_notifications = 2131230973;
    public static int ic_plus = 2131230974;
    public static int ic_settings = 2131230976;
    public static int ic_stat_name = 2131230977;
    public static int ic_tv_minimal = 2131230978;
    public static int selector_context_menu_item = 2131231104;

    private drawable() {
    }
  }

  public static final class font {
    public static int app_font_family = 2131296256;
    public static int montserrat = 2131296257;
    public static int montserrat_italic = 2131296258;

    private font() {
    }
  }

  public static final class id {
    public static int action_favorite = 2131427396;
    public static int action_move = 2131427406;
    public static int action_open = 2131427407;
    public static int action_remove = 2131427408;
    public static int action_text = 2131427409;
    public static int app_name = 2131427429;
    public static int apps_button = 2131427430;
    public static int apps_section = 2131427431;
    public static int apps_vertical_rv = 2131427432;
    public static int bg_carousel = 2131427456;
    public static int branding = 2131427465;
    public static int btn_manage_channels = 2131427475;
    public static int carousel_desc = 2131427482;
    public static int carousel_image = 2131427483;
    public static int carousel_remaining = 2131427484;
    public static int carousel_time = 2131427485;
    public static int carousel_time_separator = 2131427486;
    public static int carousel_title = 2131427487;
    public static int channel_list = 2131427496;
    public static int channel_logo = 2131427497;
    public static int channel_name = 2131427498;
    public static int channel_title = 2131427499;
    public static int enable_accessibility_desc = 2131427597;
    public static int home_button = 2131427727;
    public static int home_channels_rv = 2131427728;
    public static int horizontal_guideline_48 = 2131427730;
    public static int horizontal_guideline_80 = 2131427731;
    public static int image = 2131427740;
    public static int live_button = 2131427803;
    public static int live_section = 2131427804;
    public static int main_clock = 2131427811;
    public static int main_container = 2131427812;
    public static int manage_channels_overlay = 2131427816;
    public static int notifications_badge = 2131427909;
    public static int notifications_container = 2131427910;
    public static int notifications_icon = 2131427911;
    public static int program_carousel = 2131427961;
    public static int screen_dim = 2131427987;
    public static int set_as_default = 2131428012;
    public static int settings = 2131428013;
    public static int vertical_guideline_20 = 2131428127;
    public static int vertical_guideline_45 = 2131428128;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131623964;
    public static int dialog_app_context_menu = 2131623981;
    public static int dialog_recent_channel_menu = 2131623982;
    public static int item_app = 2131623997;
    public static int item_context_menu = 2131623998;
    public static int item_home_channel_row = 2131623999;
    public static int item_home_footer = 2131624000;
    public static int item_recent_channel = 2131624001;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_banner = 2131755008;
    public static int ic_banner_background = 2131755009;
    public static int ic_banner_foreground = 2131755010;
    public static int ic_channel = 2131755011;
    public static int ic_channel_foreground = 2131755012;
    public static int ic_launcher = 2131755013;
    public static int ic_launcher_foreground = 2131755014;
    public static int ic_launcher_round = 2131755015;

    private mipmap() {
    }
  }

  public static final class string {
    public static int accessibility_service_desc = 2131951643;
    public static int app_name = 2131951647;
    public static int apps = 2131951649;
    public static int enable_accessibility_service = 2131951672;

    private string() {
    }
  }

  public static final class style {
    public static int ShapeOverlayCircle = 2132017679;
    public static int ShapeOverlayCorner4 = 2132017680;
    public static int Theme_XtreamTV = 2132017994;

    private style() {
    }
  }

  public static final class xml {
    public static int accessibilityservice = 2132213760;
    public static int backup_rules = 2132213761;
    public static int data_extraction_rules = 2132213762;
    public static int provider_paths = 2132213767;

    private xml() {
    }
  }
}
