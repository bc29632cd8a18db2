package com.quarinia.reign;

public final class Settings {

    /**
     * Enables Activity transition animations
     */
    public static final boolean ANIMATIONS = false;

    public static final boolean SKIP_VALIDATION = false;

    public static final boolean DROP_DB_DATA = false;

    /**
     * 600,000 ms = 10 minutes.
     */
    public static final int GRAPH_BREAK_PERIOD_MILLIS = 600000;

    public static final class USE_MOCK {

        /**
         * Setting this to true forces the three flags below on. IXMEZO and BCSERVICE are not
         * tied to it.
         */
        private static final boolean MOCK_ALL = false;

        public static final boolean TORTEVAN = false || MOCK_ALL;
        public static final boolean USERDATA = false || MOCK_ALL;
        public static final boolean DATABASE = false || MOCK_ALL;

        public static final boolean IXMEZO = false;
        public static final boolean BCSERVICE = false;
    }
}
