package hu.belvator.rustproba;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=0x7f050043;
        public static int belvator_red=0x7f05003e;
        public static int belvator_red_dark=0x7f05003f;
        public static int gm_window_bg=0x7f050040;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_proba=0x7f070072;
        public static int ic_stat_belvator=0x7f070073;
        public static int ic_stat_notify=0x7f070074;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_monochrome=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
    }

    public static final class raw {
        private raw() {}

        public static int keep=0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId=0x7f0e0036;
        public static int google_api_key=0x7f0e0037;
        public static int google_app_id=0x7f0e0038;
        public static int google_storage_bucket=0x7f0e0039;
        public static int project_id=0x7f0e003a;
        public static int ptt_accessibility_label=0x7f0e003c;
        public static int ptt_accessibility_desc=0x7f0e003b;
        public static int support_accessibility_label=0x7f0e0040;
        public static int support_accessibility_desc=0x7f0e003f;
    }

    public static final class style {
        private style() {}

        public static int Theme_Belvator_Launch=0x7f0f010a;
        public static int Theme_Belvator_Login=0x7f0f010b;
        public static int Theme_Belvator_Main=0x7f0f010c;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths=0x7f110000;
        public static int network_security_config=0x7f110001;
        public static int ptt_accessibility=0x7f110002;
        public static int support_accessibility=0x7f110003;
    }
}
