package com.briletia.tap.blast.match3.puzzle.resources;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0e0021;

        private string() {}
    }

    public static final class drawable {
        public static final int icon_notification = 0x7f07008d;

        private drawable() {}
    }
}
