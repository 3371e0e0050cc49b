package com.zenbevio.androidnotifications;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int msg_large_icon = 2131165379;
        public static int msg_small_icon = 2131165380;

        private drawable() {
        }
    }

}
