package vn.dranonia.game;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int blocked_link = 0x7f040001;
        public static final int cancel = 0x7f040002;
        public static final int exit = 0x7f040003;
        public static final int exit_message = 0x7f040004;
        public static final int exit_title = 0x7f040005;
        public static final int interface_message = 0x7f040006;
        public static final int loading_message = 0x7f040007;
        public static final int loading_title = 0x7f040008;
        public static final int network_message = 0x7f040009;
        public static final int network_title = 0x7f04000a;
        public static final int no_browser = 0x7f04000b;
        public static final int open = 0x7f04000c;
        public static final int open_browser = 0x7f04000d;
        public static final int outside_title = 0x7f04000e;
        public static final int retry = 0x7f04000f;
        public static final int server_message = 0x7f040010;
        public static final int slow_message = 0x7f040011;
        public static final int ssl_message = 0x7f040012;
        public static final int stay = 0x7f040013;
        public static final int waking_message = 0x7f040014;
        public static final int webview_message = 0x7f040015;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_foreground = 0x7f020000;
        public static final int ic_launcher_art = 0x7f020001;
    }

    public static final class color {
        public static final int brand_blue = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
