package com.daltedex.telecom;

public final class R {
    public static final class attr {
    }

    public static final class color {
    }

    public static final class drawable {
    }

    public static final class id {
        public static final int auto = 2131689533;
        public static final int none = 2131689508;
    }

    public static final class integer {
    }

    public static final class string {
        public static final int app_name = 2131296290;
        public static final int bibi_app_name = 2131296293;
        public static final int ga_trackingId = 2131296298;
        public static final int gcm_defaultSenderId = 2131296299;
        public static final int google_app_id = 2131296300;
    }

    public static final class styleable {
    }

    public static final class xml {
        public static final int global_tracker = 2131165185;
    }
}
