package jp.co.brasatra;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorDefault = 2130968618;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 2131099769;

        public static final int ic_launcher_foreground = 2131099770;

        public static final int icon = 2131099775;

        public static final int icon_s = 2131099776;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131230724;
    }

    public static final class string {
        private string() {}

        public static final int app_id = 2131492892;

        public static final int app_name = 2131492894;

        public static final int default_notification_channel_id = 2131492920;

        public static final int default_notification_channel_name = 2131492921;

        public static final int default_web_client_id = 2131492922;

        public static final int firebase_database_url = 2131492924;

        public static final int gcm_defaultSenderId = 2131492929;

        public static final int google_api_key = 2131492930;

        public static final int google_app_id = 2131492931;

        public static final int google_crash_reporting_api_key = 2131492932;

        public static final int google_storage_bucket = 2131492933;

        public static final int project_id = 2131492935;

        public static final int scheme = 2131492936;

        public static final int scheme_main = 2131492937;
    }

    public static final class style {
        private style() {}

        public static final int Theme_AppCompat_NoActionBar_FullScreen = 2131558665;
    }
}
