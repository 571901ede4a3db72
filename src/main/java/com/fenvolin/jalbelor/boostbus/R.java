package com.fenvolin.jalbelor.boostbus;

public final class R {

    public static final class string {
        public static final int app_name = 0x16020000;
    }

    public static final class anim {
        public static final int fade_in = 0x16010000;

        public static final int fade_out = 0x16010001;

        public static final int slide_bottom_in = 0x16010002;

        public static final int slide_bottom_out = 0x16010003;

        public static final int slide_left_in = 0x16010004;

        public static final int slide_left_out = 0x16010005;

        public static final int slide_right_in = 0x16010006;

        public static final int slide_right_out = 0x16010007;

        public static final int slide_top_in = 0x16010008;

        public static final int slide_top_out = 0x16010009;
    }
}
