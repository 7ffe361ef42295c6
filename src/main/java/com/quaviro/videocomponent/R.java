package com.quaviro.videocomponent;

public final class R {

    public R() {
    }

    public static final class attr {

        public attr() {
        }

        public static final int mode = 2130968997;
    }

    public static final class color {

        public static final int black = 2131099686;
        public static final int main = 2131099867;
        public static final int orange = 2131099891;
        public static final int white = 2131099986;
        public static final int gray_9 = 2131099816;
        public static final int transparent = 2131099975;
        public static final int gray_3 = 2131099814;
        public static final int gray_6 = 2131099815;
        public static final int placeholder_bg = 2131099893;
        public static final int seek_controler_bg = 2131099923;
        public static final int gray_d7 = 2131099818;
        public static final int gray_e = 2131099819;

        public color() {
        }

        public static final int lvb_all_maincolor = 2131099862;
        public static final int lvb_show_main_txt_color = 2131099866;
        public static final int lvb_detail_item_tips_text = 2131099863;
        public static final int lvb_list_item_notice_button_color = 2131099864;
        public static final int lvb_player_setting_board_bg = 2131099865;
    }

    public static final class dimen {

        public static final int fab_margin = 2131165353;
        public static final int head_title_size = 2131165362;
        public static final int topbar_back_width = 2131165470;
        public static final int topbar_height = 2131165471;
        public static final int topbar_back_height = 2131165469;
        public static final int topbar_margin = 2131165472;
        public static final int topbar_title_txtsize = 2131165474;
        public static final int topbar_second_txt_txtsize = 2131165473;
        public static final int padding_left = 2131165430;
        public static final int padding_right = 2131165431;
        public static final int toolbar_title_txtsize = 2131165460;
        public static final int toolbar_second_txt_txtsize = 2131165459;
        public static final int toolbar_margin = 2131165458;
        public static final int toolbar_back_height = 2131165450;
        public static final int toolbar_back_width = 2131165451;
        public static final int toolbar_item_iconsize = 2131165456;
        public static final int toolbar_btn_txtsize = 2131165454;
        public static final int toolbar_btn_size2 = 2131165453;
        public static final int toolbar_btn_size = 2131165452;
        public static final int toolbar_item_size = 2131165457;
        public static final int toolbar_ic_size = 2131165455;
        public static final int loading_icon_margin_top = 2131165388;
        public static final int common_circle_width = 2131165283;
        public static final int audio_visual_control_height = 2131165262;
        public static final int audio_visual_control_width = 2131165263;
        public static final int status_tips_view_height = 2131165443;
        public static final int status_tips_view_width = 2131165444;
        public static final int exoplayer_media_controller_height = 2131165351;
        public static final int exoplayer_media_controller_icon_height = 2131165352;
        public static final int dimen_10dp = 2131165330;
        public static final int dimen_12sp = 2131165331;
        public static final int dimen_16dp = 2131165332;
        public static final int dimen_1dp = 2131165333;
        public static final int dimen_200dp = 2131165334;
        public static final int dimen_20dp = 2131165335;
        public static final int dimen_25dp = 2131165336;
        public static final int dimen_2dp = 2131165337;
        public static final int dimen_30dp = 2131165338;
        public static final int dimen_3dp = 2131165339;
        public static final int dimen_40dp = 2131165340;
        public static final int dimen_4dp = 2131165341;
        public static final int dimen_50dp = 2131165342;
        public static final int dimen_5dp = 2131165343;
        public static final int dimen_60dp = 2131165344;
        public static final int dimen_65dp = 2131165345;
        public static final int dimen_70dp = 2131165346;
        public dimen() {
        }

        public static final int lvb_create_item_height = 2131165389;
        public static final int lvb_detail_item_name_textSize = 2131165390;
        public static final int lvb_player_setting_landscape_item_height = 2131165391;
        public static final int lvb_player_setting_landscape_title_height = 2131165394;
        public static final int lvb_player_setting_landscape_width = 2131165395;
        public static final int lvb_player_status_tips_height = 2131165396;
        public static final int lvb_player_status_tips_width = 2131165397;
        public static final int lvb_player_setting_landscape_item_padding_left = 2131165392;
        public static final int lvb_player_setting_landscape_item_padding_right = 2131165393;
        public static final int lvb_player_video_portrait_heigth = 2131165398;
        public static final int lvb_show_horizontal_margin = 2131165399;
        public static final int lvb_show_vertical_margin = 2131165400;
    }

    public static final class drawable {
        public static final int seekbar_progress_drawable = 2131232949;
        public drawable() {
        }

        public static final int lvb_chat_default_icon = 2131232553;
        public static final int lvb_chat_msg_bg_shape = 2131232554;
        public static final int lvb_player_bg_shape = 2131232555;
        public static final int lvb_player_lecturer = 2131232556;
        public static final int lvb_player_menu_divider = 2131232557;
        public static final int lvb_setting_disable = 2131232563;
        public static final int lvb_setting_enable = 2131232564;
        public static final int lvb_setting_selector = 2131232565;
        public static final int lvb_player_status_bg_shape = 2131232558;
        public static final int lvb_player_title_bg_shape = 2131232559;
        public static final int lvb_water_logo = 2131232566;
        public static final int lvb_record_hardware_acceleration_enable = 2131232561;
        public static final int lvb_record_hardware_acceleration_disable = 2131232560;
        public static final int lvb_record_hardware_acceleration_selector = 2131232562;

        public static final int status_tips_view_title_bg_shape = 2131233136;
        public static final int status_tips_view_divider = 2131233135;
        public static final int switch_on = 2131233149;
        public static final int switch_off = 2131233147;
        public static final int push_leave = 2131232888;
        public static final int btn_gray_stroke = 2131231204;
        public static final int btn_blue_stroke = 2131231180;
        public static final int exoplayer_full_screen_icon = 2131231862;
        public static final int exoplayer_screen_part_ic = 2131231863;
        public static final int ability_course_bg = 2131230841;
        public static final int circle = 2131231439;
        public static final int circle_share = 2131231441;
        public static final int course_default_icon = 2131231595;
        public static final int slider_bar = 2131233088;
        public static final int wx_seek_control_dialog_bg = 2131233346;
        public static final int wx_video_big = 2131233347;
        public static final int wx_video_play = 2131233348;
        public static final int wx_video_small = 2131233349;
        public static final int wx_video_stop = 2131233350;
    }

    public static final class id {
        public static final int tip = 2131298629;
        public static final int lvb_player_setting_title_view = 2131297628;
        public static final int lvb_player_msg_icon = 2131297625;
        public static final int lvb_player_msg_name = 2131297626;
        public static final int lvb_player_msg_text = 2131297627;
        public static final int next = 2131297814;
        public static final int full = 2131297120;
        public static final int prev = 2131297988;
        public static final int lvb_player_swith = 2131297630;
        public static final int lvb_player_video_screen = 2131297631;
        public static final int lvb_player_full = 2131297624;
        public static final int time_current = 2131298623;
        public static final int mediacontroller_progress = 2131297684;
        public static final int time = 2131298622;

        public static final int lvb_player_actionbar_menu = 2131297622;
        public static final int lvb_player_actionbar_finish = 2131297621;
        public static final int lvb_info_border = 2131297617;
        public static final int lvb_player_actionbar = 2131297620;
        public static final int lvb_live_lecturer = 2131297618;
        public static final int lvb_live_online = 2131297619;

        public static final int window_setting_hardware_acceleration_swith = 2131298942;
        public static final int window_setting_hardware_acceleration = 2131298941;
        public static final int lvb_player_clarity_title_view = 2131297623;
        public static final int activity_live_playter_audience_count = 2131296301;
        public static final int banned_view = 2131296381;
        public static final int banned_layout = 2131296380;
        public static final int audio_visual_controler = 2131296367;
        public static final int seekbar_seek = 2131298319;
        public static final int filterPicker = 2131297047;
        public static final int live_push_settings = 2131297498;
        public static final int live_push_settings_actionbar = 2131297499;
        public static final int sc_clarity = 2131298229;
        public static final int sd_clarity = 2131298251;
        public static final int flash_view = 2131297083;
        public static final int seebar_controler = 2131298299;
        public static final int flash_layout = 2131297082;
        public static final int exposure_seekbar = 2131297013;
        public static final int hs_clarity = 2131297191;
        public static final int beauty_seekbar = 2131296392;
        public static final int camera_layout = 2131296507;
        public static final int exposure_layout = 2131297012;
        public static final int textView9 = 2131298591;
        public static final int textView2 = 2131298590;
        public static final int back_view = 2131296378;
        public static final int whitening_seekbar = 2131298938;
        public static final int lvb_face_beauty_view_ver = 2131297616;
        public static final int front_view = 2131297117;
        public static final int wx_video_player = 2131298950;
        public static final int seekbar_rotato = 2131298318;
        public static final int imageView = 2131297229;
        public static final int seekbar_loading = 2131298313;
        public static final int bmedia_control_view_right = 2131296419;
        public static final int status_tips_view_tips = 2131298493;
        public static final int rew = 2131298165;
        public static final int buff_view = 2131296485;
        public static final int root = 2131298191;
        public static final int lvb_player_status_msg = 2131297629;
        public static final int seekbar_progress_time = 2131298317;
        public static final int seekbar_duration_time = 2131298312;
        public static final int bottom_control = 2131296428;
        public static final int pause = 2131297937;
        public static final int ffwd = 2131297033;
        public static final int seekbar_bigPlay = 2131298311;
        public static final int seekbar_pause = 2131298314;
        public static final int seekbar_stop = 2131298321;
        public static final int seekbar_progress_bar = 2131298316;
        public static final int cancel_view = 2131296521;
        public static final int bling = 2131296399;
        public static final int seekbar_bg = 2131298310;
        public static final int video_view = 2131298890;
        public static final int wx_media_control = 2131298948;
        public static final int wx_video_pusher = 2131298951;
        public static final int wx_video = 2131298949;
        public static final int seekbar_start = 2131298320;
        public id() {
        }
    }

    public static final class layout {
        public static final int status_tips_view = 2131428126;
        public static final int window_setting = 2131428260;
        public static final int lvb_player_toolbar = 2131427981;
        public static final int media_controller = 2131427984;
        public static final int bmedia_control_view = 2131427557;
        public static final int lvb_player_actionbar = 2131427979;
        public static final int lvb_player_msg = 2131427980;
        public static final int bling_item_view = 2131427494;
        public static final int widght_wx_video_player = 2131428257;
        public static final int widght_wx_video_pusher = 2131428258;
        public static final int view_face_beauty = 2131428246;
        public static final int activity_wx_video_pusher = 2131427437;
        public static final int widght_audio_visual_contorl = 2131428253;
        public static final int window_clarity = 2131428259;
        public static final int activity_wx_video = 2131427436;
        public static final int widght_wx_seek_controler = 2131428255;
        public static final int widght_wx_video = 2131428256;
        public static final int widght_wx_jvideo_player = 2131428254;
        public layout() {
        }
    }

    public static final class raw {
        public static final int push_leave = 2131623944;
        public raw() {
        }
    }

    public static final class styleable {
        public static final int LvbFaceBeautyView_mode = 0;
        public static final int[] LvbFaceBeautyView = { R.attr.mode };

        public styleable() {
        }
    }
}
