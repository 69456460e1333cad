package com.torletro.spark.mediashare.kernel;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02004c;
    }
    public static final class layout {
        public static final int main=0x7f030009;
    }
    public static final class string {
        public static final int app_name=0x7f05004c;
        public static final int hello=0x7f05004e;
    }
}
