package com.dravator.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090002;
        public static int accessibility_description = 0x7f090000;
        public static int notification_title = 0x7f09003c;
        public static int notification_text = 0x7f09003b;
        public static int notification_channel_name = 0x7f09003a;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_background = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int dark_bg = 0x7f020008;
        public static int bubble_bg = 0x7f020003;
        public static int accent_purple = 0x7f020000;
        public static int confirm_green = 0x7f020007;
        public static int cancel_red = 0x7f020006;
        public static int text_secondary = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lowercase = 0x7f0a0008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
