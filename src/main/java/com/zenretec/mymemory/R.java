package com.zenretec.mymemory;

/** Resource ID constants. */
public final class R {
    private R() {
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;
        public static int shortcuts = 0x7f040001;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_memory = 0x7f010000;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class string {
        public static int shortcut_talk = 0x7f020001;

        private string() {
        }
    }
}
