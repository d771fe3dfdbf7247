package ng.boba.keyboardapp;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;
        public static int ic_launcher_round = 2131361795;
    }

    public static final class string {
        private string() {}

        public static int boba_get_app_url = 2131492867;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131492869;
        public static int com_google_firebase_crashlytics_version_control_info = 2131492870;
        public static int default_web_client_id = 2131492889;
        public static int gcm_defaultSenderId = 2131492890;
        public static int google_api_key = 2131492891;
        public static int google_app_id = 2131492892;
        public static int google_crash_reporting_api_key = 2131492893;
        public static int google_storage_bucket = 2131492894;
        public static int project_id = 2131492897;
    }
}
