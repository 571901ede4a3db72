package com.fenvolin.lib.router;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        /**
         * 名称
         */
        public static final int app_name = 0x16020000;
    }
}
