package com.galtaro.player;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int player_primary = 2131099725;
        public static int player_selected = 2131099726;
        public static int player_panel = 2131099724;
        public static int player_surface = 2131099727;
        public static int player_foreground = 2131099723;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class xml {
        private xml() {
        }

        public static int network = 2131886080;
    }
}
