package rs.lorvoro.app;

/** App resource IDs (mirrors generated R from Android build). */
public final class R {
    private R() {}

    public static final class color {
        public static int lorvoro_red = 0x7f020006;
        public static int lorvoro_red_dark = 0x7f020007;
        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_foreground = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int header_illustration = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int app_subtitle = 0x7f090002;
        public static int tab_latest = 0x7f09005e;
        public static int tab_culture = 0x7f09005d;
        public static int tab_serbia = 0x7f09005f;
        public static int tab_sport = 0x7f090060;
        public static int loading_news = 0x7f090015;
        public static int error_loading = 0x7f09000f;
        public static int error_loading_latest_showing_cached = 0x7f090010;
        public static int no_news_in_category = 0x7f090051;
        public static int load_more = 0x7f090014;
        public static int try_again = 0x7f090064;
        public static int header_illustration_desc = 0x7f090011;
        public static int refresh_desc = 0x7f090055;
        public static int more_info = 0x7f09004f;

        private string() {}
    }

    public static final class style {
        public static int Theme_LorvoroApp = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
