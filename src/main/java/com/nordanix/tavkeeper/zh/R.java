package com.nordanix.tavkeeper.zh;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static int app_icon = 2130837504;
        public static int prebenefits = 2130837505;
        public static int prebg = 2130837506;
        public static int vipbronze = 2130837507;
        public static int vipgold = 2130837508;
        public static int vipplat = 2130837509;
        public static int vipsilver = 2130837510;
    }

    public static final class id {
        public static int FeaturedAppProgressBar = 2131165210;
        public static int FeaturedAppWebView = 2131165209;
        public static int LinearLayout01 = 2131165207;
        public static int NowPlaying = 2131165214;
        public static int OfferProgressBar = 2131165212;
        public static int PlayerLayout = 2131165213;
        public static int RelativeLayout01 = 2131165208;
        public static int VideoView = 2131165215;
        public static int appIcon = 2131165199;
        public static int approveCellular = 2131165193;
        public static int buttonRow = 2131165196;
        public static int cancelButton = 2131165192;
        public static int description = 2131165205;
        public static int downloaderDashboard = 2131165185;
        public static int offersWebView = 2131165211;
        public static int pauseButton = 2131165191;
        public static int paused_text = 2131165206;
        public static int progressAsFraction = 2131165186;
        public static int progressAsPercentage = 2131165187;
        public static int progressAverageSpeed = 2131165189;
        public static int progressBar = 2131165188;
        public static int progressTimeRemaining = 2131165190;
        public static int progress_bar = 2131165204;
        public static int progress_bar_frame = 2131165203;
        public static int progress_text = 2131165200;
        public static int resumeOverCellular = 2131165197;
        public static int statusText = 2131165184;
        public static int textPausedParagraph1 = 2131165194;
        public static int textPausedParagraph2 = 2131165195;
        public static int time_remaining = 2131165202;
        public static int title = 2131165201;
        public static int wifiSettingsButton = 2131165198;
    }

    public static final class layout {
        public static int main = 2130903040;
        public static int status_bar_ongoing_event_progress_bar = 2130903041;
        public static int tapjoy_featured_app_web_view = 2130903042;
        public static int tapjoy_offers_web_view = 2130903043;
        public static int videoplayer = 2130903044;
    }

    public static final class raw {
        public static int properties = 2130968576;
    }

    public static final class string {
        public static int app_name = 2131034159;
        public static int data_restored = 2131034117;
        public static int exit_prompt_button_cancel = 2131034115;
        public static int exit_prompt_button_exit = 2131034114;
        public static int exit_prompt_message = 2131034113;
        public static int exit_prompt_title = 2131034112;
        public static int invalid_signature = 2131034116;
        public static int kilobytes_per_second = 2131034149;
        public static int notification_download_complete = 2131034129;
        public static int notification_download_failed = 2131034130;
        public static int state_completed = 2131034136;
        public static int state_connecting = 2131034134;
        public static int state_downloading = 2131034135;
        public static int state_failed = 2131034148;
        public static int state_failed_cancelled = 2131034147;
        public static int state_failed_fetching_url = 2131034145;
        public static int state_failed_sdcard_full = 2131034146;
        public static int state_failed_unlicensed = 2131034144;
        public static int state_fetching_url = 2131034133;
        public static int state_idle = 2131034132;
        public static int state_paused_by_request = 2131034139;
        public static int state_paused_need_cellular_permission = 2131034140;
        public static int state_paused_network_setup_failure = 2131034138;
        public static int state_paused_network_unavailable = 2131034137;
        public static int state_paused_roaming = 2131034142;
        public static int state_paused_sdcard_unavailable = 2131034143;
        public static int state_paused_wifi_disabled = 2131034141;
        public static int state_unknown = 2131034131;
        public static int text_button_cancel = 2131034127;
        public static int text_button_cancel_verify = 2131034128;
        public static int text_button_pause = 2131034125;
        public static int text_button_resume = 2131034126;
        public static int text_button_resume_cellular = 2131034120;
        public static int text_button_wifi_settings = 2131034121;
        public static int text_paused_cellular = 2131034118;
        public static int text_paused_cellular_2 = 2131034119;
        public static int text_validation_complete = 2131034123;
        public static int text_validation_failed = 2131034124;
        public static int text_verifying_download = 2131034122;
        public static int time_remaining = 2131034150;
        public static int time_remaining_notification = 2131034151;
        public static int upgrade_always = 2131034157;
        public static int upgrade_button_exit = 2131034155;
        public static int upgrade_button_launch = 2131034154;
        public static int upgrade_button_upgrade = 2131034153;
        public static int upgrade_force = 2131034156;
        public static int upgrade_once = 2131034158;
        public static int upgrade_title = 2131034152;
    }

    public static final class style {
        public static int ButtonBackground = 2131099652;
        public static int NotificationText = 2131099649;
        public static int NotificationTextShadow = 2131099650;
        public static int NotificationTitle = 2131099651;
        public static int VideoFullScreen = 2131099648;
    }
}
