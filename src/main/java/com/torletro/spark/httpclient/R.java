package com.torletro.spark.httpclient;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02004c;
    }
}
