package com.pelrenia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034207;
        public static int st_bg = 2131034875;
        public static int st_bg_muted = 2131034876;
        public static int st_brand = 2131034877;
        public static int st_brand_soft = 2131034878;
        public static int st_danger = 2131034879;
        public static int st_primary = 2131034880;
        public static int st_text = 2131034881;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int update_later = 2131689639;
        public static int update_message = 2131689640;
        public static int update_now = 2131689641;
        public static int update_title = 2131689642;
        public static int updating = 2131689643;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PelreNia = 2131755633;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
