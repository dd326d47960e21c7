package com.seltatro.ruulaitv.service;

public final class R {
    public static final class attr {
        public static final int layoutManager = 2130772050;
        public static final int reverseLayout = 2130772052;
        public static final int spanCount = 2130772051;
        public static final int stackFromEnd = 2130772053;
    }

    public static final class bool {
        public static final int button_visible = 2131296263;
        public static final int render_font_outline = 2131296264;
        public static final int use_launcher = 2131296265;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165253;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165254;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165255;
    }

    public static final class drawable {
        public static final int icon = 2130837591;
    }

    public static final class id {
        public static final int imageView_board_image_qrcode = 2131493029;
        public static final int imageView_board_image_step = 2131493032;
        public static final int imageView_board_image_title = 2131493028;
        public static final int imageView_download_notification_icon = 2131492973;
        public static final int imageView_notice_notification_icon = 2131493006;
        public static final int item_touch_helper_previous_elevation = 2131492869;
        public static final int layout_board_image = 2131493027;
        public static final int progressBar_download_notification_progress = 2131492976;
        public static final int recyclerView_notification = 2131493033;
        public static final int textView_board_image_devicename = 2131493030;
        public static final int textView_board_image_ipaddress = 2131493031;
        public static final int textView_download_notification_progress = 2131492975;
        public static final int textView_download_notification_title = 2131492974;
        public static final int textView_notice_notification_subtitle = 2131493008;
        public static final int textView_notice_notification_title = 2131493007;
        public static final int textView_notification_tag = 2131493034;
    }

    public static final class layout {
        public static final int download_notification = 2130968603;
        public static final int notice_notification = 2130968616;
        public static final int view_board_image = 2130968637;
        public static final int view_notification = 2130968638;
    }

    public static final class string {
        public static final int app_name = 2131099681;
        public static final int button_down = 2131099666;
        public static final int button_lclick = 2131099667;
        public static final int button_left = 2131099668;
        public static final int button_rclick = 2131099669;
        public static final int button_right = 2131099670;
        public static final int button_up = 2131099671;
        public static final int menu_automode = 2131099672;
        public static final int menu_hide_buttons = 2131099673;
        public static final int menu_quit = 2131099674;
        public static final int menu_settings = 2131099675;
        public static final int menu_show_buttons = 2131099676;
        public static final int menu_skip = 2131099677;
        public static final int menu_speed = 2131099678;
        public static final int menu_version = 2131099679;
        public static final int version = 2131099702;
    }

    public static final class styleable {
        public static final int[] RecyclerView = new int[]{16842948, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }
}
