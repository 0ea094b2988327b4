package com.valnetra.vrstation;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class font {
        public static int shab = 2131230720;

        private font() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035043;
        public static int purple_500 = 2131035044;
        public static int purple_700 = 2131035045;
        public static int teal_200 = 2131035058;
        public static int teal_700 = 2131035059;
        public static int white = 2131035064;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Vrstation = 2131821245;

        private style() {
        }
    }
}
