package com.fennovo.port;

public final class R {
    public static final class xml {
        public static final int game_mode_config = 2130968576;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_background = 2130837505;
        public static final int ic_launcher_black = 2130837506;
        public static final int ic_launcher_black_background = 2130837507;
        public static final int ic_launcher_black_foreground = 2130837508;
        public static final int ic_launcher_foreground = 2130837509;
        public static final int ic_launcher_layer = 2130837510;
        public static final int ic_launcher_red = 2130837511;
        public static final int ic_launcher_red_background = 2130837512;
        public static final int ic_launcher_red_foreground = 2130837513;
    }

    public static final class color {
        public static final int icon_background = 2130771968;
    }
}
