package com.velvitix.game.fireborne;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_banner = 2131165269;

        private drawable() {
        }
    }

    public static final class integer {
        public static int com_vk_sdk_AppId = 2131296261;
        public static int line_channel_id = 2131296267;
        public static int msdk_application_id = 2131296297;
        private integer() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689505;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689525;
        public static int default_web_client_id = 2131689573;
        public static int facebook_app_id = 2131689578;
        public static int facebook_client_token = 2131689579;
        public static int fb_login_protocol_scheme = 2131689583;
        public static int game_package_name = 2131689585;
        public static int game_services_oauth_client_id = 2131689586;
        public static int game_services_project_id = 2131689587;
        public static int game_view_content_description = 2131689588;
        public static int gcm_defaultSenderId = 2131689591;
        public static int google_api_key = 2131689592;
        public static int google_app_id = 2131689593;
        public static int google_client_id = 2131689594;
        public static int google_crash_reporting_api_key = 2131689595;
        public static int google_storage_bucket = 2131689596;
        public static int hms_client_appid = 2131689598;
        public static int hms_client_cpid = 2131689599;
        public static int msdk_push_beepost_key = 2131689639;
        public static int msdk_variant_property = 2131689641;
        public static int project_id = 2131689685;
        public static int tiktok_client_key = 2131689691;
        public static int twitter_key = 2131689693;
        public static int twitter_secret = 2131689695;

        private string() {
        }
    }

}
