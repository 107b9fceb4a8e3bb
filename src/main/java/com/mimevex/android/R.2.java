package com.mimevex.android;

/**
 * Android resources compile to integers; these are grouped by category.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int splash_background_color = 0x7f030006;
    }

    public static final class drawable {
        private drawable() {}

        public static int mimevex_app_icon = 0x7f050001;
        public static int mimevex_logo = 0x7f050002;
        public static int mimevex_qris = 0x7f050003;
        public static int mimevex_splash_icon = 0x7f050004;
        public static int splash_background = 0x7f050018;
    }

    public static final class style {
        private style() {}

        public static int Theme_MimeVex = 0x7f0a000a;
    }
}
