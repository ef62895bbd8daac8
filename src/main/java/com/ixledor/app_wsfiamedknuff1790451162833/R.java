package com.ixledor.app_wsfiamedknuff1790451162833;

public final class R {
    public static final class mipmap {
        public static final int ixledor_generated_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int ixledor_generated_launcher_art = 0x7f010001;
        public static final int generated_app_icon = 0x7f010000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int display_text = 0x7f030001;
    }
}
