/*
 * Exposes the libmpv C client API to Java through JavaCPP annotations on native methods, so that
 * each declaration here becomes a direct call into the native library. Integer constants copy
 * libmpv's enum values for error codes, event ids, data formats, end-of-file reasons and log
 * levels. Pointer subclasses give field access to native structs, and FunctionPointer subclasses
 * let Java code act as C callbacks. A client creates an mpv_handle, sets options, initializes it,
 * issues commands and property requests, and then reads results by polling mpv_wait_event and
 * wrapping each event's data pointer according to its event id.
 */
package io.mpv;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Opaque;

/**
 * Declares only static members and nested types, so it serves as a namespace and is never
 * instantiated. Each nested wrapper that declares constructors or native accessors runs
 * Loader.load() in its own static block, so it can be used before the outer class has initialized.
 */
public class MPVLib extends libmpv {

    /**
     * A plain Java constant that nothing in this class reads, so changing it changes no native
     * behaviour here.
     */
    public static final int MPV_ENABLE_DEPRECATED = 1;
    /**
     * Values returned by mpv_event_end_file.reason(); compare against these instead of hard-coding
     * the numbers.
     */
    public static final int MPV_END_FILE_REASON_EOF = 0;
    public static final int MPV_END_FILE_REASON_ERROR = 4;
    public static final int MPV_END_FILE_REASON_QUIT = 3;
    public static final int MPV_END_FILE_REASON_REDIRECT = 5;
    public static final int MPV_END_FILE_REASON_STOP = 2;
    /**
     * Every error code is negative and MPV_ERROR_SUCCESS is zero, so callers of the int-returning
     * functions can test result < 0 for failure and pass the code to mpv_error_string for a
     * readable message.
     */
    public static final int MPV_ERROR_AO_INIT_FAILED = -14;
    public static final int MPV_ERROR_COMMAND = -12;
    public static final int MPV_ERROR_EVENT_QUEUE_FULL = -1;
    public static final int MPV_ERROR_GENERIC = -20;
    public static final int MPV_ERROR_INVALID_PARAMETER = -4;
    public static final int MPV_ERROR_LOADING_FAILED = -13;
    public static final int MPV_ERROR_NOMEM = -2;
    public static final int MPV_ERROR_NOTHING_TO_PLAY = -16;
    public static final int MPV_ERROR_NOT_IMPLEMENTED = -19;
    public static final int MPV_ERROR_OPTION_ERROR = -7;
    public static final int MPV_ERROR_OPTION_FORMAT = -6;
    public static final int MPV_ERROR_OPTION_NOT_FOUND = -5;
    public static final int MPV_ERROR_PROPERTY_ERROR = -11;
    public static final int MPV_ERROR_PROPERTY_FORMAT = -9;
    public static final int MPV_ERROR_PROPERTY_NOT_FOUND = -8;
    public static final int MPV_ERROR_PROPERTY_UNAVAILABLE = -10;
    public static final int MPV_ERROR_SUCCESS = 0;
    public static final int MPV_ERROR_UNINITIALIZED = -3;
    public static final int MPV_ERROR_UNKNOWN_FORMAT = -17;
    public static final int MPV_ERROR_UNSUPPORTED = -18;
    public static final int MPV_ERROR_VO_INIT_FAILED = -15;
    /**
     * Values of mpv_event.event_id(). The id decides which wrapper fits event.data(): for example
     * MPV_EVENT_PROPERTY_CHANGE (22) pairs with mpv_event_property, MPV_EVENT_END_FILE (7) with
     * mpv_event_end_file, and MPV_EVENT_LOG_MESSAGE (2) with mpv_event_log_message.
     */
    public static final int MPV_EVENT_AUDIO_RECONFIG = 18;
    public static final int MPV_EVENT_CHAPTER_CHANGE = 23;
    public static final int MPV_EVENT_CLIENT_MESSAGE = 16;
    public static final int MPV_EVENT_COMMAND_REPLY = 5;
    public static final int MPV_EVENT_END_FILE = 7;
    public static final int MPV_EVENT_FILE_LOADED = 8;
    public static final int MPV_EVENT_GET_PROPERTY_REPLY = 3;
    public static final int MPV_EVENT_HOOK = 25;
    public static final int MPV_EVENT_IDLE = 11;
    public static final int MPV_EVENT_LOG_MESSAGE = 2;
    public static final int MPV_EVENT_METADATA_UPDATE = 19;
    public static final int MPV_EVENT_NONE = 0;
    public static final int MPV_EVENT_PAUSE = 12;
    public static final int MPV_EVENT_PLAYBACK_RESTART = 21;
    public static final int MPV_EVENT_PROPERTY_CHANGE = 22;
    public static final int MPV_EVENT_QUEUE_OVERFLOW = 24;
    public static final int MPV_EVENT_SCRIPT_INPUT_DISPATCH = 15;
    public static final int MPV_EVENT_SEEK = 20;
    public static final int MPV_EVENT_SET_PROPERTY_REPLY = 4;
    public static final int MPV_EVENT_SHUTDOWN = 1;
    public static final int MPV_EVENT_START_FILE = 6;
    public static final int MPV_EVENT_TICK = 14;
    public static final int MPV_EVENT_TRACKS_CHANGED = 9;
    public static final int MPV_EVENT_TRACK_SWITCHED = 10;
    public static final int MPV_EVENT_UNPAUSE = 13;
    public static final int MPV_EVENT_VIDEO_RECONFIG = 17;
    /**
     * Passed as the format argument of the option, property and observe calls, and read back from
     * mpv_node.format() and mpv_event_property.format(). The format tells the native side how to
     * read or fill the data pointer; for example, MPV_FORMAT_DOUBLE (5) expects a pointer to one C
     * double.
     */
    public static final int MPV_FORMAT_BYTE_ARRAY = 9;
    public static final int MPV_FORMAT_DOUBLE = 5;
    public static final int MPV_FORMAT_FLAG = 3;
    public static final int MPV_FORMAT_INT64 = 4;
    public static final int MPV_FORMAT_NODE = 6;
    public static final int MPV_FORMAT_NODE_ARRAY = 7;
    public static final int MPV_FORMAT_NODE_MAP = 8;
    public static final int MPV_FORMAT_NONE = 0;
    public static final int MPV_FORMAT_OSD_STRING = 2;
    public static final int MPV_FORMAT_STRING = 1;
    /**
     * Smaller numbers are more severe, from FATAL at 10 up to TRACE at 70, so a level filter can
     * compare log_level() numerically, for example keeping messages with log_level() <=
     * MPV_LOG_LEVEL_WARN (30).
     */
    public static final int MPV_LOG_LEVEL_DEBUG = 60;
    public static final int MPV_LOG_LEVEL_ERROR = 20;
    public static final int MPV_LOG_LEVEL_FATAL = 10;
    public static final int MPV_LOG_LEVEL_INFO = 40;
    public static final int MPV_LOG_LEVEL_NONE = 0;
    public static final int MPV_LOG_LEVEL_TRACE = 70;
    public static final int MPV_LOG_LEVEL_V = 50;
    public static final int MPV_LOG_LEVEL_WARN = 30;
    /**
     * The only sub-API id defined here; pass it to mpv_get_sub_api to obtain the pointer that
     * mpv_opengl_cb_context wraps.
     */
    public static final int MPV_SUB_API_OPENGL_CB = 1;
    @MemberGetter public static native int MPV_CLIENT_API_VERSION();
    /**
     * Holds the compile-time header version; compare it with mpv_client_api_version(), which
     * reports the version of the library actually loaded at runtime.
     */
    public static final int MPV_CLIENT_API_VERSION;

    static {
        // Must run before the getter on the next line, because that getter is native and calling
        // it before the library is loaded would fail to link.
        Loader.load();
        MPV_CLIENT_API_VERSION = MPV_CLIENT_API_VERSION();
    }

    /**
     * Called by mpv when a URI with a protocol registered through mpv_stream_cb_add_ro is opened.
     * Subclass it and override call, which receives the user_data given at registration, the URI,
     * and an mpv_stream_cb_info to fill with a cookie and the stream functions. The Java object
     * has to stay strongly referenced for as long as the protocol stays registered, or JavaCPP may
     * release the native thunk while mpv still holds its address.
     */
    public static class mpv_stream_cb_open_ro_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public
        mpv_stream_cb_open_ro_fn(Pointer p) { super(p); }
        /**
         * The no-argument constructor allocates the native thunk that forwards C calls to the
         * overridden call method, so only subclasses created through it can be registered as a
         * callback.
         */
        protected mpv_stream_cb_open_ro_fn() { allocate(); }
        @SuppressWarnings("ALL") private native void allocate();
        public native int call(Pointer user_data, @Cast("char*") BytePointer uri, mpv_stream_cb_info info);
    }

    /**
     * Filled inside the open callback; mpv then calls the stored read, seek, size, close and
     * cancel functions, passing the cookie as their first argument.
     */
    public static class mpv_stream_cb_info extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_stream_cb_info() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_stream_cb_info(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_info(Pointer p) { super(p); }
        @SuppressWarnings("ALL") private native void allocate();
        @SuppressWarnings("ALL") private native void allocateArray(long size);
        /**
         * Narrows the return type so that calls can be chained on the subclass, for example
         * info.position(1).cookie(p).
         */
        @Override public mpv_stream_cb_info position(long position) {
            return (mpv_stream_cb_info)super.position(position);
        }
        /**
         * Returns a new view i elements after the current position and leaves this object's
         * position unchanged; at position 2, getPointer(3) gives a view at element 5.
         */
        @Override public mpv_stream_cb_info getPointer(long i) {
            return new mpv_stream_cb_info(this).position(position + i);
        }

        /**
         * Each getter and setter pair reads or writes one struct field in native memory; the
         * setters return this, so fields can be set in one chain.
         */
        public native Pointer cookie();                      public native mpv_stream_cb_info cookie(Pointer cookie);
        public native mpv_stream_cb_read_fn read_fn();        public native mpv_stream_cb_info read_fn(mpv_stream_cb_read_fn read_fn);
        public native mpv_stream_cb_seek_fn seek_fn();        public native mpv_stream_cb_info seek_fn(mpv_stream_cb_seek_fn seek_fn);
        public native mpv_stream_cb_size_fn size_fn();        public native mpv_stream_cb_info size_fn(mpv_stream_cb_size_fn size_fn);
        public native mpv_stream_cb_close_fn close_fn();        public native mpv_stream_cb_info close_fn(mpv_stream_cb_close_fn close_fn);
        public native mpv_stream_cb_cancel_fn cancel_fn();        public native mpv_stream_cb_info cancel_fn(mpv_stream_cb_cancel_fn cancel_fn);
        public native mpv_stream_cb_seek_time_fn seek_time_fn();        public native mpv_stream_cb_info seek_time_fn(mpv_stream_cb_seek_time_fn seek_time_fn);
    }

    /**
     * Callback taking only the stream cookie, stored through mpv_stream_cb_info.cancel_fn.
     */
    public static class mpv_stream_cb_cancel_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_cancel_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_cancel_fn() { allocate(); }
        @SuppressWarnings("ALL") private native void allocate();
        public native void call(Pointer cookie);
    }

    /**
     * Stored through mpv_stream_cb_info.close_fn; receives the cookie of the stream being closed,
     * which makes it the place to release whatever the cookie refers to.
     */
    public static class mpv_stream_cb_close_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_close_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_close_fn() { allocate(); }
        @SuppressWarnings("ALL") private native void allocate();
        public native void call(Pointer cookie);
    }

    /**
     * Returns the stream length as a C int64_t computed from the cookie.
     */
    public static class mpv_stream_cb_size_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_size_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_size_fn() { allocate(); }
        private native void allocate();
        @Cast("int64_t") public native long call(Pointer cookie);
    }

    /**
     * Takes the cookie and an int64_t offset and returns an int64_t; the Java long maps to int64_t
     * on both sides.
     */
    public static class mpv_stream_cb_seek_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_seek_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_seek_fn() { allocate(); }
        private native void allocate();
        @Cast("int64_t") public native long call(Pointer cookie,
                                                 @Cast("int64_t") long offset);
    }

    /**
     * Has the same signature as mpv_stream_cb_seek_fn and is stored in its own field,
     * seek_time_fn.
     */
    public static class mpv_stream_cb_seek_time_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_seek_time_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_seek_time_fn() { allocate(); }
        private native void allocate();
        @Cast("int64_t") public native long call(Pointer cookie,
                                                 @Cast("int64_t") long offset);
    }

    /**
     * Receives a native buffer and a byte budget: copy at most nbytes bytes into buf and return
     * how many were written. A return of 0 signals end of stream and a negative value signals an
     * error. The uint64_t nbytes arrives as a signed Java long.
     */
    public static class mpv_stream_cb_read_fn extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_stream_cb_read_fn(Pointer p) { super(p); }
        protected mpv_stream_cb_read_fn() { allocate(); }
        private native void allocate();
        @Cast("int64_t") public native long call(Pointer cookie,
                                                 @Cast("char*") BytePointer buf,
                                                 @Cast("uint64_t") long nbytes);
    }

    @Opaque public static class mpv_opengl_cb_context extends Pointer {
        /** Empty constructor. Calls {@code super((Pointer)null)}. */
        public mpv_opengl_cb_context() { super((Pointer)null); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_opengl_cb_context(Pointer p) { super(p); }
    }

    /**
     * Struct holding three int fields, fd, crtc_id and connector_id, each readable and writable
     * through its getter and setter pair.
     */
    public static class mpv_opengl_cb_drm_params extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_opengl_cb_drm_params() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_opengl_cb_drm_params(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_opengl_cb_drm_params(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_opengl_cb_drm_params position(long position) {
            return (mpv_opengl_cb_drm_params)super.position(position);
        }
        @Override public mpv_opengl_cb_drm_params getPointer(long i) {
            return new mpv_opengl_cb_drm_params(this).position(position + i);
        }

        public native int fd();                public native mpv_opengl_cb_drm_params fd(int fd);
        public native int crtc_id();        public native mpv_opengl_cb_drm_params crtc_id(int crtc_id);
        public native int connector_id();        public native mpv_opengl_cb_drm_params connector_id(int connector_id);
    }

    /**
     * Describes a window rectangle as four ints: x and y for the origin, width and height for the
     * size.
     */
    public static class mpv_opengl_cb_window_pos extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_opengl_cb_window_pos() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_opengl_cb_window_pos(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_opengl_cb_window_pos(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_opengl_cb_window_pos position(long position) {
            return (mpv_opengl_cb_window_pos)super.position(position);
        }
        @Override public mpv_opengl_cb_window_pos getPointer(long i) {
            return new mpv_opengl_cb_window_pos(this).position(position + i);
        }

        public native int x();        public native mpv_opengl_cb_window_pos x(int x);
        public native int y();        public native mpv_opengl_cb_window_pos y(int y);
        public native int width();        public native mpv_opengl_cb_window_pos width(int width);
        public native int height();        public native mpv_opengl_cb_window_pos height(int height);
    }


    /**
     * Wakeup callback type for mpv_set_wakeup_callback; call receives the pointer passed as d at
     * registration. The object must stay reachable in Java while it is registered so that its
     * native thunk is not freed.
     */
    public static class Cb_Pointer extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public Cb_Pointer(Pointer p) { super(p); }
        protected Cb_Pointer() { allocate(); }
        @SuppressWarnings("ALL") private native void allocate();
        public native void call(Pointer callbackContext);
    }

    /**
     * Opaque client handle created by mpv_create or mpv_create_client and passed as ctx to nearly
     * every function below; Java never allocates its contents.
     */
    @Opaque public static class mpv_handle extends Pointer {
        /** Empty constructor. Calls {@code super((Pointer)null)}. */
        public mpv_handle() { super((Pointer)null); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_handle(Pointer p) { super(p); }
    }

    /**
     * Wraps the struct returned by mpv_wait_event. Read event_id() first and then wrap data() with
     * the matching type, for example new mpv_event_property(ev.data()) when the id is
     * MPV_EVENT_PROPERTY_CHANGE.
     */
    public static class mpv_event extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event position(long position) {
            return (mpv_event)super.position(position);
        }
        @Override public mpv_event getPointer(long i) {
            return new mpv_event(this).position(position + i);
        }

        /**
         * The native enum is cast to a Java int so that it compares directly with the MPV_EVENT_*
         * constants.
         */
        public native @Cast("mpv_event_id") int event_id();        public native mpv_event event_id(int event_id);
        /**
         * An MPV_ERROR_* code; it is zero or a negative failure code, and it matters mainly for
         * reply events to async requests.
         */
        public native int error();        public native mpv_event error(int error);
        /**
         * Echoes the reply_userdata given to the async call or observation that caused this event,
         * which lets one event loop route replies to their requests.
         */
        public native @Cast("uint64_t") long reply_userdata();        public native mpv_event reply_userdata(long reply_userdata);
        /**
         * Payload whose type depends on event_id().
         */
        public native Pointer data();        public native mpv_event data(Pointer data);
    }

    /**
     * Payload of MPV_EVENT_COMMAND_REPLY.
     */
    public static class mpv_event_command extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_command() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_command(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_command(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_command position(long position) {
            return (mpv_event_command)super.position(position);
        }
        @Override public mpv_event_command getPointer(long i) {
            return new mpv_event_command(this).position(position + i);
        }

        public native @ByRef mpv_node result();        public native mpv_event_command result(mpv_node result);
    }

    /**
     * Payload of MPV_EVENT_HOOK; pass its id to mpv_hook_continue once the hook has been handled.
     */
    public static class mpv_event_hook extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_hook() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_hook(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_hook(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_hook position(long position) {
            return (mpv_event_hook)super.position(position);
        }
        @Override public mpv_event_hook getPointer(long i) {
            return new mpv_event_hook(this).position(position + i);
        }

        public native @Cast("const char*") BytePointer name();        public native mpv_event_hook name(BytePointer name);
        public native @Cast("uint64_t") long id();        public native mpv_event_hook id(long id);
    }

    /**
     * Payload of MPV_EVENT_CLIENT_MESSAGE carrying an array of C strings.
     */
    public static class mpv_event_client_message extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_client_message() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_client_message(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_client_message(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_client_message position(long position) {
            return (mpv_event_client_message)super.position(position);
        }
        @Override public mpv_event_client_message getPointer(long i) {
            return new mpv_event_client_message(this).position(position + i);
        }

        /**
         * Returns the whole const char** array as a PointerPointer; the indexed args(i) reads
         * single entries, valid for i from 0 to num_args() - 1.
         */
        @MemberGetter public native @Cast("const char**") PointerPointer args();
        public native int num_args();                public native mpv_event_client_message num_args(int num_args);
        public native @Cast("const char*") BytePointer args(int i);                public native mpv_event_client_message args(int i, BytePointer args);
    }

    /**
     * Payload struct with an int arg0 and a C string type, matched to
     * MPV_EVENT_SCRIPT_INPUT_DISPATCH.
     */
    public static class mpv_event_script_input_dispatch extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_script_input_dispatch() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_script_input_dispatch(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_script_input_dispatch(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_script_input_dispatch position(long position) {
            return (mpv_event_script_input_dispatch)super.position(position);
        }
        @Override public mpv_event_script_input_dispatch getPointer(long i) {
            return new mpv_event_script_input_dispatch(this).position(position + i);
        }

        public native int arg0();        public native mpv_event_script_input_dispatch arg0(int arg0);
        public native @Cast("const char*") BytePointer type();        public native mpv_event_script_input_dispatch type(BytePointer type);
    }

    /**
     * Payload of MPV_EVENT_END_FILE.
     */
    public static class mpv_event_end_file extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_end_file() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_end_file(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_end_file(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_end_file position(long position) {
            return (mpv_event_end_file)super.position(position);
        }
        @Override public mpv_event_end_file getPointer(long i) {
            return new mpv_event_end_file(this).position(position + i);
        }

        /**
         * Compare with the MPV_END_FILE_REASON_* constants.
         */
        public native @Cast("mpv_end_file_reason") int reason();        public native mpv_event_end_file reason(int reason);
        /**
         * An MPV_ERROR_* code; check it when reason() equals MPV_END_FILE_REASON_ERROR (4).
         */
        public native int error();        public native mpv_event_end_file error(int error);
    }

    /**
     * Payload of MPV_EVENT_LOG_MESSAGE; these events arrive only after mpv_request_log_messages
     * enables them.
     */
    public static class mpv_event_log_message extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_log_message() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_log_message(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_log_message(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_log_message position(long position) {
            return (mpv_event_log_message)super.position(position);
        }
        @Override public mpv_event_log_message getPointer(long i) {
            return new mpv_event_log_message(this).position(position + i);
        }

        /**
         * prefix, level and text are C strings; call getString() on the returned BytePointer to
         * get a Java String.
         */
        public native @Cast("const char*") BytePointer prefix();        public native mpv_event_log_message prefix(BytePointer prefix);
        public native @Cast("const char*") BytePointer level();        public native mpv_event_log_message level(BytePointer level);
        public native @Cast("const char*") BytePointer text();        public native mpv_event_log_message text(BytePointer text);
        /**
         * The numeric form of level(), comparable with the MPV_LOG_LEVEL_* constants.
         */
        public native @Cast("mpv_log_level") int log_level();        public native mpv_event_log_message log_level(int log_level);
    }

    /**
     * Payload of MPV_EVENT_PROPERTY_CHANGE and MPV_EVENT_GET_PROPERTY_REPLY. format() says how to
     * read data(): with MPV_FORMAT_DOUBLE, for example, wrap it as a DoublePointer and call get().
     * MPV_FORMAT_NONE (0) means no value is present.
     */
    public static class mpv_event_property extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_event_property() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_event_property(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_event_property(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_event_property position(long position) {
            return (mpv_event_property)super.position(position);
        }
        @Override public mpv_event_property getPointer(long i) {
            return new mpv_event_property(this).position(position + i);
        }

        public native @Cast("const char*") BytePointer name();        public native mpv_event_property name(BytePointer name);
        public native @Cast("mpv_format") int format();        public native mpv_event_property format(int format);  // see enum mpv_format
        public native Pointer data();        public native mpv_event_property data(Pointer data);
    }

    /**
     * Raw bytes of a node whose format is MPV_FORMAT_BYTE_ARRAY; data() points to size() bytes.
     */
    public static class mpv_byte_array extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_byte_array() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_byte_array(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_byte_array(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_byte_array position(long position) {
            return (mpv_byte_array)super.position(position);
        }
        @Override public mpv_byte_array getPointer(long i) {
            return new mpv_byte_array(this).position(position + i);
        }

        public native Pointer data();        public native mpv_byte_array data(Pointer data);
        public native @Cast("size_t") long size();        public native mpv_byte_array size(long size);
    }

    /**
     * Backing store of MPV_FORMAT_NODE_ARRAY and MPV_FORMAT_NODE_MAP nodes; num() gives the number
     * of entries.
     */
    public static class mpv_node_list extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_node_list() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_node_list(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_node_list(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_node_list position(long position) {
            return (mpv_node_list)super.position(position);
        }
        @Override public mpv_node_list getPointer(long i) {
            return new mpv_node_list(this).position(position + i);
        }

        public native int num();        public native mpv_node_list num(int num);
        /**
         * Points to the first of num() consecutive nodes; reach entry i with
         * values().getPointer(i), which leaves the returned base view unchanged.
         */
        public native mpv_node values();        public native mpv_node_list values(mpv_node values);  // struct mpv_node*
        /**
         * Reads the key of entry i, so keys(i) names the value at values().getPointer(i); for a
         * map, i runs from 0 to num() - 1.
         */
        public native @Cast("char*") BytePointer keys(int i);        public native mpv_node_list keys(int i, BytePointer key);
        public native @Cast("char**") PointerPointer keys();        public native mpv_node_list keys(PointerPointer key);
    }

    /**
     * Tagged union. format() selects which u_* accessor holds the value, for example
     * MPV_FORMAT_INT64 with u_int64() or MPV_FORMAT_NODE_MAP with u_list(). Reading any other
     * member reinterprets the same union bytes.
     */
    public static class mpv_node extends Pointer {
        static { Loader.load(); }
        /** Default native constructor. */
        public mpv_node() { super((Pointer)null); allocate(); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public mpv_node(long size) { super((Pointer)null); allocateArray(size); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public mpv_node(Pointer p) { super(p); }
        private native void allocate();
        private native void allocateArray(long size);
        @Override public mpv_node position(long position) {
            return (mpv_node)super.position(position);
        }
        @Override public mpv_node getPointer(long i) {
            return new mpv_node(this).position(position + i);
        }

        public native @Name("u.string") @Cast("char*") BytePointer u_string();        public native mpv_node u_string(BytePointer u_string);
        public native @Name("u.flag") int u_flag();        public native mpv_node u_flag(int u_flag);
        public native @Name("u.int64") @Cast("int64_t") long u_int64();        public native mpv_node u_int64(long u_int64);
        public native @Name("u.double_") double u_double_();        public native mpv_node u_double_(double u_double_);
        public native @Name("u.list") mpv_node_list u_list();        public native mpv_node u_list(mpv_node_list u_list);
        public native @Name("u.ba") mpv_byte_array u_ba();        public native mpv_node u_ba(mpv_byte_array u_ba);
        /**
         * Set format together with the matching union member whenever a node is built in Java,
         * because native readers use format to decide which member to read.
         */
        public native @Cast("mpv_format") int format();        public native mpv_node format(int format);  // see enum mpv_format; value is in union
    }

    /**
     * Reports the API version of the loaded native library, in contrast to the
     * MPV_CLIENT_API_VERSION field, which is fixed when the native glue is compiled.
     */
    @NoException public static native @Cast("unsigned long") long mpv_client_api_version();

    @NoException public static native mpv_handle mpv_create();

    /**
     * Creates another handle on the same player core with its own event queue. The String overload
     * converts the name to a temporary C string that lives only for the duration of the call.
     */
    @NoException public static native mpv_handle mpv_create_client(mpv_handle ctx, String name);
    @NoException public static native mpv_handle mpv_create_client(mpv_handle ctx, @Cast("const char*") BytePointer name);

    /**
     * Creates an additional client handle on the core behind ctx; in the names the plain variant
     * takes a Java String and the BytePointer variant a C string.
     */
    @NoException public static native mpv_handle mpv_create_weak_client(mpv_handle ctx, String name);
    @NoException public static native mpv_handle mpv_create_weak_client(mpv_handle ctx, @Cast("const char*") BytePointer name);

    /**
     * Returns an MPV_ERROR_* code; options set with mpv_set_option before this call configure the
     * player as it starts.
     */
    @NoException public static native int mpv_initialize(mpv_handle ctx);

    /**
     * Releases this handle; ctx must not be used afterwards. mpv_terminate_destroy additionally
     * shuts down the player core.
     */
    @NoException public static native void mpv_destroy(mpv_handle ctx);

    /**
     * Releases ctx; like the other destroy calls, it must not be followed by any further use of
     * the handle.
     */
    @NoException public static native void mpv_detach_destroy(mpv_handle ctx);

    /**
     * Quits playback and destroys the core, then releases ctx.
     */
    @NoException public static native void mpv_terminate_destroy(mpv_handle ctx);

    /**
     * Returns a string owned by the handle; read it with getString() and do not pass it to
     * mpv_free.
     */
    @Cast("const char*") @NoException
    public static native BytePointer mpv_client_name(mpv_handle ctx);

    /**
     * Returns a clock reading in microseconds as a C int64_t.
     */
    @Cast("int64_t") @NoException
    public static native long mpv_get_time_us(mpv_handle ctx);

    /**
     * data must point to native storage laid out for format, for example an IntPointer holding 0
     * or 1 for MPV_FORMAT_FLAG.
     */
    @NoException public static native int mpv_set_option(mpv_handle ctx, String name,
                                                         @Cast("mpv_format") int format, Pointer data);
    @NoException public static native int mpv_set_option(mpv_handle ctx, @Cast("const char*") BytePointer name,
                                                         @Cast("mpv_format") int format, Pointer data);

    /**
     * Sets an option from its text form, so the same value string works for any option type.
     */
    @NoException public static native int mpv_set_option_string(mpv_handle ctx, String name, String data);
    @NoException public static native int mpv_set_option_string(mpv_handle ctx, @Cast("const char*") BytePointer name,
                                                                @Cast("const char*") BytePointer data);

    /**
     * Fills caller-provided storage: allocate a DoublePointer(1), pass it with MPV_FORMAT_DOUBLE,
     * and read get() only when the return is >= 0.
     */
    @NoException public static native int mpv_get_property(mpv_handle ctx, String name,
                                                           @Cast("mpv_format") int format, Pointer data);
    @NoException public static native int mpv_get_property(mpv_handle ctx, @Cast("const char*") BytePointer name,
                                                           @Cast("mpv_format") int format, Pointer data);

    /**
     * Returns at once; the value arrives later as MPV_EVENT_GET_PROPERTY_REPLY carrying this
     * reply_userdata.
     */
    @NoException public static native int mpv_get_property_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                                 String name, @Cast("mpv_format") int format);
    @NoException public static native int mpv_get_property_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                                 @Cast("const char*") BytePointer name, @Cast("mpv_format") int format);

    /**
     * Returns null on failure. The string is allocated by libmpv and must be released with
     * mpv_free; a ByteBuffer view has no address to hand back for that, so the BytePointer
     * overload below is the one to use when freeing matters.
     */
    @Cast("char*")
    @NoException public static native ByteBuffer mpv_get_property_string(mpv_handle ctx, String name);

    /**
     * Returns null on failure; release the string with mpv_free after getString().
     */
    @Cast("char*")
    @NoException public static native BytePointer mpv_get_property_string(mpv_handle ctx,
                                                                          @Cast("const char*") BytePointer name);

    /**
     * Same as mpv_get_property_string, but returns the property formatted for on-screen display.
     */
    @Cast("char*")
    @NoException public static native ByteBuffer mpv_get_property_osd_string(mpv_handle ctx, String name);

    /**
     * OSD-formatted string; release it with mpv_free.
     */
    @Cast("char*")
    @NoException public static native BytePointer mpv_get_property_osd_string(mpv_handle ctx,
                                                                              @Cast("const char*") BytePointer name);

    /**
     * data must point to a value in the native layout that format names.
     */
    @NoException public static native int mpv_set_property(mpv_handle ctx, String name,
                                                           @Cast("mpv_format") int format, Pointer data);
    @NoException public static native int mpv_set_property(mpv_handle ctx, @Cast("const char*") BytePointer name,
                                                           @Cast("mpv_format") int format, Pointer data);

    /**
     * The result arrives as MPV_EVENT_SET_PROPERTY_REPLY with this reply_userdata; data is read
     * during the call.
     */
    @NoException public static native int mpv_set_property_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                                 String name, @Cast("mpv_format") int format, Pointer data);
    @NoException public static native int mpv_set_property_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                                 @Cast("const char*") BytePointer name,
                                                                 @Cast("mpv_format") int format, Pointer data);

    /**
     * Parses data as text according to the property's type.
     */
    @NoException public static native int mpv_set_property_string(mpv_handle ctx, String name, String data);
    @NoException public static native int mpv_set_property_string(mpv_handle ctx, @Cast("const char*") BytePointer name,
                                                                  @Cast("const char*") BytePointer data);

    @NoException public static native int mpv_command(mpv_handle ctx, @Cast("const char**") @ByPtrPtr ByteBuffer args);
    @NoException public static native int mpv_command(mpv_handle ctx, @Cast("const char**") @ByPtrPtr BytePointer args);
    @NoException public static native int mpv_command(mpv_handle ctx, @Cast("const char**") PointerPointer args);
    @NoException public static native int mpv_command(mpv_handle ctx, @Cast("const char**") @ByPtrPtr byte[] args);

    /**
     * Parses the whole command line from one string, so the argument array needs no NULL
     * terminator.
     */
    @NoException public static native int mpv_command_string(mpv_handle ctx, String args);
    @NoException public static native int mpv_command_string(mpv_handle ctx, @Cast("const char*") BytePointer args);

    /**
     * Queues the command and returns; completion comes as MPV_EVENT_COMMAND_REPLY whose
     * reply_userdata matches the value given here.
     */
    @NoException public static native int mpv_command_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                            @Cast("const char**") @ByPtrPtr ByteBuffer args);
    @NoException public static native int mpv_command_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                            @Cast("const char**") @ByPtrPtr BytePointer args);
    @NoException public static native int mpv_command_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                            @Cast("const char**") PointerPointer args);
    @NoException public static native int mpv_command_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                            @Cast("const char**") @ByPtrPtr byte[] args);

    /**
     * args is a node array or map. On success result is filled by libmpv and must be released with
     * mpv_free_node_contents.
     */
    @NoException public static native int mpv_command_node(mpv_handle ctx, mpv_node args, mpv_node result);

    /**
     * The result node arrives in the mpv_event_command payload of MPV_EVENT_COMMAND_REPLY.
     */
    @NoException public static native int mpv_command_node_async(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                                 mpv_node args);

    /**
     * Selects the pending async command by the reply_userdata that was given when it was started.
     */
    @NoException public static native void mpv_abort_async_command(mpv_handle ctx, @Cast("uint64_t") long reply_userdata);

    /**
     * Each change comes as MPV_EVENT_PROPERTY_CHANGE tagged with reply_userdata, with the value
     * converted to format.
     */
    @NoException public static native int mpv_observe_property(mpv_handle mpv, @Cast("uint64_t") long reply_userdata,
                                                               String name, @Cast("mpv_format") int format);
    @NoException public static native int mpv_observe_property(mpv_handle mpv, @Cast("uint64_t") long reply_userdata,
                                                               @Cast("const char*") BytePointer name, @Cast("mpv_format") int format);

    /**
     * Removes every observation registered with this reply_userdata and returns how many were
     * removed, or a negative error code.
     */
    @NoException public static native int mpv_unobserve_property(mpv_handle mpv, @Cast("uint64_t") long registered_reply_userdata);

    /**
     * Returns a static string naming an event id; do not free it.
     */
    @Cast("const char*") @NoException
    public static native BytePointer mpv_event_name(@Cast("mpv_event_id") int event);

    /**
     * Translates an MPV_ERROR_* code into a static message; do not free it.
     */
    @Cast("const char*") @NoException
    public static native BytePointer mpv_error_string(int error);

    /**
     * Releases memory that libmpv allocated and handed to the caller, such as the result of
     * mpv_get_property_string.
     */
    @NoException public static native void mpv_free(Pointer data);

    /**
     * Frees what a node returned by libmpv references, including strings and nested lists, but not
     * the mpv_node struct itself.
     */
    @NoException public static native void mpv_free_node_contents(mpv_node node);

    /**
     * cb is invoked with d when new events become available; keep the Cb_Pointer reachable in Java
     * while it is set.
     */
    @NoException public static native void mpv_set_wakeup_callback(mpv_handle ctx, Cb_Pointer cb, Pointer d);

    /**
     * Makes a thread blocked in mpv_wait_event on ctx return, typically with MPV_EVENT_NONE.
     */
    @NoException public static native void mpv_wakeup(mpv_handle ctx);

    /**
     * timeout is in seconds; 0 polls without blocking and a negative value waits indefinitely. The
     * returned struct belongs to ctx and stays valid only until the next call on the same handle,
     * so copy out the fields you need first.
     */
    @NoException public static native mpv_event mpv_wait_event(mpv_handle ctx, double timeout);

    /**
     * Registers for the named hook; each firing delivers MPV_EVENT_HOOK, and playback waits until
     * mpv_hook_continue is called with that event's id.
     */
    @NoException public static native int mpv_hook_add(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                       String name, int priority);
    @NoException public static native int mpv_hook_add(mpv_handle ctx, @Cast("uint64_t") long reply_userdata,
                                                       @Cast("const char*") BytePointer name, int priority);

    /**
     * id comes from mpv_event_hook.id(); omitting this call leaves the hooked operation waiting.
     */
    @NoException public static native int mpv_hook_continue(mpv_handle ctx, @Cast("uint64_t") long id);

    /**
     * Passing MPV_SUB_API_OPENGL_CB returns a pointer to wrap as mpv_opengl_cb_context.
     */
    @NoException public static native Pointer mpv_get_sub_api(mpv_handle ctx, @Cast("mpv_sub_api") int sub_api);

    /**
     * Resolves OpenGL function names for mpv_opengl_cb_init_gl: call receives the fn_ctx given
     * there and a function name, and returns that function's address.
     */
    public static class mpv_opengl_cb_get_proc_address_fn extends FunctionPointer {
        static {
            Loader.load();
        }

        /**
         * Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}.
         */
        public mpv_opengl_cb_get_proc_address_fn(Pointer p) {
            super(p);
        }

        /**
         * Allocates the native thunk, so subclasses built through this constructor can be handed
         * to native code.
         */
        protected mpv_opengl_cb_get_proc_address_fn() {
            allocate();
        }

        @SuppressWarnings("ALL")
        private native void allocate();

        public native Pointer call(Pointer fn_ctx, @Cast("const char*") BytePointer name);
    }

    /**
     * Notification callback for mpv_opengl_cb_set_update_callback; call receives the callback_ctx
     * given at registration.
     */
    public static class mpv_opengl_cb_update_fn extends FunctionPointer {
        static {
            Loader.load();
        }

        /**
         * Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}.
         */
        public mpv_opengl_cb_update_fn(Pointer p) {
            super(p);
        }

        /**
         * Allocates the native thunk, so subclasses built through this constructor can be handed
         * to native code.
         */
        protected mpv_opengl_cb_update_fn() {
            allocate();
        }

        @SuppressWarnings("ALL")
        private native void allocate();

        public native void call(Pointer cb_ctx);
    }

    /**
     * Must be called on a thread with a current GL context. get_proc_address receives
     * get_proc_address_ctx on every lookup and has to stay referenced in Java until
     * mpv_opengl_cb_uninit_gl.
     */
    @NoException
    public static native int mpv_opengl_cb_init_gl(mpv_opengl_cb_context ctx, String exts,
                                                   mpv_opengl_cb_get_proc_address_fn get_proc_address, Pointer get_proc_address_ctx);
    @NoException
    public static native int mpv_opengl_cb_init_gl(mpv_opengl_cb_context ctx, @Cast("const char*") BytePointer exts,
                                                   mpv_opengl_cb_get_proc_address_fn get_proc_address, Pointer get_proc_address_ctx);

    /**
     * Renders into framebuffer object fbo at size w by h and returns an int status code.
     */
    @NoException
    public static native int mpv_opengl_cb_draw(mpv_opengl_cb_context ctx, int fbo, int w, int h);

    /**
     * params is passed to native code as an int array; the three overloads differ only in how Java
     * supplies that array.
     */
    @NoException
    public static native int mpv_opengl_cb_render(mpv_opengl_cb_context ctx, int fbo, int[] params);
    @NoException
    public static native int mpv_opengl_cb_render(mpv_opengl_cb_context ctx, int fbo, IntPointer params);
    @NoException
    public static native int mpv_opengl_cb_render(mpv_opengl_cb_context ctx, int fbo, IntBuffer params);

    /**
     * Call with the same GL context current before releasing any resources that
     * mpv_opengl_cb_init_gl set up.
     */
    @NoException
    public static native int  mpv_opengl_cb_uninit_gl(mpv_opengl_cb_context ctx);
    /**
     * time is a C int64_t timestamp for the frame flip being reported.
     */
    @NoException
    public static native int  mpv_opengl_cb_report_flip(mpv_opengl_cb_context ctx, @Cast("int64_t") long time);
    /**
     * Registers callback for ctx; callback_ctx is passed back unchanged, and callback must stay
     * referenced in Java while it is set.
     */
    @NoException
    public static native void mpv_opengl_cb_set_update_callback(mpv_opengl_cb_context ctx, mpv_opengl_cb_update_fn callback,
                                                                Pointer callback_ctx);

    /**
     * Returns an MPV_ERROR_* code.
     */
    @NoException
    public static native int mpv_load_config_file(mpv_handle ctx, String filename);
    @NoException
    public static native int mpv_load_config_file(mpv_handle ctx, @Cast("const char*") BytePointer filename);

    /**
     * Registers open_fn for URIs with this protocol; user_data is handed to open_fn as its first
     * argument on every open.
     */
    @NoException
    public static native int mpv_stream_cb_add_ro(mpv_handle ctx, String protocol,
                                                  Pointer user_data, mpv_stream_cb_open_ro_fn open_fn);

    @NoException
    public static native int mpv_stream_cb_add_ro(mpv_handle ctx, @Cast("const char*") BytePointer protocol,
                                                  Pointer user_data, mpv_stream_cb_open_ro_fn open_fn);
    /**
     * Returns an int file descriptor for ctx.
     */
    @NoException
    public static native int mpv_get_wakeup_pipe(mpv_handle ctx);
    /**
     * Takes the minimum level as a string; messages then arrive as MPV_EVENT_LOG_MESSAGE.
     */
    @NoException
    public static native int mpv_request_log_messages(mpv_handle ctx, String min_level);

    @NoException
    public static native int mpv_request_log_messages(mpv_handle ctx, @Cast("const char*") BytePointer min_level);
    /**
     * Call mpv_resume on the same handle once for every mpv_suspend.
     */
    @NoException
    public static native void mpv_suspend(mpv_handle ctx);
    @NoException
    public static native void mpv_resume(mpv_handle ctx);
    /**
     * enable is an int, 1 to receive the event id and 0 to stop receiving it.
     */
    @NoException
    public static native int mpv_request_event(mpv_handle ctx, @Cast("mpv_event_id") int event, int enable);
    /**
     * Blocks the caller until the async requests issued on ctx have completed.
     */
    @NoException
    public static native void mpv_wait_async_requests(mpv_handle ctx);

}
