package org.telnefen.picolarium;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int picolarium_logo = 2131492864;
        public static int picolarium_logos = 2131492865;
        public static int picolarium_logos_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Picolarium = 2131624202;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_splash = 2131427356;

        private layout() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034200;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131558427;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165272;
        public static int ic_launcher_foreground = 2131165273;
        public static int picolarium_logos_background = 2131165286;

        private drawable() {
        }
    }

    public static final class id {
        public static int continueButton = 2131230793;
        public static int exitButton = 2131230802;
        public static int loadingSpinner = 2131230820;
        public static int normalSplash = 2131230827;
        public static int warningOverlay = 2131230898;

        private id() {
        }
    }
}
