package com.ixmezo.bcreign.lib;

public final class R {

    public static final class drawable {
        @SuppressWarnings("unused")
        public static final int ic_launcher=0x7f020107;
    }

    public static final class string {
        @SuppressWarnings("unused")
        public static final int app_name=0x7f0900b9;
    }
}
