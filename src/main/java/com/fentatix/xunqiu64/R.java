package com.fentatix.xunqiu64;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int avatar_default_user = 2130771968;
        public static int bg_team = 2130771969;
        public static int check_in_nomal = 2130771970;
        public static int home_list_menu_btn_icon4_1 = 2130771971;
        public static int ic_launcher = 2130771972;
        public static int ic_mall_space = 2130771973;
        public static int ic_menu_video_normal = 2130771974;
        public static int ic_menu_video_selected = 2130771975;
        public static int ic_wallet_personal = 2130771976;
        public static int icon_arrow_right = 2130771977;
        public static int icon_cash_deposit = 2130771978;
        public static int icon_dyanmic_release = 2130771979;
        public static int icon_dynamic_good_normal = 2130771980;
        public static int icon_dynamic_good_selected = 2130771981;
        public static int icon_dynamic_new_comment = 2130771982;
        public static int icon_dynamic_share = 2130771983;
        public static int icon_ecup = 2130771984;
        public static int icon_find_active = 2130771985;
        public static int icon_find_negative = 2130771986;
        public static int icon_found_clg = 2130771987;
        public static int icon_found_court = 2130771988;
        public static int icon_found_event = 2130771989;
        public static int icon_found_invitation = 2130771990;
        public static int icon_found_new_tag = 2130771991;
        public static int icon_found_player = 2130771992;
        public static int icon_found_ranking = 2130771993;
        public static int icon_found_team = 2130771994;
        public static int icon_hot = 2130771995;
        public static int icon_individual_album = 2130771996;
        public static int icon_individual_follow = 2130771997;
        public static int icon_individual_schedule = 2130771998;
        public static int icon_individual_team = 2130771999;
        public static int icon_main_list = 2130772000;
        public static int icon_main_money = 2130772001;
        public static int icon_main_money_1 = 2130772002;
        public static int icon_main_notice = 2130772003;
        public static int icon_main_players = 2130772004;
        public static int icon_main_players_1 = 2130772005;
        public static int icon_main_tactical = 2130772006;
        public static int icon_main_tactical_new = 2130772007;
        public static int icon_menu_me_down = 2130772008;
        public static int icon_menu_me_up = 2130772009;
        public static int icon_menu_xunqiu_down = 2130772010;
        public static int icon_menu_xunqiu_up = 2130772011;
        public static int icon_new_arrow_right = 2130772012;
        public static int icon_new_personal_plan = 2130772013;
        public static int icon_persinal_edit = 2130772014;
        public static int icon_team_chat = 2130772015;
        public static int icon_team_logo_null = 2130772016;
        public static int icon_teamlist = 2130772017;
        public static int intro_player_chroma = 2130772018;
        public static int intro_player_kick = 2130772019;
        public static int pic_new_bg_player_info = 2130772020;
        public static int pic_personal_top = 2130772021;
        public static int player_name_text_v = 2130772022;
        public static int put_to_top = 2130772023;
        public static int sunset_people_sun_men = 2130772024;
        public static int team_name_text_v = 2130772025;
        public static int user_icon_default = 2130772026;
    }

    public static final class raw {
        private raw() {}

        public static int intro_kick = 2130903040;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130968576;
        public static int XunqiuButton = 2130968577;
    }
}
