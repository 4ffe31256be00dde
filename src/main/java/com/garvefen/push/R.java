package com.garvefen.push;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_action_copy = 2131165339;
        public static int ic_action_read = 2131165340;
        public static int ic_action_reply = 2131165341;
        public static int ic_stat_bahari = 2131165363;

        private drawable() {}
    }
}
