package com.telmelor.sfrec;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296259;
        public static int applied = 2131296260;
        public static int book_count = 2131296261;
        public static int cache_failed = 2131296262;
        public static int checking = 2131296270;
        public static int connected = 2131296273;
        public static int count_title = 2131296274;
        public static int disconnected = 2131296277;
        public static int empty_shelf = 2131296279;
        public static int host_group = 2131296280;
        public static int launch_group = 2131296283;
        public static int missing_app = 2131296284;
        public static int module_description = 2131296285;
        public static int offline_hint = 2131296288;
        public static int open_target = 2131296289;
        public static int pool = 2131296290;
        public static int refresh = 2131296293;
        public static int shelf_group = 2131296295;
        public static int shelf_hint = 2131296296;
        public static int shelf_off = 2131296297;
        public static int shelf_title = 2131296298;
        public static int skip_hint = 2131296299;
        public static int skip_splash = 2131296300;
        public static int sync = 2131296307;
        public static int unsupported = 2131296312;
        public static int version_hint = 2131296313;

        private string() {}
    }

    public static final class array {
        public static int xposedscope = 2130771968;

        private array() {}
    }

}
