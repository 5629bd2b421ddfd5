package io.soldador.nemt;

public final class R {
    public static final class attr {
        public static final int backButton = 0x7f030046;
        public static final int moreButton = 0x7f03031a;
        public static final int title = 0x7f030486;
        public static final int titleColor = 0x7f030489;

        private attr() {}
    }

    public static final class color {
        public static final int background = 0x7f05001d;
        public static final int colorPrimaryDark = 0x7f05002e;
        public static final int ic_launcher_background = 0x7f05005f;
        public static final int indeterminateColor = 0x7f050060;
        public static final int navpage = 0x7f0502d1;
        public static final int progressColor = 0x7f0502dc;
        public static final int text_actionbar = 0x7f0502e9;

        private color() {}
    }

    public static final class dimen {
        public static final int actionbar_btn_width = 0x7f060051;
        public static final int actionbar_clear_width = 0x7f060052;
        public static final int actionbar_height = 0x7f060053;
        public static final int actionbar_search_height = 0x7f060054;
        public static final int actionbar_tab_width = 0x7f060055;
        public static final int border = 0x7f060057;
        public static final int border_dp = 0x7f060058;
        public static final int feature_width = 0x7f06009a;
        public static final int feature_width_big = 0x7f06009b;
        public static final int font_actionbar = 0x7f06009c;
        public static final int font_hint = 0x7f06009d;
        public static final int font_home_name = 0x7f06009e;
        public static final int font_home_score = 0x7f06009f;
        public static final int font_memo = 0x7f0600a0;
        public static final int font_memo_big = 0x7f0600a1;
        public static final int font_name = 0x7f0600a2;
        public static final int font_nav = 0x7f0600a3;
        public static final int font_score = 0x7f0600a4;
        public static final int font_score_big = 0x7f0600a5;
        public static final int font_subtitle = 0x7f0600a6;
        public static final int font_tip = 0x7f0600a7;
        public static final int font_title = 0x7f0600a8;
        public static final int height_big = 0x7f0600a9;
        public static final int height_indicator = 0x7f0600aa;
        public static final int height_item = 0x7f0600ab;
        public static final int height_normal = 0x7f0600ac;
        public static final int margin = 0x7f060234;
        public static final int margin_big = 0x7f060235;
        public static final int margin_big_less = 0x7f060236;
        public static final int margin_bigger = 0x7f060237;
        public static final int margin_large = 0x7f060238;
        public static final int margin_less = 0x7f060239;
        public static final int margin_little = 0x7f06023a;
        public static final int margin_middle = 0x7f06023b;
        public static final int margin_small = 0x7f06023c;
        public static final int option_button = 0x7f060336;
        public static final int option_height = 0x7f060337;
        public static final int option_label_height = 0x7f060338;
        public static final int option_label_width = 0x7f060339;
        public static final int option_max_width = 0x7f06033a;
        public static final int option_min_width = 0x7f06033b;
        public static final int page_size = 0x7f06033c;
        public static final int progress_height = 0x7f06033d;
        public static final int province_height = 0x7f06033e;
        public static final int province_width = 0x7f06033f;
        public static final int score_size = 0x7f060340;
        public static final int spanner_height = 0x7f060341;

        private dimen() {}
    }

    public static final class drawable {
        public static final int bg_load = 0x7f070082;
        public static final int button_agree = 0x7f07008b;
        public static final int button_province = 0x7f07008c;
        public static final int button_refuse = 0x7f07008d;
        public static final int button_retry = 0x7f07008e;
        public static final int ic_back = 0x7f070095;
        public static final int ic_know = 0x7f070099;
        public static final int ic_launcher_foreground = 0x7f07009a;
        public static final int ic_loadingtipbg = 0x7f07009b;
        public static final int ic_logo = 0x7f07009c;
        public static final int ic_more = 0x7f0700a0;
        public static final int ic_splash_background = 0x7f0700a6;
        public static final int ic_splash_copyright = 0x7f0700a7;
        public static final int logo = 0x7f0700a8;
        public static final int neterror = 0x7f0700e5;
        public static final int notice = 0x7f0700e6;
        public static final int screen = 0x7f0700f3;
        public static final int splash = 0x7f0700f4;

        private drawable() {}
    }

    public static final class id {
        public static final int actionbar = 0x7f080044;
        public static final int btnAgree = 0x7f080063;
        public static final int btnInfoBack = 0x7f080064;
        public static final int btnRefuse = 0x7f080065;
        public static final int btnRetry = 0x7f080066;
        public static final int com_actionbar_back = 0x7f08007e;
        public static final int com_actionbar_back_image = 0x7f08007f;
        public static final int com_actionbar_container = 0x7f080080;
        public static final int com_actionbar_more = 0x7f080081;
        public static final int com_actionbar_more_image = 0x7f080082;
        public static final int com_actionbar_title = 0x7f080083;
        public static final int imgError = 0x7f0800e5;
        public static final int imgKnow = 0x7f0800e6;
        public static final int imgTip = 0x7f0800e7;
        public static final int lbError = 0x7f0800f4;
        public static final int lbInfo = 0x7f0800f5;
        public static final int lbNote = 0x7f0800f6;
        public static final int lbSize = 0x7f0800f7;
        public static final int lbTip = 0x7f0800f8;
        public static final int lbTipAsk = 0x7f0800f9;
        public static final int lbTipInfo = 0x7f0800fa;
        public static final int progress = 0x7f080174;
        public static final int scroll = 0x7f080187;
        public static final int txtInfoMessage = 0x7f0801ed;
        public static final int txtInfoTitle = 0x7f0801ee;
        public static final int txtReadPolicy = 0x7f0801ef;
        public static final int txtReadPrivate = 0x7f0801f0;
        public static final int webView = 0x7f0801ff;

        private id() {}
    }

    public static final class layout {
        public static final int activity_button = 0x7f0b001c;
        public static final int activity_info = 0x7f0b001d;
        public static final int activity_loading = 0x7f0b001e;
        public static final int activity_main = 0x7f0b001f;
        public static final int activity_notification = 0x7f0b0020;
        public static final int activity_policy = 0x7f0b0021;
        public static final int activity_province = 0x7f0b0022;
        public static final int activity_splash = 0x7f0b0023;
        public static final int com_action_bar = 0x7f0b0024;
        public static final int pay_result = 0x7f0b006e;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;
        public static final int app_tip = 0x7f0f001d;
        public static final int load_note = 0x7f0f0031;
        public static final int net_error = 0x7f0f0099;
        public static final int net_retry = 0x7f0f009a;
        public static final int net_tipask = 0x7f0f009b;
        public static final int pay_result_callback_msg = 0x7f0f00a1;
        public static final int pay_result_tip = 0x7f0f00a2;
        public static final int policy_btn_agree = 0x7f0f00a3;
        public static final int policy_btn_refuse = 0x7f0f00a4;
        public static final int policy_read_policy = 0x7f0f00a5;
        public static final int policy_read_private = 0x7f0f00a6;
        public static final int policy_tip = 0x7f0f00a7;
        public static final int policy_title = 0x7f0f00a8;
        public static final int show_time = 0x7f0f00ad;

        private string() {}
    }

    public static final class style {
        public static final int Base_Theme_App = 0x7f10004b;
        public static final int NavPage = 0x7f100137;
        public static final int Theme_App = 0x7f10020d;
        public static final int Theme_Splash = 0x7f100274;

        private style() {}
    }

    public static final class styleable {
        public static final int[] ComActionBar = { android.R.attr.background, R.attr.backButton, R.attr.moreButton, R.attr.title, R.attr.titleColor };
        public static final int ComActionBar_android_background = 0;
        public static final int ComActionBar_backButton = 1;
        public static final int ComActionBar_moreButton = 2;
        public static final int ComActionBar_title = 3;
        public static final int ComActionBar_titleColor = 4;

        private styleable() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;

        private xml() {}
    }

    private R() {}
}
