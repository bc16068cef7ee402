package vn.torlavio.climate;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_base_car                  = 2131165292;
        public static int ic_base_left_front_jr_open   = 2131165293;
        public static int ic_base_left_front_tf_open   = 2131165294;
        public static int ic_base_right_front_jr_open  = 2131165295;
        public static int ic_base_right_front_tf_open  = 2131165296;
        public static int ic_base_wind_open            = 2131165297;
        public static int ic_bg                        = 2131165298;
        public static int aircon_bg                    = 2131165263;
        public static int aircon_bg_drak              = 2131165264;
        public static int aircon_rear_bg              = 2131165265;
        public static int aircon_rear_bg_drak          = 2131165266;
        public static int ic_ac_close                  = 2131165277;
        public static int ic_ac_open                   = 2131165279;
        public static int ic_ac_close_drak             = 2131165278;
        public static int ic_ac_open_drak              = 2131165280;
        public static int ic_auto_close               = 2131165288;
        public static int ic_auto_open                 = 2131165290;
        public static int ic_auto_close_drak          = 2131165289;
        public static int ic_auto_open_drak            = 2131165291;
        public static int ic_acmax_close              = 2131165281;
        public static int ic_acmax_close_drak         = 2131165282;
        public static int ic_hcs_close                = 2131165322;
        public static int ic_hcs_open                 = 2131165323;
        public static int ic_qcs_close                = 2131165342;
        public static int ic_qcs_open                 = 2131165344;
        public static int ic_qcs_close_drak           = 2131165343;
        public static int ic_qcs_open_drak             = 2131165345;
        public static int ic_kqjh_close               = 2131165329;
        public static int ic_kqjh_open                 = 2131165331;
        public static int ic_kqjh_close_drak          = 2131165330;
        public static int ic_kqjh_open_drak            = 2131165332;
        public static int ic_set                       = 2131165346;
        public static int ic_set_drak                 = 2131165347;
        public static int ic_settings                  = 2131165348;
        public static int ic_go_front                 = 2131165320;
        public static int ic_go_rear                   = 2131165321;
        public static int ic_open_open               = 2131165339;
        public static int ic_open_close              = 2131165337;
        public static int ic_open_open_drak          = 2131165340;
        public static int ic_open_close_drak         = 2131165338;
        public static int ic_plus                      = 2131165341;
        public static int ic_minus                     = 2131165335;
        public static int ic_temp_jia                 = 2131165353;
        public static int ic_temp_jian                = 2131165356;
        public static int ic_temp_jia_drak          = 2131165354;
        public static int ic_temp_jian_drak         = 2131165357;
        public static int ic_temp_jiad               = 2131165355;
        public static int ic_temp_jiand              = 2131165358;
        public static int ic_temp_cjia               = 2131165349;
        public static int ic_temp_cjian             = 2131165351;
        public static int ic_temp_cjiad             = 2131165350;
        public static int ic_temp_cjiand            = 2131165352;
        public static int ic_wind_none               = 2131165367;
        public static int ic_wind_none_drak        = 2131165368;
        public static int ic_wind_b                   = 2131165364;
        public static int ic_wind_m                   = 2131165365;
        public static int ic_wind_mb                 = 2131165366;
        public static int ic_wind_t                    = 2131165369;
        public static int ic_wind_tb                 = 2131165370;
        public static int ic_wind_tm                 = 2131165371;
        public static int ic_wind_tmb               = 2131165372;
        public static int ic_dialog_wind_b_l        = 2131165313;
        public static int ic_dialog_wind_m_l        = 2131165314;
        public static int ic_dialog_wind_mb_l      = 2131165315;
        public static int ic_dialog_wind_t_l        = 2131165316;
        public static int ic_dialog_wind_tb_l       = 2131165317;
        public static int ic_dialog_wind_tm_l      = 2131165318;
        public static int ic_dialog_wind_tmb_l     = 2131165319;
        public static int ic_am_0                      = 2131165283;
        public static int ic_am_1                      = 2131165284;
        public static int ic_am_2                      = 2131165285;
        public static int ic_am_3                      = 2131165286;
        public static int ic_am_4                      = 2131165287;
        public static int rear_wind_white            = 2131165388;
        public static int rear_wind_white_drak       = 2131165389;
        public static int rear_wind_blue              = 2131165386;
        public static int rear_wind_blue_drak         = 2131165387;
        public static int ic_jr_0                      = 2131165324;
        public static int ic_jr_1                      = 2131165325;
        public static int ic_jr_2                      = 2131165326;
        public static int ic_jr_3                      = 2131165327;
        public static int ic_jr_4                      = 2131165328;
        public static int ic_tf_0                      = 2131165359;
        public static int ic_tf_1                      = 2131165360;
        public static int ic_tf_2                      = 2131165361;
        public static int ic_tf_3                      = 2131165362;
        public static int ic_tf_4                      = 2131165363;
        public static int bar_bg                       = 2131165267;
        public static int bar_bg_dark                 = 2131165268;
        public static int ic_cycle_oo                  = 2131165311;
        public static int ic_cycle_oi                  = 2131165309;
        public static int ic_cycle_ci                 = 2131165305;
        public static int ic_cycle_co                  = 2131165307;
        public static int ic_cycle_oo_drak            = 2131165312;
        public static int ic_cycle_oi_drak            = 2131165310;
        public static int ic_cycle_ci_drak           = 2131165306;
        public static int ic_cycle_co_drak           = 2131165308;
        public static int widget_bg                    = 2131165393;
        public static int widget_bg_dark               = 2131165394;
        public static int widget_btn_off               = 2131165395;
        public static int widget_btn_on                = 2131165396;
        public static int ic_notif                     = 2131165336;
        public static int ic_launcher_fg               = 2131165333;
        public static int ic_launcher_logo             = 2131165334;
    }

    public static final class layout {
        private layout() {}
        public static int bar_climate    = 2131427356;
        public static int widget_climate = 2131427370;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class raw {
        private raw() {}
        public static int anim_white_top_l1    = 2131558416;
        public static int anim_white_top_l2    = 2131558417;
        public static int anim_white_top_l3    = 2131558418;
        public static int anim_white_middle_l1 = 2131558413;
        public static int anim_white_middle_l2 = 2131558414;
        public static int anim_white_middle_l3 = 2131558415;
        public static int anim_white_bottom_l1 = 2131558410;
        public static int anim_white_bottom_l2 = 2131558411;
        public static int anim_white_bottom_l3 = 2131558412;
        public static int anim_blue_top_l1     = 2131558406;
        public static int anim_blue_top_l2     = 2131558407;
        public static int anim_blue_top_l3     = 2131558408;
        public static int anim_blue_middle_l1  = 2131558403;
        public static int anim_blue_middle_l2  = 2131558404;
        public static int anim_blue_middle_l3  = 2131558405;
        public static int anim_blue_bottom_l1  = 2131558400;
        public static int anim_blue_bottom_l2  = 2131558401;
        public static int anim_blue_bottom_l3  = 2131558402;
        public static int anim_popup_feng      = 2131558409;
    }

    public static final class xml {
        private xml() {}
        public static int device_filter  = 2131820544;
        public static int widget_info    = 2131820545;
    }

    public static final class string {
        private string() {}
        public static int app_name         = 2131623964;
        public static int widget_name      = 2131624055;
        public static int widget_desc      = 2131624054;
        public static int notif_channel    = 2131624038;
        public static int notif_connected  = 2131624039;
        public static int notif_waiting    = 2131624040;
    }

    public static final class id {
        private id() {}
        public static int w_root          = 2131230924;
        public static int w_status        = 2131230925;
        public static int w_power         = 2131230922;
        public static int w_ac            = 2131230914;
        public static int w_auto          = 2131230915;
        public static int w_recirc       = 2131230923;
        public static int w_max           = 2131230921;
        public static int w_ion           = 2131230920;
        public static int w_sync         = 2131230926;
        public static int w_defrost       = 2131230916;
        public static int w_temp_d        = 2131230927;
        public static int w_temp_p        = 2131230930;
        public static int w_temp_d_up    = 2131230929;
        public static int w_temp_d_down  = 2131230928;
        public static int w_temp_p_up    = 2131230932;
        public static int w_temp_p_down  = 2131230931;
        public static int w_fan           = 2131230917;
        public static int w_fan_up        = 2131230919;
        public static int w_fan_down      = 2131230918;
        public static int w_title         = 2131230933;
    }

    public static final class style {
        private style() {}
        public static int Theme_LuxClimate = 2131689743;
    }
}
