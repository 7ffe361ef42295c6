package com.quaviro.weex;

public final class R {

    public static final class xml {
        public static final int file_paths = 2131886083;
    }

    public static final class string {
        public static final int app_name = 2131689685;
    }

    public static final class styleable {
        public static final int[] RightDiaView = {R.attr.speed, R.attr.strokeColor};
        public static final int RightDiaView_speed = 0;
        public static final int RightDiaView_strokeColor = 1;
        public static final int[] RoundedImageView = {16843037, R.attr.riv_border_color, R.attr.riv_border_width, R.attr.riv_corner_radius, R.attr.riv_corner_radius_bottom_left, R.attr.riv_corner_radius_bottom_right, R.attr.riv_corner_radius_top_left, R.attr.riv_corner_radius_top_right, R.attr.riv_mutate_background, R.attr.riv_oval, R.attr.riv_tile_mode, R.attr.riv_tile_mode_x, R.attr.riv_tile_mode_y};
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 1;
        public static final int RoundedImageView_riv_border_width = 2;
        public static final int RoundedImageView_riv_corner_radius = 3;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 6;
        public static final int RoundedImageView_riv_corner_radius_top_right = 7;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        public static final int[] WrongDiaView = {R.attr.speed, R.attr.strokeColor};
        public static final int WrongDiaView_speed = 0;
        public static final int WrongDiaView_strokeColor = 1;
    }

    public static final class style {
        public static final int anim_popup_dir = 2131755461;
        public static final int loading_dialog = 2131755472;
    }

    public static final class layout {
        public static final int grid_item = 2131427912;
        public static final int imageslider_item_cover = 2131427924;
        public static final int imagesliderlayout = 2131427925;
        public static final int list_dir = 2131427953;
        public static final int list_dir_item = 2131427954;
        public static final int loading_dialog_view = 2131427962;
        public static final int main = 2131427982;
        public static final int photoselect = 2131428035;
        public static final int title = 2131428144;
        public static final int video_lanscap = 2131428231;
        public static final int video_view = 2131428243;
    }

    public static final class id {
        public static final int clamp = 2131296639;
        public static final int dialog_view = 2131296810;
        public static final int ic_back = 2131297197;
        public static final int id_bottom_ly = 2131297213;
        public static final int id_choose_dir = 2131297214;
        public static final int id_dir_item_count = 2131297215;
        public static final int id_dir_item_image = 2131297216;
        public static final int id_dir_item_name = 2131297217;
        public static final int id_dir_item_right = 2131297218;
        public static final int id_gridView = 2131297220;
        public static final int id_item_image = 2131297221;
        public static final int id_item_select = 2131297222;
        public static final int id_list_dir = 2131297223;
        public static final int id_total_count = 2131297224;
        public static final int image_cover = 2131297231;
        public static final int imgBack = 2131297240;
        public static final int layoutToolbar = 2131297391;
        public static final int lcv_circleload = 2131297403;
        public static final int loading_text = 2131297553;
        public static final int lv_circularring = 2131297609;
        public static final int mirror = 2131297737;
        public static final int overlap_pager = 2131297913;
        public static final int pager_container = 2131297924;
        public static final int progressBar = 2131297999;
        public static final int rdv_right = 2131298081;
        public static final int repeat = 2131298141;
        public static final int screen_status_btn = 2131298238;
        public static final int screen_status_img = 2131298239;
        public static final int speedOne = 2131298446;
        public static final int speedTwo = 2131298447;
        public static final int title = 2131298636;
        public static final int touchStatusImg = 2131298674;
        public static final int touch_time = 2131298676;
        public static final int touch_view = 2131298677;
        public static final int tvBack = 2131298692;
        public static final int tvClarity = 2131298693;
        public static final int tv_confirm = 2131298702;
        public static final int videoControllerLayout = 2131298876;
        public static final int videoCurTime = 2131298877;
        public static final int videoPauseBtn = 2131298879;
        public static final int videoPauseImg = 2131298880;
        public static final int videoSeekBar = 2131298881;
        public static final int videoTotalTime = 2131298882;
        public static final int videoView = 2131298883;
        public static final int viewBox = 2131298891;
        public static final int wv_wrong = 2131298947;
    }

    public static final class drawable {
        public static final int dialog_bg = 2131231635;
        public static final int dir_choose = 2131231638;
        public static final int ic_back_white = 2131232142;
        public static final int ic_camera = 2131232143;
        public static final int ic_fast_forward_white_24dp = 2131232176;
        public static final int ic_fast_rewind_white_24dp = 2131232177;
        public static final int ic_launcher = 2131232197;
        public static final int ic_music_close = 2131232205;
        public static final int ic_select_hl = 2131232225;
        public static final int icon_video_pause = 2131232307;
        public static final int icon_video_play = 2131232308;
        public static final int iconfont_enter_32 = 2131232313;
        public static final int iconfont_exit = 2131232314;
        public static final int imagecover_titlebgcolor = 2131232322;
        public static final int pic_dir = 2131232805;
        public static final int picture_unselected = 2131232810;
        public static final int pictures_no = 2131232811;
        public static final int pictures_selected = 2131232812;
        public static final int player_system_ui_progressbar = 2131232815;
        public static final int select_image_confirm_click = 2131232958;
        public static final int slider_def = 2131233089;
        public static final int system_ui_brightness = 2131233154;
        public static final int system_ui_no_volume = 2131233155;
        public static final int system_ui_volume = 2131233156;
        public static final int video_box_play = 2131233288;
        public static final int video_more = 2131233309;
        public static final int video_progressbar = 2131233315;
    }

    public static final class dimen {
        public static final int brother_pager_width = 2131165269;
        public static final int cover_pager_height = 2131165291;
        public static final int overlap_pager_margin = 2131165429;
        public static final int pager_margin = 2131165432;
        public static final int tab_height = 2131165445;
    }

    public static final class color {
        public static final int colorAccent = 2131099746;
        public static final int colorPrimary = 2131099748;
        public static final int colorPrimaryDark = 2131099749;
        public static final int inside_color = 2131099833;
    }

    public static final class attr {
        public static final int riv_border_color = 2130969074;
        public static final int riv_border_width = 2130969075;
        public static final int riv_corner_radius = 2130969076;
        public static final int riv_corner_radius_bottom_left = 2130969077;
        public static final int riv_corner_radius_bottom_right = 2130969078;
        public static final int riv_corner_radius_top_left = 2130969079;
        public static final int riv_corner_radius_top_right = 2130969080;
        public static final int riv_mutate_background = 2130969081;
        public static final int riv_oval = 2130969082;
        public static final int riv_tile_mode = 2130969083;
        public static final int riv_tile_mode_x = 2130969084;
        public static final int riv_tile_mode_y = 2130969085;
        public static final int speed = 2130969133;
        public static final int strokeColor = 2130969152;
    }

    public static final class anim {
        public static final int slide_in = 2130772035;
        public static final int slide_out = 2130772037;
    }
}
