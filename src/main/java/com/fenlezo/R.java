package com.fenlezo;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;
        public static int clear_logs = 2131361802;
        public static int connect = 2131361805;
        public static int copy_logs = 2131361806;
        public static int disconnect = 2131361811;
        public static int import_key = 2131361816;
        public static int logs = 2131361828;
        public static int tile_vpn_connected = 2131361896;
        public static int tile_vpn_disconnected = 2131361897;
        public static int tile_vpn_label = 2131361898;

        private string() {}
    }

    public static final class drawable {
        public static int bg_app = 2130968576;
        public static int guide_connect = 2130968577;
        public static int guide_import_key = 2130968578;
        public static int guide_logs = 2130968579;
        public static int guide_routing = 2130968580;
        public static int ic_de_flag = 2130968587;
        public static int ic_guyfawkes = 2130968588;
        public static int ic_master = 2130968589;
        public static int ic_putin = 2130968590;
        public static int ic_ru_flag = 2130968591;
        public static int ic_sber = 2130968592;
        public static int ic_settings = 2130968593;
        public static int ic_smartphone = 2130968594;
        public static int ic_speedometer = 2130968595;
        public static int ic_tile_logo = 2130968596;
        public static int ic_vpn_key = 2130968597;
        public static int ic_wizard_bgdata = 2130968598;
        public static int ic_wizard_camera = 2130968599;
        public static int ic_wizard_done = 2130968600;
        public static int ic_wizard_notify = 2130968601;
        public static int ic_wizard_vpn = 2130968602;
        public static int ic_youtube = 2130968603;
        public static int tv_banner = 2130968617;
        public static int update_guide = 2130968618;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_qr_scanner = 2131165184;

        private layout() {}
    }

    public static final class id {
        public static int barcode_scanner = 2131034152;

        private id() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {}
    }

    public static final class style {
        public static int Theme_FenleZo = 2131427336;

        private style() {}
    }
}
