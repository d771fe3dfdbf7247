package ng.boba.keyboard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_ask_boba = 2131099669;
    }

    public static final class string {
        private string() {}

        public static int ask_boba = 2131492866;
        public static int boba_get_app_url = 2131492867;
        public static int boba_main_package = 2131492868;
        public static int keyboard_name = 2131492895;
        public static int keyboard_subtype = 2131492896;
    }

    public static final class xml {
        private xml() {}

        public static int method = 2131689472;
    }
}
