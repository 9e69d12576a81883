package com.nornetec.lyricoverlay;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f080091;
        public static int ic_launcher_fg = 0x7f080092;
        public static int ic_lyrics = 0x7f080093;
    }

    public static final class id {
        private id() {}
        public static int start = 0x7f090195;
        public static int identify = 0x7f0900c5;
        public static int status = 0x7f09019b;
        public static int listen_mode = 0x7f0900dc;
        public static int capture = 0x7f09005d;
        public static int manual = 0x7f0900e1;
        public static int manual_go = 0x7f0900e2;
        public static int settings = 0x7f09017d;
        public static int perm_notif = 0x7f09014c;
        public static int perm_overlay = 0x7f09014d;
        public static int perm_battery = 0x7f09014a;
        public static int perm_mic = 0x7f09014b;
        public static int lyrics = 0x7f0900df;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int channel_name = 0x7f10002c;
        public static int channel_desc = 0x7f10002b;
        public static int settings = 0x7f1000aa;
    }

    public static final class style {
        private style() {}
        public static int Theme_LyricOverlay = 0x7f11024c;
        public static int Theme_LyricOverlay_Transparent = 0x7f11024d;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
        public static int preferences = 0x7f130001;
    }

    public static final class array {
        private array() {}
        public static int delay_names = 0x7f030002;
        public static int delay_values = 0x7f030003;
        public static int script_names = 0x7f030008;
        public static int script_values = 0x7f030009;
        public static int country_names = 0x7f030000;
        public static int country_values = 0x7f030001;
        public static int reid_names = 0x7f030006;
        public static int reid_values = 0x7f030007;
        public static int pos_names = 0x7f030004;
        public static int pos_values = 0x7f030005;
    }
}
