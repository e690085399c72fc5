package ch.acra.acra;

public final class R {
    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] CoordinatorLayout = {2130837686, 2130837751};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130837688, 2130837689, 2130837690, 2130837691, 2130837692, 2130837693};
        public static final int[] FontFamily = {2130837663, 2130837664, 2130837665, 2130837666, 2130837667, 2130837668};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130837661, 2130837669, 2130837670};
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131493112;
        public static final int TextAppearance_Compat_Notification_Info = 2131493113;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493115;
        public static final int TextAppearance_Compat_Notification_Time = 2131493118;
        public static final int TextAppearance_Compat_Notification_Title = 2131493120;
        public static final int Widget_Compat_NotificationActionContainer = 2131493227;
        public static final int Widget_Compat_NotificationActionText = 2131493228;
        public static final int Widget_Support_CoordinatorLayout = 2131493229;
    }
    public static final class string {
        public static final int not_used = 2131427614;
        public static final int status_bar_notification_info_overflow = 2131427732;
    }
    public static final class layout {
        public static final int notification_action = 2131296347;
        public static final int notification_action_tombstone = 2131296348;
        public static final int notification_template_custom_big = 2131296360;
        public static final int notification_template_icon_group = 2131296361;
        public static final int notification_template_part_chronometer = 2131296365;
        public static final int notification_template_part_time = 2131296366;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }
    public static final class id {
        public static final int action_container = 2131165209;
        public static final int action_divider = 2131165211;
        public static final int action_image = 2131165212;
        public static final int action_text = 2131165218;
        public static final int actions = 2131165219;
        public static final int async = 2131165225;
        public static final int blocking = 2131165228;
        public static final int bottom = 2131165229;
        public static final int chronometer = 2131165307;
        public static final int end = 2131165359;
        public static final int forever = 2131165378;
        public static final int icon = 2131165388;
        public static final int icon_group = 2131165390;
        public static final int info = 2131165417;
        public static final int italic = 2131165418;
        public static final int left = 2131165431;
        public static final int line1 = 2131165433;
        public static final int line3 = 2131165434;
        public static final int none = 2131165464;
        public static final int normal = 2131165465;
        public static final int notification_background = 2131165476;
        public static final int notification_main_column = 2131165477;
        public static final int notification_main_column_container = 2131165478;
        public static final int right = 2131165508;
        public static final int right_icon = 2131165509;
        public static final int right_side = 2131165510;
        public static final int start = 2131165539;
        public static final int tag_transition_group = 2131165548;
        public static final int text = 2131165549;
        public static final int text2 = 2131165550;
        public static final int time = 2131165567;
        public static final int title = 2131165568;
        public static final int top = 2131165571;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131099964;
        public static final int notification_bg = 2131099965;
        public static final int notification_bg_low = 2131099966;
        public static final int notification_bg_low_normal = 2131099967;
        public static final int notification_bg_low_pressed = 2131099968;
        public static final int notification_bg_normal = 2131099969;
        public static final int notification_bg_normal_pressed = 2131099970;
        public static final int notification_icon_background = 2131099971;
        public static final int notification_template_icon_bg = 2131099972;
        public static final int notification_template_icon_low_bg = 2131099973;
        public static final int notification_tile_bg = 2131099974;
        public static final int notify_panel_notification_icon_bg = 2131099975;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034190;
        public static final int compat_button_inset_vertical_material = 2131034191;
        public static final int compat_button_padding_horizontal_material = 2131034192;
        public static final int compat_button_padding_vertical_material = 2131034193;
        public static final int compat_control_corner_material = 2131034194;
        public static final int notification_action_icon_size = 2131034204;
        public static final int notification_action_text_size = 2131034205;
        public static final int notification_big_circle_margin = 2131034206;
        public static final int notification_content_margin_start = 2131034207;
        public static final int notification_large_icon_height = 2131034208;
        public static final int notification_large_icon_width = 2131034209;
        public static final int notification_main_column_padding_top = 2131034210;
        public static final int notification_media_narrow_margin = 2131034211;
        public static final int notification_right_icon_size = 2131034212;
        public static final int notification_right_side_padding_top = 2131034213;
        public static final int notification_small_icon_background_padding = 2131034214;
        public static final int notification_small_icon_size_as_large = 2131034215;
        public static final int notification_subtext_size = 2131034216;
        public static final int notification_top_pad = 2131034217;
        public static final int notification_top_pad_large_text = 2131034218;
    }
    public static final class color {
        public static final int notification_action_color_filter = 2130968643;
        public static final int notification_icon_bg_color = 2130968644;
        public static final int ripple_material_light = 2130968655;
        public static final int secondary_text_default_material_light = 2130968657;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130837610;
        public static final int font = 2130837661;
        public static final int fontProviderAuthority = 2130837663;
        public static final int fontProviderCerts = 2130837664;
        public static final int fontProviderFetchStrategy = 2130837665;
        public static final int fontProviderFetchTimeout = 2130837666;
        public static final int fontProviderPackage = 2130837667;
        public static final int fontProviderQuery = 2130837668;
        public static final int fontStyle = 2130837669;
        public static final int fontWeight = 2130837670;
        public static final int keylines = 2130837686;
        public static final int layout_anchor = 2130837688;
        public static final int layout_anchorGravity = 2130837689;
        public static final int layout_behavior = 2130837690;
        public static final int layout_dodgeInsetEdges = 2130837691;
        public static final int layout_insetEdge = 2130837692;
        public static final int layout_keyline = 2130837693;
        public static final int statusBarBackground = 2130837751;
    }
}
