package io.valnevo.network;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 2131165353;
        public static final int ic_launcher_foreground = 2131165354;
    }
    public static final class string {
        private string() {}
        public static final int network_name = 2131689654;
    }
    public static final class xml {
        private xml() {}
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886082;
    }
}
