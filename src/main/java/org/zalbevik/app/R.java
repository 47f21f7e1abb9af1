package org.zalbevik.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f0c0000;
    }
}
