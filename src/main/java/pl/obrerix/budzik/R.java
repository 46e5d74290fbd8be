package pl.obrerix.budzik;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2130837506;
        public static int primary = 2130837511;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_alarm = 2130968576;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alarm_channel_description = 2131296256;
        public static int alarm_channel_name = 2131296257;
        public static int app_name = 2131296259;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Budzik = 2131361797;
        public static int Theme_Budzik_Alarm = 2131361798;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }
}
