package com.melnelia.newaudiotruyen;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 0x7f0800f7;

        public static int ic_launcher_round = 0x7f0800f8;

        public static int launch_background = 0x7f080108;

        private drawable() {}
    }
    public static final class id {
        public static int ad_advertiser = 0x7f0a004d;

        public static int ad_app_icon = 0x7f0a004e;

        public static int ad_attribution = 0x7f0a004f;

        public static int ad_body = 0x7f0a0050;

        public static int ad_call_to_action = 0x7f0a0051;

        public static int ad_headline = 0x7f0a0052;

        public static int ad_media = 0x7f0a0053;

        public static int ad_price = 0x7f0a0055;

        public static int ad_stars = 0x7f0a0056;

        public static int ad_store = 0x7f0a0057;

        public static int textmsg = 0x7f0a0251;

        private id() {}
    }
    public static final class layout {
        public static int dialog_view = 0x7f0d0031;

        public static int my_native_ad = 0x7f0d0077;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;

        public static int ic_launcher_round = 0x7f100001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f130024;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f130037;

        public static int default_web_client_id = 0x7f13004e;

        public static int firebase_database_url = 0x7f130095;

        public static int gcm_defaultSenderId = 0x7f130096;

        public static int google_api_key = 0x7f13009a;

        public static int google_app_id = 0x7f13009b;

        public static int google_crash_reporting_api_key = 0x7f13009c;

        public static int google_storage_bucket = 0x7f13009d;

        public static int project_id = 0x7f13010e;

        private string() {}
    }
    public static final class style {
        public static int LaunchTheme = 0x7f140134;

        public static int NormalTheme = 0x7f140148;

        private style() {}
    }
}
