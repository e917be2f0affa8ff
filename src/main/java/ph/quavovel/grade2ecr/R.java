package ph.quavovel.grade2ecr;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_logo = 2130968576;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {}
    }
}
