package com.cyvemex.pugglepupslwp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int thumbnail=0x7f020002;
    }
    public static final class id {
        public static final int fp_ad_banner_image=0x7f060004;
        public static final int fp_ad_icon=0x7f060002;
        public static final int fp_ad_opt_out=0x7f060006;
        public static final int fp_banner_opt_linear_layout=0x7f060003;
        public static final int fp_bottom_text_linear_layout=0x7f060005;
        public static final int fp_chrono=0x7f060007;
        public static final int fp_main_linear_layout=0x7f060001;
        public static final int fp_status_bar_latest_event_content=0x7f060000;
    }
    public static final class layout {
        public static final int fp_ad_banner=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int lwp_author=0x7f050003;
        public static final int lwp_desc=0x7f050002;
        public static final int lwp_name=0x7f050001;
        public static final int picker_toast_prefix=0x7f050004;
        public static final int picker_toast_suffix=0x7f050005;
        public static final int settings_title=0x7f050006;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
