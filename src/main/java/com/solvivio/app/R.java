package com.solvivio.app;

/** The app's resource ids. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        // google-services resource values
        public static int gcm_defaultSenderId = 2131361824;
        public static int google_api_key = 2131361825;
        public static int google_app_id = 2131361826;
        public static int google_crash_reporting_api_key = 2131361827;
        public static int google_storage_bucket = 2131361828;
        public static int project_id = 2131361890;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}
        public static int Theme_Solvivio = 2131427338;
    }
}
