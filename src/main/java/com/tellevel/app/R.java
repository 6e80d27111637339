package com.tellevel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_monochrome = 2131034119;
        public static int ic_moon = 2131034120;
        public static int ic_notification = 2131034121;
        public static int ic_open_in_browser = 2131034122;
        public static int ic_sun = 2131034123;
        public static int logo_circle = 2131034124;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int channel_new_articles = 2131361801;
        public static int channel_new_articles_desc = 2131361802;

        private string() {}
    }

    public static final class style {
        public static int Theme_TelleVel = 2131427336;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_background = 2130903044;
        public static int window_background = 2130903049;

        private color() {}
    }
}
