package com.evmetor.sdk;

public final class R {
    public static final class color {
        public static final int create_account_botton_text = 2131099721;
        public static final int dialog_title = 2131099761;
        public static final int login_screen_background = 2131099831;
        public static final int title_bar_background = 2131100074;
        public static final int title_bar_background_clicked = 2131100075;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165263;
        public static final int activity_vertical_margin = 2131165264;
        public static final int button_height = 2131165300;
        public static final int button_margin = 2131165301;
        public static final int button_width = 2131165302;
        public static final int create_account_button_text = 2131165317;
        public static final int create_account_text_size = 2131165318;
        public static final int dialog_height = 2131165367;
        public static final int dialog_height_small = 2131165368;
        public static final int dialog_logo_margin = 2131165369;
        public static final int dialog_width = 2131165370;
        public static final int medium_padding = 2131165399;
        public static final int phone_button_width = 2131165581;
        public static final int sign_in_button_text = 2131165710;
        public static final int sign_up_card_width = 2131165711;
        public static final int space_between_buttons = 2131165713;
        public static final int space_between_logo_and_buttons = 2131165714;
        public static final int text_size_small = 2131165738;
    }
    public static final class drawable {
        public static final int ab_cancel = 2131230727;
        public static final int ic_evmetor = 2131230917;
        public static final int title_bar_button_selector = 2131231180;
    }
    public static final class id {
        public static final int action_settings = 2131296347;
        public static final int dialogWebView = 2131296487;
        public static final int dismissButton = 2131296493;
    }
    public static final class layout {
        public static final int activity_sign_in = 2131492899;
        public static final int test_layout = 2131493129;
    }
    public static final class menu {
        public static final int sign_in = 2131558423;
    }
    public static final class string {
        public static final int action_settings = 2131820575;
        public static final int app_name = 2131820588;
        public static final int cancel = 2131820598;
        public static final int signin_button_text = 2131821324;
        public static final int signin_dialog_title = 2131821325;
        public static final int title_activity_sign_in = 2131821357;
        public static final int version_name = 2131821367;
    }
    public static final class style {
        public static final int EvmetorSDKTheme = 2131886338;
    }
}
