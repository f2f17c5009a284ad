package uz.daymarket.rackcapture;

public final class R {
    private R() {}
    public static final class raw {
        private raw() {}
        public static int rack_ca = 0x7f0c0000;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f07004f;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppThemeBase = 0x7f0e0006;
    }
}
