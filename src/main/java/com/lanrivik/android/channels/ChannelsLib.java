/*
 * Declares JavaCPP bindings to a native channels library and its cgo-exported types, mirroring
 * mpv's stream callback struct, its function-pointer members and several callback signatures as
 * Java classes. Struct-like classes expose each field through a native getter and a setter that
 * returns the wrapper for chaining. Static natives then take these types: hdhr_init and hls_init
 * receive an mpv_stream_cb_info, and most other calls take an opaque stream handle of the void*
 * type that the parent's hdhr_stream_for_url and hls_stream_for_url return. Each nested class
 * loads the native library in its own static block before any of its natives run.
 */
package com.lanrivik.android.channels;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Opaque;

/**
 * Extending libchannels makes the parent's static natives, such as hls_open and
 * hdhr_stream_for_url, callable through ChannelsLib as well.
 */
public class ChannelsLib extends libchannels {
    /**
     * Callback type for mpv's open step; it gets the user data pointer, the URI as a char* and the
     * info struct to fill in, and returns an int status.
     */
    public static class mpv_stream_cb_open_ro_fn extends FunctionPointer {
        static { Loader.load(); }
        /**
         * Wraps a native function address that already exists; calling call() then runs that
         * native function.
         */
        public    mpv_stream_cb_open_ro_fn(Pointer p) { super(p); }
        /**
         * Used by subclasses that override call(): allocate builds a native thunk that forwards
         * into this object's call(), and the Java object must stay strongly reachable while native
         * code may still invoke it.
         */
        protected mpv_stream_cb_open_ro_fn() { allocate(); }
        private native void allocate();
        public native int call(Pointer first, @Cast("char*") BytePointer second, ChannelsLib.mpv_stream_cb_info third);
    }

    public static class mpv_stream_cb_info extends Pointer {
        static { Loader.load(); }
        public mpv_stream_cb_info() { super((Pointer)null); allocate(); }
        /**
         * Allocates a contiguous native array of size structs; getPointer and position index into
         * it.
         */
        public mpv_stream_cb_info(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocate();
        private native void allocateArray(long size);
        /**
         * Builds a new wrapper on the same address, so this object's position is left as is; with
         * position 1 and i = 2 the result points at element 3.
         */
        @Override public ChannelsLib.mpv_stream_cb_info getPointer(long i) {
            return new ChannelsLib.mpv_stream_cb_info(this).position(position + i);
        }
        /**
         * Changes the position of this object itself and returns it, narrowed to the subclass type
         * for chaining.
         */
        @Override public ChannelsLib.mpv_stream_cb_info position(long position) {
            return (ChannelsLib.mpv_stream_cb_info)super.position(position);
        }

        public mpv_stream_cb_info(Pointer p) { super(p); }

        /**
         * Each getter reads a struct field and each setter writes it and returns this; the
         * function-pointer fields below follow the same pattern.
         */
        public native Pointer cookie(); public native ChannelsLib.mpv_stream_cb_info cookie(Pointer cookie);
        public native ChannelsLib.mpv_stream_cb_read_fn read_fn(); public native ChannelsLib.mpv_stream_cb_info read_fn(ChannelsLib.mpv_stream_cb_read_fn read_fn);
        public native ChannelsLib.mpv_stream_cb_seek_fn seek_fn(); public native ChannelsLib.mpv_stream_cb_info seek_fn(ChannelsLib.mpv_stream_cb_seek_fn seek_fn);
        public native ChannelsLib.mpv_stream_cb_size_fn size_fn(); public native ChannelsLib.mpv_stream_cb_info size_fn(ChannelsLib.mpv_stream_cb_size_fn size_fn);
        public native ChannelsLib.mpv_stream_cb_close_fn close_fn(); public native ChannelsLib.mpv_stream_cb_info close_fn(ChannelsLib.mpv_stream_cb_close_fn close_fn);
        public native ChannelsLib.mpv_stream_cb_cancel_fn cancel_fn(); public native ChannelsLib.mpv_stream_cb_info cancel_fn(ChannelsLib.mpv_stream_cb_cancel_fn cancel_fn);
        public native ChannelsLib.mpv_stream_cb_seek_time_fn seek_time_fn(); public native ChannelsLib.mpv_stream_cb_info seek_time_fn(ChannelsLib.mpv_stream_cb_seek_time_fn seek_time_fn);
    }

    public static class mpv_stream_cb_cancel_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_cancel_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_cancel_fn() { allocate(); }
        private native void allocate();
        /**
         * Receives only the cookie pointer and returns nothing, the same shape as close_fn.
         */
        public native void call(Pointer first);
    }

    public static class mpv_stream_cb_close_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_close_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_close_fn() { allocate(); }
        private native void allocate();
        public native void call(Pointer first);
    }

    public static class mpv_stream_cb_size_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_size_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_size_fn() { allocate(); }
        private native void allocate();
        /**
         * The int64_t result arrives as a Java long with no conversion.
         */
        @Cast("int64_t") public native long call(Pointer first);
    }

    public static class mpv_stream_cb_seek_time_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_seek_time_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_seek_time_fn() { allocate(); }
        private native void allocate();
        /**
         * Both the argument and the result are 64-bit values carried as Java longs.
         */
        @Cast("int64_t") public native long call(Pointer first, @Cast("int64_t") long second);
    }

    public static class mpv_stream_cb_seek_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_seek_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_seek_fn() { allocate(); }
        private native void allocate();
        /**
         * Same signature as seek_time_fn, but a distinct class, so each can be stored only in its
         * own field of mpv_stream_cb_info.
         */
        @Cast("int64_t") public native long call(Pointer first, @Cast("int64_t") long second);
    }

    public static class mpv_stream_cb_read_fn extends FunctionPointer {
        static { Loader.load(); }
        public    mpv_stream_cb_read_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_read_fn() { allocate(); }
        private native void allocate();
        /**
         * The uint64_t length is passed as a signed Java long, so any value above Long.MAX_VALUE
         * would show up as negative on the Java side.
         */
        @Cast("int64_t") public native long call(Pointer first, @Cast("char*") BytePointer second, @Cast("uint64_t") long third);
    }

    /**
     * Java view of the cgo slice header: a data pointer plus length and capacity counts. Like the
     * other struct wrappers, it can be allocated singly or as an array.
     */
    public static class GoSlice extends Pointer {
        static { Loader.load(); }
        public GoSlice() { super((Pointer)null); allocate(); }
        public GoSlice(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public ChannelsLib.GoSlice getPointer(long i) {
            return new ChannelsLib.GoSlice(this).position(position + i);
        }
        @Override public ChannelsLib.GoSlice position(long position) {
            return (ChannelsLib.GoSlice)super.position(position);
        }

        //the actual data for the slice, packed as a Pointer so you can then cast it into whatever
        public native Pointer data(); public native ChannelsLib.GoSlice data(Pointer data);
        //length of the slice (number of valid elements)
        public native @Cast("GoInt") int len(); public native ChannelsLib.GoSlice len(int len);
        //capacity of the slice (max number of elements before a realloc has to occur)
        public native @Cast("GoInt") int cap(); public native ChannelsLib.GoSlice cap(int cap);

        /**
         * Wraps slice headers that already live in native memory, for example ones returned by
         * native calls.
         */
        public GoSlice(Pointer p) { super(p); }
    }

    /**
     * Struct with two untyped pointer fields; both are exposed only as raw Pointers.
     */
    public static class GoInterface extends Pointer {
        static { Loader.load(); }
        public GoInterface() { super((Pointer)null); allocate(); }
        public GoInterface(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public ChannelsLib.GoInterface getPointer(long i) {
            return new ChannelsLib.GoInterface(this).position(position + i);
        }
        @Override public ChannelsLib.GoInterface position(long position) {
            return (ChannelsLib.GoInterface)super.position(position);
        }

        public native Pointer t(); public native ChannelsLib.GoInterface t(Pointer t);
        public native Pointer v(); public native ChannelsLib.GoInterface v(Pointer v);

        public GoInterface(Pointer p) { super(p); }
    }

    /**
     * Opaque and mapped to void, so there is no allocate; instances only wrap addresses from
     * native code, and the no-arg form holds null.
     */
    @Namespace @Name("void") @Opaque public static class GoChan extends Pointer {
        public GoChan() { super((Pointer)null); }
        public GoChan(Pointer pointer) { super(pointer); }
    }

    @Namespace @Name("void") @Opaque public static class GoMap extends Pointer {
        public GoMap() { super((Pointer)null); }
        public GoMap(Pointer pointer) { super(pointer); }
    }

    /**
     * Callback taking a const char* message; instances go to libchannels_register_log_sink.
     */
    public static class logSink extends FunctionPointer {
        static { Loader.load(); }
        public    logSink(Pointer p) { super(p); }
        protected logSink() { allocate(); }
        private native void allocate();
        public native void call(@Cast("const char*") BytePointer msg);
    }
    /**
     * Callback taking one handle pointer; instances go to hdhr_register_buffer_full_handler.
     */
    public static class hdhrBufferFull extends FunctionPointer {
        static { Loader.load(); }
        public    hdhrBufferFull(Pointer p) { super(p); }
        protected hdhrBufferFull() { allocate(); }
        private native void allocate();
        public native void call(Pointer handle);
    }
    public static class dvbPacketHandler extends FunctionPointer {
        static { Loader.load(); }
        public    dvbPacketHandler(Pointer p) { super(p); }
        protected dvbPacketHandler() { allocate(); }
        private native void allocate();
        /**
         * The packet bytes arrive as a BytePointer with no length argument, so the reader must
         * know how many bytes are valid.
         */
        public native void call(Pointer first, @Cast("const uint8_t*") BytePointer second);
    }

    /**
     * Java view of a cgo string: a byte pointer p and a byte count n, because Go strings carry
     * their length instead of a trailing NUL.
     */
    public static class _GoString_ extends Pointer {
        static { Loader.load(); }
        public _GoString_() { super((Pointer)null); allocate(); }
        public _GoString_(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public ChannelsLib._GoString_ getPointer(long i) {
            return new ChannelsLib._GoString_(this).position(position + i);
        }
        @Override public ChannelsLib._GoString_ position(long position) {
            return (ChannelsLib._GoString_)super.position(position);
        }

        public native @Cast("const char*") BytePointer p(); public native ChannelsLib._GoString_ p(BytePointer p);
        /**
         * The ptrdiff_t length is carried as a Java long.
         */
        public native @Cast("ptrdiff_t") long n(); public native ChannelsLib._GoString_ n(long n);

        public _GoString_(Pointer p) { super(p); }
    }

    static { Loader.load(); }


    // void hdhr_init(mpv_stream_cb_info *p0);
    @NoException public static native void hdhr_init(mpv_stream_cb_info cb);

    // bool hdhr_recent_signal_errors(void *p0);
    @NoException public static native @Cast("_Bool") boolean hdhr_recent_signal_errors(Pointer stream);

    // bool hdhr_recent_network_errors(void *p0);
    @NoException public static native @Cast("_Bool") boolean hdhr_recent_network_errors(Pointer stream);

    // time_t hdhr_available_time(void *p0);
    @NoException public static native @Cast("time_t") long hdhr_available_time(Pointer stream);

    // char* hdhr_last_signal_stats(void *p0);
    @NoException public static native @Cast("char*") BytePointer hdhr_last_signal_stats(Pointer stream);

    // char* hdhr_get_last_error(void *p0);
    @NoException public static native @Cast("char*") BytePointer hdhr_get_last_error(Pointer stream);

    /**
     * Takes a FunctionPointer, so a Java subclass with its own call() can be passed here; it needs
     * a strong reference held for as long as native code may call it back.
     */
    @NoException public static native void hdhr_register_buffer_full_handler(ChannelsLib.hdhrBufferFull callback);


    /**
     * Takes the same mpv_stream_cb_info struct type as hdhr_init.
     */
    @NoException public static native void hls_init(mpv_stream_cb_info cb);
    @NoException public static native void hls_clear_cache();
    /**
     * The int64_t count goes across as a Java long, and the C _Bool result comes back as a Java
     * boolean.
     */
    @NoException public static native @Cast("_Bool") boolean hls_clean_old_cache(@Cast("int64_t") long keepLast);
    @NoException public static native void hls_register_android_logging();
    /**
     * The char* comes back as a BytePointer; read its text with getString().
     */
    @NoException public static native @Cast("char*") BytePointer hls_stats_json(Pointer stream);
    @NoException public static native @Cast("char*") BytePointer hls_stack_trace();
    @NoException public static native @Cast("char*") BytePointer hls_get_last_error(Pointer stream);


    // long hls_cache_size();
    @NoException public static native @Cast("int64_t") long hls_cache_size();

    // long hls_set_cache_size(void *p0,long p1);
    @NoException public static native @Cast("int64_t") long hls_set_cache_size(Pointer stream, @Cast("int64_t") long size);

    // long hls_set_mode_wifi(void *p0);
    @NoException public static native @Cast("int64_t") long hls_set_mode_wifi(Pointer stream);

    // long hls_set_mode_cellular(void *p0);
    @NoException public static native @Cast("int64_t") long hls_set_mode_cellular(Pointer stream);

    // void libchannels_register_log_sink(logSink p0);
    @NoException public static native void libchannels_register_log_sink(ChannelsLib.logSink sinkFunc);
}
