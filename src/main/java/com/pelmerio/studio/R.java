package com.pelmerio.studio;

public final class R {
    public static final class drawable {
        public static final int ic_stat_music = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class xml {
        public static final int automotive_app_desc = 0x7f030000;
    }
}
