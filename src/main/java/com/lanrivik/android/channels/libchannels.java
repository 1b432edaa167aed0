package com.lanrivik.android.channels;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * Tells the JavaCPP builder to parse these headers, generate ChannelsLib from them, and link the
 * "channels" library. includepath is resolved relative to the build's working directory.
 */
@Properties(
        value = @Platform(
                cinclude = {
                        "<libchannels.h>",
                        "<mpv/stream_cb.h>"
                },
                compiler = "fastfpu",
                includepath = "../../../../vendor/dst/arm/include",
                link = "channels"
        ),
        target = "com.lanrivik.android.channels.ChannelsLib"
)
public class libchannels implements InfoMapper {
    // Its natives are called before ChannelsLib is touched: load the library (jniChannelsLib) here too.
    static { Loader.load(); }
    // ChannelsLib is written out in full, so the parser needs no extra mapping.
    public void map(InfoMap infoMap) {
    }

    // long hls_open(char *p0);
    @NoException public static native @Cast("int64_t") long hls_open(@Cast("char*") String url);

    // void* hls_stream_for_url(char *p0);
    @NoException public static native Pointer hls_stream_for_url(@Cast("char*") String url);
    // long hdhr_open(char *p0);
    @NoException public static native @Cast("int64_t") long hdhr_open(@Cast("char*") String url);
    // void* hdhr_stream_for_url(char *p0);

    @NoException public static native Pointer hdhr_stream_for_url(@Cast("char*") String url);

    // void hdhr_set_cache_root(char *p0);
    @NoException public static native void hdhr_set_cache_root(@Cast("char*") String url);

    // void hls_set_cache_root_parent(char *p0);
    @NoException public static native void hls_set_cache_root_parent(@Cast("char*") String url);

    // void hls_set_user_agent(char *p0);
    @NoException public static native void hls_set_user_agent(@Cast("char*") String userAgent);

    // The native buffer JavaCPP makes for each String argument lives only for the call, so native
    // code must copy any string it keeps.
    @NoException public static native void hls_log_to_directory(@Cast("char*") String directory);
}
