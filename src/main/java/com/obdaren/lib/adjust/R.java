package com.obdaren.lib.adjust;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903185;
        public static final int fontProviderAuthority = 2130903187;
        public static final int fontProviderCerts = 2130903188;
        public static final int fontProviderFetchStrategy = 2130903189;
        public static final int fontProviderFetchTimeout = 2130903190;
        public static final int fontProviderPackage = 2130903191;
        public static final int fontProviderQuery = 2130903192;
        public static final int fontStyle = 2130903193;
        public static final int fontWeight = 2130903194;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034222;
        public static final int notification_icon_bg_color = 2131034223;
        public static final int notification_material_background_media_default_color = 2131034224;
        public static final int primary_text_default_material_dark = 2131034229;
        public static final int ripple_material_light = 2131034234;
        public static final int secondary_text_default_material_dark = 2131034235;
        public static final int secondary_text_default_material_light = 2131034236;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099741;
        public static final int compat_button_inset_vertical_material = 2131099742;
        public static final int compat_button_padding_horizontal_material = 2131099743;
        public static final int compat_button_padding_vertical_material = 2131099744;
        public static final int compat_control_corner_material = 2131099745;
        public static final int notification_action_icon_size = 2131099778;
        public static final int notification_action_text_size = 2131099779;
        public static final int notification_big_circle_margin = 2131099780;
        public static final int notification_content_margin_start = 2131099781;
        public static final int notification_large_icon_height = 2131099782;
        public static final int notification_large_icon_width = 2131099783;
        public static final int notification_main_column_padding_top = 2131099784;
        public static final int notification_media_narrow_margin = 2131099785;
        public static final int notification_right_icon_size = 2131099786;
        public static final int notification_right_side_padding_top = 2131099787;
        public static final int notification_small_icon_background_padding = 2131099788;
        public static final int notification_small_icon_size_as_large = 2131099789;
        public static final int notification_subtext_size = 2131099790;
        public static final int notification_top_pad = 2131099791;
        public static final int notification_top_pad_large_text = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_cancel_selector = 2131165270;
        public static final int btn_confirm_selector = 2131165271;
        public static final int friends_btn_green = 2131165319;
        public static final int friends_btn_yellow = 2131165320;
        public static final int notification_action_background = 2131165354;
        public static final int notification_bg = 2131165355;
        public static final int notification_bg_low = 2131165356;
        public static final int notification_bg_low_normal = 2131165357;
        public static final int notification_bg_low_pressed = 2131165358;
        public static final int notification_bg_normal = 2131165359;
        public static final int notification_bg_normal_pressed = 2131165360;
        public static final int notification_icon_background = 2131165361;
        public static final int notification_template_icon_bg = 2131165362;
        public static final int notification_template_icon_low_bg = 2131165363;
        public static final int notification_tile_bg = 2131165364;
        public static final int notify_panel_notification_icon_bg = 2131165365;
        public static final int panel_bg_bottom = 2131165366;
        public static final int panel_bg_green_light = 2131165367;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230751;
        public static final int blocking = 2131230755;
        public static final int btn_1 = 2131230758;
        public static final int btn_2 = 2131230759;
        public static final int cancel_action = 2131230762;
        public static final int chronometer = 2131230766;
        public static final int end_padder = 2131230789;
        public static final int forever = 2131230792;
        public static final int icon = 2131230813;
        public static final int icon_group = 2131230814;
        public static final int info = 2131230818;
        public static final int italic = 2131230829;
        public static final int line1 = 2131230834;
        public static final int line3 = 2131230835;
        public static final int media_actions = 2131230838;
        public static final int normal = 2131230846;
        public static final int notification_background = 2131230847;
        public static final int notification_main_column = 2131230848;
        public static final int notification_main_column_container = 2131230849;
        public static final int right_icon = 2131230858;
        public static final int right_side = 2131230859;
        public static final int status_bar_latest_event_content = 2131230886;
        public static final int text = 2131230891;
        public static final int text2 = 2131230892;
        public static final int time = 2131230895;
        public static final int title = 2131230896;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int status_bar_notification_info_maxnum = 2131296263;

        private integer() {
        }
    }

    public static final class layout {
        public static final int aladin_diallog = 2131361818;
        public static final int notification_action = 2131361835;
        public static final int notification_action_tombstone = 2131361836;
        public static final int notification_media_action = 2131361837;
        public static final int notification_media_cancel_action = 2131361838;
        public static final int notification_template_big_media = 2131361839;
        public static final int notification_template_big_media_custom = 2131361840;
        public static final int notification_template_big_media_narrow = 2131361841;
        public static final int notification_template_big_media_narrow_custom = 2131361842;
        public static final int notification_template_custom_big = 2131361843;
        public static final int notification_template_icon_group = 2131361844;
        public static final int notification_template_lines_media = 2131361845;
        public static final int notification_template_media = 2131361846;
        public static final int notification_template_media_custom = 2131361847;
        public static final int notification_template_part_chronometer = 2131361848;
        public static final int notification_template_part_time = 2131361849;

        private layout() {
        }
    }

    public static final class string {
        public static final int adjust_app_token;
        public static final int aladin_permission_hint_cancel = 2131427358;
        public static final int aladin_permission_hint_get_location = 2131427359;
        public static final int aladin_permission_hint_goto_app_setting = 2131427360;
        public static final int aladin_permission_hint_ok = 2131427361;
        public static final int aladin_permission_hint_picking_img_access_ext_storage = 2131427362;
        public static final int aladin_permission_hint_read_phone_state = 2131427363;
        public static final int aladin_permission_hint_record_audio = 2131427364;
        public static final int aladin_permission_hint_share_pic = 2131427365;
        public static final int aladin_permission_reason_read_phone_state = 2131427366;
        public static final int aladin_permission_reason_record_audio = 2131427367;
        public static final int status_bar_notification_info_overflow = 2131427513;

        private string() {
        }

        static {
            adjust_app_token = 2131427357;
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131493122;
        public static final int TextAppearance_Compat_Notification_Info = 2131493123;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131493124;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493125;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131493126;
        public static final int TextAppearance_Compat_Notification_Media = 2131493127;
        public static final int TextAppearance_Compat_Notification_Time = 2131493128;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131493129;
        public static final int TextAppearance_Compat_Notification_Title = 2131493130;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131493131;
        public static final int Widget_Compat_NotificationActionContainer = 2131493236;
        public static final int Widget_Compat_NotificationActionText = 2131493237;
        public static final int dialog = 2131493247;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903187, 2130903188, 2130903189, 2130903190, 2130903191, 2130903192};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903185, 2130903193, 2130903194};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
