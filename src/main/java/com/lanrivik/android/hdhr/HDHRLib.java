/*
 * Binds the hdhomerun C functions to Java through JavaCPP. The constants give sizes, tags, ports,
 * timings and colors used with those functions. Each top-level static native method calls the C
 * function of the same name, and the nested classes stand for the C handle and struct types that
 * those functions take. A caller usually creates a handle with a *_create function, passes it to
 * the matching calls, and releases it with the *_destroy counterpart, because the Java wrapper
 * around a returned handle frees nothing by itself. Results come back as return codes plus
 * out-parameters, which are passed as JavaCPP pointer types, NIO buffers or Java arrays.
 */
package com.lanrivik.android.hdhr;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Opaque;

public class HDHRLib extends libhdhomerun {
    /**
     * Lowercase protocol names held as Java strings, so they can go to any String overload here,
     * which JavaCPP turns into temporary NUL-terminated native copies for the duration of the
     * call.
     */
    public static final String HDHOMERUN_TARGET_PROTOCOL_UDP = "udp";
    public static final String HDHOMERUN_TARGET_PROTOCOL_RTP = "rtp";

    /**
     * 2,500,000 bytes is 20,000,000 bits. As an int it widens without loss when passed where a
     * size_t long is expected. Divided by VIDEO_DATA_PACKET_SIZE it gives about 1,899.7, so it
     * holds 1,899 whole 1316-byte payloads (2,499,084 bytes) with 916 bytes left over.
     */
    public static final int VIDEO_DATA_BUFFER_SIZE_1S = 2500000;
    /**
     * 1316 is exactly 7 × TS_PACKET_SIZE (7 × 188 = 1316), so a payload of this size splits into
     * seven whole 188-byte units with no remainder.
     */
    public static final int VIDEO_DATA_PACKET_SIZE = 1316;
    /**
     * 1328 is VIDEO_DATA_PACKET_SIZE plus 12 bytes, the length of the fixed RTP header, so after
     * those 12 bytes the rest is again 7 × 188 bytes.
     */
    public static final int VIDEO_RTP_DATA_PACKET_SIZE = 1328;
    /**
     * A byte count from a receive call divided by 188 gives whole units. For example, 13,160 bytes
     * is exactly 70 of them, while 13,200 bytes leaves a remainder of 40 that belongs to a partial
     * unit.
     */
    public static final int TS_PACKET_SIZE = 188;

    public static final int HDHOMERUN_DEVICE_ID_WILDCARD = 0xFFFFFFFF;
    public static final int HDHOMERUN_DEVICE_TYPE_TUNER = 0x00000001;
    /**
     * Same bit pattern as HDHOMERUN_DEVICE_ID_WILDCARD, so both read as -1. They are
     * interchangeable only as numbers; each belongs in its own argument of the discover functions
     * (device_type versus device_id).
     */
    public static final int HDHOMERUN_DEVICE_TYPE_WILDCARD = 0xFFFFFFFF;
    public static final int HDHOMERUN_DEVICE_TYPE_STORAGE = 0x00000005;

    /**
     * All tag numbers here are below 0x80 (the largest is 0x2B = 43). So the signed byte that
     * hdhomerun_pkt_read_tlv writes through its uint8_t* tag argument compares equal to a constant
     * directly, for example tag.get() == HDHOMERUN_TAG_BASE_URL, with no & 0xFF needed.
     */
    public static final int HDHOMERUN_TAG_DEVICE_TYPE = 0x01;
    public static final int HDHOMERUN_TAG_DEVICE_ID = 0x02;
    public static final int HDHOMERUN_TAG_GETSET_NAME = 0x03;
    public static final int HDHOMERUN_TAG_GETSET_VALUE = 0x04;
    public static final int HDHOMERUN_TAG_GETSET_LOCKKEY = 0x15;
    public static final int HDHOMERUN_TAG_ERROR_MESSAGE = 0x05;
    public static final int HDHOMERUN_TAG_TUNER_COUNT = 0x10;
    public static final int HDHOMERUN_TAG_DEVICE_AUTH_BIN = 0x29;
    public static final int HDHOMERUN_TAG_BASE_URL = 0x2A;
    public static final int HDHOMERUN_TAG_DEVICE_AUTH_STR = 0x2B;

    public static final int HDHOMERUN_DISCOVER_UDP_PORT = 65001;
    /**
     * Numerically identical to the discovery port, one being UDP and the other TCP, so the same
     * short cast to -535 applies to both.
     */
    public static final int HDHOMERUN_CONTROL_TCP_PORT = 65001;
    /**
     * The payload limit is 8 smaller than the packet limit (1460 - 1452 = 8), so a buffer sized
     * for a whole packet also fits a full payload.
     */
    public static final int HDHOMERUN_MAX_PACKET_SIZE = 1460;
    public static final int HDHOMERUN_MAX_PAYLOAD_SIZE = 1452;
    public static final int HDHOMERUN_MIN_PEEK_LENGTH = 4;

    /**
     * Frame type codes kept as ints, where each reply is its request plus one (2→3, 4→5, 6→7).
     * They can be passed to hdhomerun_pkt_seal_frame as (short) and compared with the uint16_t
     * that hdhomerun_pkt_open_frame writes back. All of them fit in a short, so the cast never
     * changes the value.
     */
    public static final int HDHOMERUN_TYPE_DISCOVER_REQ = 0x0002;
    public static final int HDHOMERUN_TYPE_DISCOVER_RPY = 0x0003;
    public static final int HDHOMERUN_TYPE_GETSET_REQ = 0x0004;
    public static final int HDHOMERUN_TYPE_GETSET_RPY = 0x0005;
    public static final int HDHOMERUN_TYPE_UPGRADE_REQ = 0x0006;
    public static final int HDHOMERUN_TYPE_UPGRADE_RPY = 0x0007;
    
    /**
     * The three timings agree with one another: tune-to-lock 1500 plus lock-to-data 2000 equals
     * tune-to-data 3500. A caller that waits in two phases therefore spends at most the
     * single-phase budget.
     */
    public static final int HDHOMERUN_DEVICE_MAX_TUNE_TO_DATA_TIME = 3500;
    public static final int HDHOMERUN_DEVICE_MAX_TUNE_TO_LOCK_TIME = 1500;
    public static final int HDHOMERUN_DEVICE_MAX_LOCK_TO_DATA_TIME = 2000;

    /**
     * The colors are packed with the alpha byte in the top 8 bits. Since that byte is 0xFF, each
     * one is negative as a Java int (red is -65536). The *_color getters further down return
     * uint32_t as int as well, so a plain == comparison matches them without conversion.
     */
    public static final int HDHOMERUN_STATUS_COLOR_RED = 0xFFFF0000;
    public static final int HDHOMERUN_STATUS_COLOR_GREEN = 0xFF00C000;
    public static final int HDHOMERUN_STATUS_COLOR_YELLOW = 0xFFFFFF00;
    public static final int HDHOMERUN_STATUS_COLOR_NEUTRAL = 0xFFFFFFFF;
    
    /**
     * Use this as a bound, together with program_count(), when indexing programs(i) of a channel
     * scan result.
     */
    public static final int HDHOMERUN_CHANNELSCAN_MAX_PROGRAM_COUNT = 64;

    static { Loader.load(); }

// Socket functions
@NoException public static native void hdhomerun_sock_stop(hdhomerun_sock_t sock);

@NoException public static native int hdhomerun_sock_getlasterror();

/**
 * The UDP and TCP creators each return a new handle that hdhomerun_sock_destroy releases. The Java
 * wrapper only holds the address and frees nothing when it is collected, so test the result with
 * isNull() before passing it on.
 */
@NoException public static native hdhomerun_sock_t hdhomerun_sock_create_udp();

@NoException public static native hdhomerun_sock_t hdhomerun_sock_create_tcp();

/**
 * After this call the Java wrapper still holds the old address. Call setNull() on it, or drop it,
 * so that no later call passes released memory.
 */
@NoException public static native void hdhomerun_sock_destroy(hdhomerun_sock_t sock);

/**
 * The BytePointer overload needs a NUL-terminated native string, while the String overload lets
 * JavaCPP build a temporary NUL-terminated copy that lives only for the call. The uint32_t result
 * arrives as an int: a value with the top bit set, such as 0xC0A8010A, reads -1062731510, and
 * Integer.toUnsignedLong turns it back into 3232235786.
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_sock_getaddrinfo_addr(hdhomerun_sock_t sock, @Cast("const char*") BytePointer host);
@NoException public static native @Cast("uint32_t") int hdhomerun_sock_getaddrinfo_addr(hdhomerun_sock_t sock, String host);

@NoException public static native @Cast("bool") boolean hdhomerun_sock_bind(hdhomerun_sock_t sock, @Cast("uint32_t") int local_ip, @Cast("uint16_t") short requested_port, @Cast("bool") boolean allow_port_in_use);

/**
 * timeout is a uint64_t carried in a long, so values up to Long.MAX_VALUE pass unchanged.
 * remote_port needs the same short cast as every uint16_t port.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_sock_connect(hdhomerun_sock_t sock, @Cast("uint32_t") int remote_ip, @Cast("uint16_t") short remote_port, @Cast("uint64_t") long timeout);

/**
 * The data buffer must be native memory, such as new BytePointer(n), because a Java array cannot
 * be passed as a plain Pointer. length is a SizeTPointer, so it is passed by address and the
 * native side can write a count back into it. Read that count with length.get() after the call.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_sock_recv(hdhomerun_sock_t sock, Pointer pointer, @Cast("size_t*") SizeTPointer length, @Cast("uint64_t") long timeout);

/**
 * The three recvfrom overloads differ only in how remote_ip and remote_port come back.
 * IntPointer/ShortPointer give native cells, IntBuffer/ShortBuffer map onto buffer memory, and
 * int[]/short[] are copied to native memory and back by JavaCPP, so index 0 holds the written
 * value after return.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_sock_recvfrom(hdhomerun_sock_t sock, @Cast("uint32_t*") IntPointer remote_ip, @Cast("uint16_t*") ShortPointer remote_port, Pointer pointer, @Cast("size_t*") SizeTPointer length, @Cast("uint64_t") long timeout);
@NoException public static native @Cast("bool") boolean hdhomerun_sock_recvfrom(hdhomerun_sock_t sock, @Cast("uint32_t*") IntBuffer remote_ip, @Cast("uint16_t*") ShortBuffer remote_port, Pointer pointer, @Cast("size_t*") SizeTPointer length, @Cast("uint64_t") long timeout);
@NoException public static native @Cast("bool") boolean hdhomerun_sock_recvfrom(hdhomerun_sock_t sock, @Cast("uint32_t*") int[] remote_ip, @Cast("uint16_t*") short[] remote_port, Pointer pointer, @Cast("size_t*") SizeTPointer length, @Cast("uint64_t") long timeout);

@NoException public static native void hdhomerun_sock_set_allow_reuse(hdhomerun_sock_t sock);

/**
 * Buffer sizes are size_t carried in a long, so an int such as VIDEO_DATA_BUFFER_SIZE_1S widens
 * without change. The send-side setter below takes the same form.
 */
@NoException public static native void hdhomerun_sock_set_recv_buffer_size(hdhomerun_sock_t sock, @Cast("size_t") long length);

@NoException public static native void hdhomerun_sock_set_send_buffer_size(hdhomerun_sock_t sock, @Cast("size_t") long length);

@NoException public static native @Cast("bool") boolean hdhomerun_sock_join_multicast_group(hdhomerun_sock_t sock, @Cast("uint32_t") int multicast_ip, @Cast("uint32_t") int local_ip);

@NoException public static native @Cast("bool") boolean hdhomerun_sock_leave_multicast_group(hdhomerun_sock_t sock, @Cast("uint32_t") int multicast_ip, @Cast("uint32_t") int local_ip);

/**
 * Any Pointer subclass works as the buffer. JavaCPP passes its address plus the current position,
 * so a BytePointer positioned at k sends length bytes starting k bytes in.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_sock_send(hdhomerun_sock_t sock, @Const Pointer pointer, @Cast("size_t") long length, @Cast("uint64_t") long timeout);

/**
 * sendto adds a destination (remote_ip and remote_port in the uint32_t/uint16_t forms) to the same
 * buffer, length and timeout rules as hdhomerun_sock_send.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_sock_sendto(hdhomerun_sock_t sock, @Cast("uint32_t") int remote_ip, @Cast("uint16_t") short remote_port, @Const Pointer pointer, @Cast("size_t") long length, @Cast("uint64_t") long timeout);

@NoException public static native @Cast("uint32_t") int hdhomerun_sock_getpeername_addr(hdhomerun_sock_t sock);

@NoException public static native @Cast("uint32_t") int hdhomerun_sock_getsockname_addr(hdhomerun_sock_t sock);

/**
 * The port arrives as a signed short, so a port of 50000 reads -15536. Short.toUnsignedInt(p) or p
 * & 0xFFFF recovers 50000.
 */
@NoException public static native @Cast("uint16_t") short hdhomerun_sock_getsockname_port(hdhomerun_sock_t sock);

// Packet functions
@NoException public static native void hdhomerun_pkt_reset(hdhomerun_pkt_t pkt);
/**
 * Returns a native packet that hdhomerun_pkt_destroy releases. A packet can also be built with new
 * hdhomerun_pkt_t(), which JavaCPP allocates and frees itself. Release each packet the way it was
 * obtained rather than through the other path.
 */
@NoException public static native hdhomerun_pkt_t hdhomerun_pkt_create();
@NoException public static native void hdhomerun_pkt_destroy(hdhomerun_pkt_t pkt);
/**
 * The uint8_t argument is a Java byte, so values 128 to 255 are passed negative: (byte)200 is -56,
 * and the native side receives 200.
 */
@NoException public static native void hdhomerun_pkt_write_u8(hdhomerun_pkt_t pkt, @Cast("uint8_t") byte x);
@NoException public static native void hdhomerun_pkt_write_u16(hdhomerun_pkt_t pkt, @Cast("uint16_t") short x);
@NoException public static native void hdhomerun_pkt_write_u32(hdhomerun_pkt_t pkt, @Cast("uint32_t") int x);
/**
 * Copies length bytes starting at x's current position, so x must address native memory holding at
 * least that many bytes.
 */
@NoException public static native void hdhomerun_pkt_write_mem(hdhomerun_pkt_t pkt, @Const Pointer x, @Cast("size_t") long length);
@NoException public static native void hdhomerun_pkt_write_var_length(hdhomerun_pkt_t pkt, @Cast("size_t") long length);
/**
 * Returns the uint8_t as a signed byte, so mask it with & 0xFF; a stored 200 reads back as -56 and
 * the mask restores 200. The u16 and u32 readers below need & 0xFFFF and Integer.toUnsignedLong
 * for the same reason.
 */
@NoException public static native @Cast("uint8_t") byte hdhomerun_pkt_read_u8(hdhomerun_pkt_t pkt);
@NoException public static native @Cast("uint16_t") short hdhomerun_pkt_read_u16(hdhomerun_pkt_t pkt);
@NoException public static native @Cast("uint32_t") int hdhomerun_pkt_read_u32(hdhomerun_pkt_t pkt);
@NoException public static native void hdhomerun_pkt_read_mem(hdhomerun_pkt_t pkt, Pointer x, @Cast("size_t") long length);
@NoException public static native @Cast("size_t") long hdhomerun_pkt_read_var_length(hdhomerun_pkt_t pkt);
/**
 * type takes one of the HDHOMERUN_TYPE_* constants cast to short. All of them fit, so the cast
 * does not change the value.
 */
@NoException public static native void hdhomerun_pkt_seal_frame(hdhomerun_pkt_t pkt, @Cast("uint16_t") short type);
/**
 * The int result is a status, and the frame type is written through the pointer argument. With the
 * short[] overload, JavaCPP copies the array back, so type[0] holds the type afterwards.
 */
@NoException public static native int hdhomerun_pkt_open_frame(hdhomerun_pkt_t pkt, @Cast("uint16_t*") ShortPointer type);
@NoException public static native int hdhomerun_pkt_open_frame(hdhomerun_pkt_t pkt, @Cast("uint16_t*") ShortBuffer type);
@NoException public static native int hdhomerun_pkt_open_frame(hdhomerun_pkt_t pkt, @Cast("uint16_t*") short[] type);
/**
 * tag and length are both written through their pointers. The returned BytePointer carries no
 * capacity, so copy exactly length.get() bytes with get(byte[], 0, n) instead of relying on a
 * terminator.
 */
@NoException public static native @Cast("uint8_t*") BytePointer hdhomerun_pkt_read_tlv(hdhomerun_pkt_t pkt, @Cast("uint8_t*") BytePointer tag, @Cast("size_t*") SizeTPointer length);
@NoException public static native @Cast("uint8_t*") ByteBuffer hdhomerun_pkt_read_tlv(hdhomerun_pkt_t pkt, @Cast("uint8_t*") ByteBuffer tag, @Cast("size_t*") SizeTPointer length);
@NoException public static native @Cast("uint8_t*") byte[] hdhomerun_pkt_read_tlv(hdhomerun_pkt_t pkt, @Cast("uint8_t*") byte[] tag, @Cast("size_t*") SizeTPointer length);

// Control protocol functions
@NoException public static native hdhomerun_control_sock_t hdhomerun_control_create(@Cast("uint32_t") int device_id, @Cast("uint32_t") int device_ip, hdhomerun_debug_t dbg);
@NoException public static native void hdhomerun_control_destroy(hdhomerun_control_sock_t cs);

@NoException public static native @Cast("uint32_t") int hdhomerun_control_get_device_id(hdhomerun_control_sock_t cs);
@NoException public static native @Cast("uint32_t") int hdhomerun_control_get_device_ip(hdhomerun_control_sock_t cs);
@NoException public static native @Cast("uint32_t") int hdhomerun_control_get_device_id_requested(hdhomerun_control_sock_t cs);
@NoException public static native @Cast("uint32_t") int hdhomerun_control_get_device_ip_requested(hdhomerun_control_sock_t cs);
@NoException public static native @Cast("uint32_t") int hdhomerun_control_get_local_addr(hdhomerun_control_sock_t cs);
@NoException public static native void hdhomerun_control_set_device(hdhomerun_control_sock_t cs, @Cast("uint32_t") int device_id, @Cast("uint32_t") int device_ip);
/**
 * tx_pkt and rx_pkt accept packets from either creation path. pause_millis is a uint16_t, so
 * values above 32767 must be cast, for example (short)40000 = -25536.
 */
@NoException public static native int hdhomerun_control_send_recv(hdhomerun_control_sock_t cs, hdhomerun_pkt_t tx_pkt, hdhomerun_pkt_t rx_pkt, @Cast("uint16_t") short pause_millis);

@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") BytePointer ret_value, @ByPtrPtr @Cast("char**") BytePointer ret_error);
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") ByteBuffer ret_value, @ByPtrPtr @Cast("char**") ByteBuffer ret_error);
/**
 * PointerPointer form: create new PointerPointer(1) for each output, then fetch the string pointer
 * with get(BytePointer.class, 0) after the call.
 */
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("uint32_t") int lockkey, @Cast("char**") PointerPointer ret_value, @Cast("char**") PointerPointer ret_error);
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") byte[] ret_value, @ByPtrPtr @Cast("char**") byte[] ret_error);
/**
 * The String overloads only change how name and value go in. JavaCPP copies them to temporary
 * NUL-terminated native strings for the call, and the outputs behave as in the BytePointer forms.
 */
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, String name, String value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") BytePointer ret_value, @ByPtrPtr @Cast("char**") BytePointer ret_error);
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, String name, String value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") ByteBuffer ret_value, @ByPtrPtr @Cast("char**") ByteBuffer ret_error);
@NoException public static native int hdhomerun_control_set_with_lockkey(hdhomerun_control_sock_t cs, String name, String value, @Cast("uint32_t") int lockkey, @ByPtrPtr @Cast("char**") byte[] ret_value, @ByPtrPtr @Cast("char**") byte[] ret_error);

/**
 * Uses the same seven input/output shapes as hdhomerun_control_set_with_lockkey, but without the
 * value and lockkey inputs; here value and error are both outputs.
 */
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") BytePointer value, @ByPtrPtr @Cast("char**") BytePointer error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") ByteBuffer value, @ByPtrPtr @Cast("char**") ByteBuffer error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("char**") PointerPointer value, @Cast("char**") PointerPointer error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") byte[] value, @ByPtrPtr @Cast("char**") byte[] error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, String name, @ByPtrPtr @Cast("char**") BytePointer value, @ByPtrPtr @Cast("char**") BytePointer error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, String name, @ByPtrPtr @Cast("char**") ByteBuffer value, @ByPtrPtr @Cast("char**") ByteBuffer error);
@NoException public static native int hdhomerun_control_get(hdhomerun_control_sock_t cs, String name, @ByPtrPtr @Cast("char**") byte[] value, @ByPtrPtr @Cast("char**") byte[] error);
/**
 * Matches hdhomerun_control_set_with_lockkey overload for overload, except that no lockkey
 * argument is passed.
 */
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") BytePointer ret_value, @ByPtrPtr @Cast("char**") BytePointer ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") ByteBuffer ret_value, @ByPtrPtr @Cast("char**") ByteBuffer ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("char**") PointerPointer ret_value, @Cast("char**") PointerPointer ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") byte[] ret_value, @ByPtrPtr @Cast("char**") byte[] ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, String name, String value, @ByPtrPtr @Cast("char**") BytePointer ret_value, @ByPtrPtr @Cast("char**") BytePointer ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, String name, String value, @ByPtrPtr @Cast("char**") ByteBuffer ret_value, @ByPtrPtr @Cast("char**") ByteBuffer ret_error);
@NoException public static native int hdhomerun_control_set(hdhomerun_control_sock_t cs, String name, String value, @ByPtrPtr @Cast("char**") byte[] ret_value, @ByPtrPtr @Cast("char**") byte[] ret_error);
/**
 * upgrade_fp must hold a C FILE* obtained from native code; no Java object here converts into one.
 */
@NoException public static native int hdhomerun_control_upgrade(hdhomerun_control_sock_t cs, @Cast("FILE*") Pointer upgrade_fp);

// Device lock functions
@NoException public static native int hdhomerun_device_get_tuner_lockkey_owner(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pptr_value);
@NoException public static native int hdhomerun_device_get_tuner_lockkey_owner(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pptr_value);
@NoException public static native int hdhomerun_device_get_tuner_lockkey_owner(hdhomerun_device_t hd, @Cast("char**") PointerPointer pptr_value);
@NoException public static native int hdhomerun_device_get_tuner_lockkey_owner(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pptr_value);

/**
 * local_ip_list must hold at least local_ip_max elements, for example new
 * hdhomerun_local_ip_info_t(8) with local_ip_max set to 8, because the native side may write up to
 * that many. Entries are then read with getPointer(i).
 */
@NoException public static native int hdhomerun_local_ip_info(hdhomerun_local_ip_info_t local_ip_list, int local_ip_max);

// Video functions
@NoException public static native hdhomerun_video_sock_t hdhomerun_video_create(@Cast("uint16_t") short local_port, @Cast("bool") boolean verbose_flag, @Cast("size_t") long buffer_size, hdhomerun_debug_t dbg);

@NoException public static native void hdhomerun_video_debug_print_stats(hdhomerun_video_sock_t vs);

@NoException public static native void hdhomerun_video_destroy(hdhomerun_video_sock_t vs);

@NoException public static native void hdhomerun_video_flush(hdhomerun_video_sock_t vs);

/**
 * Joining reports an int status while leaving returns nothing, so only the join can be checked.
 */
@NoException public static native int hdhomerun_video_join_multicast_group(hdhomerun_video_sock_t vs, @Cast("uint32_t") int multicast_ip, @Cast("uint32_t") int local_ip);

@NoException public static native void hdhomerun_video_leave_multicast_group(hdhomerun_video_sock_t vs, @Cast("uint32_t") int multicast_ip, @Cast("uint32_t") int local_ip);

/**
 * remote_port is a uint16_t cast to short, and interval is a uint32_t carried in an int.
 */
@NoException public static native void hdhomerun_video_set_keepalive(hdhomerun_video_sock_t vs, @Cast("uint32_t") int remote_ip, @Cast("uint16_t") short remote_port, @Cast("uint32_t") int interval);

/**
 * wait_usec is a size_t in a long. The returned BytePointer has no capacity set, so copy exactly
 * bytes_read.get() bytes out, for example with get(new byte[n], 0, n).
 */
@NoException public static native @Cast("uint8_t*") BytePointer hdhomerun_video_recv(hdhomerun_video_sock_t vs, @Cast("size_t") long wait_usec, @Cast("size_t*") SizeTPointer bytes_read);

@NoException public static native @Cast("uint16_t") short hdhomerun_video_get_local_port(hdhomerun_video_sock_t vs);

/**
 * Exposes the socket inside a video handle as an hdhomerun_sock_t, which the sock functions above
 * accept, for example hdhomerun_sock_getsockname_port.
 */
@NoException public static native hdhomerun_sock_t hdhomerun_video_get_sock(hdhomerun_video_sock_t vs);

/**
 * stats_data must be a struct the caller owns, such as new hdhomerun_video_stats_t(); the counters
 * are then read with its getters.
 */
@NoException public static native void hdhomerun_video_get_stats(hdhomerun_video_sock_t vs, hdhomerun_video_stats_t stats_data);

// Channel functions
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_frequency_round(@Cast("uint32_t") int center_frequency, @Cast("uint32_t") int roundto_frequency);
/**
 * Both rounding functions take and return uint32_t as int, so a result above 2147483647 comes back
 * negative and needs Integer.toUnsignedLong.
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_frequency_round_normal(@Cast("uint32_t") int center_frequency);

// Channelmap functions - helpers
@NoException public static native @Cast("const char*") BytePointer hdhomerun_channelmap_get_channelmap_from_country_source(@Cast("const char*") BytePointer country, @Cast("const char*") BytePointer source, @Cast("const char*") BytePointer type);
/**
 * In the String overload, JavaCPP converts the three inputs to temporary native strings and copies
 * the returned const char* into a new Java String. The BytePointer overload returns the native
 * pointer itself, which is read with getString().
 */
@NoException public static native String hdhomerun_channelmap_get_channelmap_from_country_source(String country, String source, String type);
@NoException public static native @Cast("const char*") BytePointer hdhomerun_channelmap_get_channelmap_scan_group(@Cast("const char*") BytePointer scan_group);
@NoException public static native String hdhomerun_channelmap_get_channelmap_scan_group(String scan_group);

// Discover functions
@NoException public static native @Cast("bool") boolean hdhomerun_discover_validate_device_id(@Cast("uint32_t") int device_id);
/**
 * Takes the same int form of an IPv4 address as the socket calls.
 */
@NoException public static native @Cast("bool") boolean hdhomerun_discover_is_ip_multicast(@Cast("uint32_t") int ip);
/**
 * result_list must be an array of at least max_count entries, for example new
 * hdhomerun_discover_device_t(16) with max_count set to 16. The v3 form adds tuner_count_timeout
 * but otherwise has the same argument list as v2. The type and id wildcards go in as -1.
 */
@NoException public static native int hdhomerun_discover_find_devices_custom_v3(@Cast("uint32_t") int target_ip, @Cast("uint32_t") int device_type, @Cast("uint32_t") int device_id, hdhomerun_discover_device_t result_list, int max_count, int tuner_count_timeout);
@NoException public static native int hdhomerun_discover_find_devices_custom_v2(@Cast("uint32_t") int target_ip, @Cast("uint32_t") int device_type, @Cast("uint32_t") int device_id, hdhomerun_discover_device_t result_list, int max_count);
/**
 * Returns the handle that the ds-taking _v2 and _v3 functions need, released with
 * hdhomerun_discover_destroy. The _custom_ forms take no handle.
 */
@NoException public static native hdhomerun_discover_t hdhomerun_discover_create(hdhomerun_debug_t dbg);
@NoException public static native int hdhomerun_discover_find_devices_v3(hdhomerun_discover_t ds, @Cast("uint32_t") int target_ip, @Cast("uint32_t") int device_type, @Cast("uint32_t") int device_id, hdhomerun_discover_device_t result_list, int max_count, int tuner_count_timeout);
@NoException public static native int hdhomerun_discover_find_devices_v2(hdhomerun_discover_t ds, @Cast("uint32_t") int target_ip, @Cast("uint32_t") int device_type, @Cast("uint32_t") int device_id, hdhomerun_discover_device_t result_list, int max_count);
@NoException public static native void hdhomerun_discover_destroy(hdhomerun_discover_t ds);

// Debug functions
@NoException public static native void hdhomerun_debug_set_filename(hdhomerun_debug_t dbg, @Cast("const char*") BytePointer filename);
/**
 * filename and prefix each come in BytePointer and String forms, and the String forms are
 * converted anew on every call.
 */
@NoException public static native void hdhomerun_debug_set_filename(hdhomerun_debug_t dbg, String filename);
@NoException public static native void hdhomerun_debug_set_prefix(hdhomerun_debug_t dbg, @Cast("const char*") BytePointer prefix);
@NoException public static native void hdhomerun_debug_set_prefix(hdhomerun_debug_t dbg, String prefix);
@NoException public static native void hdhomerun_debug_enable(hdhomerun_debug_t dbg);
@NoException public static native void hdhomerun_debug_disable(hdhomerun_debug_t dbg);
@NoException public static native @Cast("bool") boolean hdhomerun_debug_enabled(hdhomerun_debug_t dbg);
/**
 * flush and close both take a uint64_t timeout carried in a long.
 */
@NoException public static native void hdhomerun_debug_flush(hdhomerun_debug_t dbg, @Cast("uint64_t") long timeout);
@NoException public static native void hdhomerun_debug_close(hdhomerun_debug_t dbg, @Cast("uint64_t") long timeout);
/**
 * Creates the debug handle that the dbg parameters of the video, control, device, discover and
 * selector creators accept.
 */
@NoException public static native hdhomerun_debug_t hdhomerun_debug_create();
@NoException public static native void hdhomerun_debug_destroy(hdhomerun_debug_t dbg);
@NoException public static native void hdhomerun_debug_printf(hdhomerun_debug_t dbg, @Cast("const char*") BytePointer fmt);
/**
 * fmt is used as a format string with no arguments behind it, so the text should contain no
 * conversion specifiers; write a literal percent sign as %%.
 */
@NoException public static native void hdhomerun_debug_printf(hdhomerun_debug_t dbg, String fmt);
/**
 * ap is a va_list passed from a native address. Java code cannot build one, so this form only
 * works with a va_list produced by native code.
 */
@NoException public static native void hdhomerun_debug_vprintf(hdhomerun_debug_t dbg, @Cast("const char*") BytePointer fmt, @ByVal @Cast("va_list*") Pointer ap);
@NoException public static native void hdhomerun_debug_vprintf(hdhomerun_debug_t dbg, String fmt, @ByVal @Cast("va_list*") Pointer ap);

// Configuration file functions
@NoException public static native int hdhomerun_device_selector_load_from_file(hdhomerun_device_selector_t ds, @Cast("char*") ByteBuffer filename);
/**
 * These take a non-const char*. With byte[] or ByteBuffer, JavaCPP passes the bytes as they are
 * and adds no terminator, so append a 0 byte, for example ("a.txt" + "\0").getBytes(). new
 * BytePointer(String) does supply the terminator.
 */
@NoException public static native int hdhomerun_device_selector_load_from_file(hdhomerun_device_selector_t ds, @Cast("char*") byte[] filename);
@NoException public static native int hdhomerun_device_selector_load_from_file(hdhomerun_device_selector_t ds, @Cast("char*") BytePointer filename);
/**
 * Same char* rules as the file loader, but the text itself is passed instead of a path.
 */
@NoException public static native int hdhomerun_device_selector_load_from_str(hdhomerun_device_selector_t ds, @Cast("char*") BytePointer str);
@NoException public static native int hdhomerun_device_selector_load_from_str(hdhomerun_device_selector_t ds, @Cast("char*") ByteBuffer str);
@NoException public static native int hdhomerun_device_selector_load_from_str(hdhomerun_device_selector_t ds, @Cast("char*") byte[] str);

// Device functions
@NoException public static native void hdhomerun_device_stream_flush(hdhomerun_device_t hd);
/**
 * max_size and pactual_size are size_t values going in and coming out. The returned BytePointer
 * has no capacity, so read exactly pactual_size.get() bytes from it.
 */
@NoException public static native @Cast("uint8_t*") BytePointer hdhomerun_device_stream_recv(hdhomerun_device_t hd, @Cast("size_t") long max_size, @Cast("size_t*") SizeTPointer pactual_size);
/**
 * stream_start reports an int status, while stream_stop and stream_flush return nothing.
 */
@NoException public static native int hdhomerun_device_stream_start(hdhomerun_device_t hd);
@NoException public static native void hdhomerun_device_stream_stop(hdhomerun_device_t hd);
@NoException public static native void hdhomerun_device_tuner_lockkey_use_value(hdhomerun_device_t hd, @Cast("uint32_t") int use_value);
/**
 * pptr_errmsg receives an error message pointer in one of four forms. The force and release calls
 * below take no outputs and only return an int.
 */
@NoException public static native int hdhomerun_device_tuner_lockkey_request(hdhomerun_device_t hd, @Cast("char**") PointerPointer pptr_errmsg);
@NoException public static native int hdhomerun_device_tuner_lockkey_request(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pptr_errmsg);
@NoException public static native int hdhomerun_device_tuner_lockkey_request(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pptr_errmsg);
@NoException public static native int hdhomerun_device_tuner_lockkey_request(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pptr_errmsg);
@NoException public static native int hdhomerun_device_tuner_lockkey_force(hdhomerun_device_t hd);
@NoException public static native int hdhomerun_device_tuner_lockkey_release(hdhomerun_device_t hd);
/**
 * upgrade_filename is a non-const char*, so byte[] and ByteBuffer arguments need a trailing 0
 * byte, while new BytePointer(String) supplies one.
 */
@NoException public static native int hdhomerun_device_upgrade_filename(hdhomerun_device_t hd, @Cast("char*") BytePointer upgrade_filename);
@NoException public static native int hdhomerun_device_upgrade_filename(hdhomerun_device_t hd, @Cast("char*") ByteBuffer upgrade_filename);
@NoException public static native int hdhomerun_device_upgrade_filename(hdhomerun_device_t hd, @Cast("char*") byte[] upgrade_filename);
@NoException public static native int hdhomerun_device_upgrade(hdhomerun_device_t hd, @Cast("FILE*") Pointer fptr);
/**
 * The scan calls share the device handle. init takes a channel map string, advance and detect each
 * fill a caller-allocated hdhomerun_channelscan_result_t, and get_progress returns a uint8_t.
 */
@NoException public static native int hdhomerun_device_channelscan_init(hdhomerun_device_t hd, @Cast("const char*") BytePointer channelmap);
@NoException public static native int hdhomerun_device_channelscan_init(hdhomerun_device_t hd, String channelmap);
@NoException public static native int hdhomerun_device_channelscan_advance(hdhomerun_device_t hd, hdhomerun_channelscan_result_t result);
@NoException public static native int hdhomerun_device_channelscan_detect(hdhomerun_device_t hd, hdhomerun_channelscan_result_t result);
/**
 * The uint8_t arrives as a signed byte, so & 0xFF yields the unsigned value; (byte)200 reads back
 * as 200.
 */
@NoException public static native @Cast("uint8_t") byte hdhomerun_device_channelscan_get_progress(hdhomerun_device_t hd);
/**
 * The three color getters read a status struct, not a device. They return uint32_t colors as int,
 * in the same signed form as HDHOMERUN_STATUS_COLOR_*.
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_tuner_status_ss_color(hdhomerun_tuner_status_t status);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_tuner_status_snq_color(hdhomerun_tuner_status_t status);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_tuner_status_seq_color(hdhomerun_tuner_status_t status);
/**
 * Two outputs at once: a status string through pp_status_str and a caller-allocated status struct,
 * such as new hdhomerun_tuner_status_t().
 */
@NoException public static native int hdhomerun_device_get_oob_status(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_oob_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_oob_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_oob_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_status_str, hdhomerun_tuner_status_t status);
/**
 * Same shape as hdhomerun_device_get_oob_status. The filled struct can go straight to the *_color
 * getters above.
 */
@NoException public static native int hdhomerun_device_get_tuner_status(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_tuner_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_tuner_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_status_str, hdhomerun_tuner_status_t status);
@NoException public static native int hdhomerun_device_get_tuner_status(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_status_str, hdhomerun_tuner_status_t status);
/**
 * Setter/getter pairs for the IR target, target, vchannel, program, filter, channelmap and channel
 * all follow one pattern. The input is a const char* in BytePointer and String forms, and the
 * output is a char** in PointerPointer, BytePointer, ByteBuffer and byte[] forms.
 */
@NoException public static native int hdhomerun_device_set_ir_target(hdhomerun_device_t hd, @Cast("const char*") BytePointer value);
@NoException public static native int hdhomerun_device_set_ir_target(hdhomerun_device_t hd, String value);
@NoException public static native int hdhomerun_device_get_ir_target(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_ir_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_ir_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_ir_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native int hdhomerun_device_set_sys_dvbc_modulation(hdhomerun_device_t hd, @Cast("const char*") BytePointer value);
@NoException public static native int hdhomerun_device_set_sys_dvbc_modulation(hdhomerun_device_t hd, String value);
/**
 * pvs must be a caller-allocated hdhomerun_video_stats_t, and nothing is returned.
 */
@NoException public static native void hdhomerun_device_get_video_stats(hdhomerun_device_t hd, hdhomerun_video_stats_t pvs);
/**
 * multicast_group is a uint32_t int and multicast_port a uint16_t short, so cast ports above
 * 32767, for example (short)50000 = -15536.
 */
@NoException public static native int hdhomerun_device_set_multicast(hdhomerun_device_t hd, @Cast("uint32_t") int multicast_group, @Cast("uint16_t") short multicast_port);
@NoException public static native int hdhomerun_device_set_device(hdhomerun_device_t hd, @Cast("uint32_t") int device_id, @Cast("uint32_t") int device_ip);
@NoException public static native int hdhomerun_device_get_tuner_streaminfo(hdhomerun_device_t hd, @Cast("char**") PointerPointer channelmap);
@NoException public static native int hdhomerun_device_get_tuner_streaminfo(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer channelmap);
@NoException public static native int hdhomerun_device_get_tuner_streaminfo(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer channelmap);
@NoException public static native int hdhomerun_device_get_tuner_streaminfo(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] channelmap);
@NoException public static native int hdhomerun_device_set_tuner_target(hdhomerun_device_t hd, @Cast("const char*") BytePointer target);
@NoException public static native int hdhomerun_device_set_tuner_target(hdhomerun_device_t hd, String target);
@NoException public static native int hdhomerun_device_get_tuner_target(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_target(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native int hdhomerun_device_set_tuner_vchannel(hdhomerun_device_t hd, @Cast("const char*") BytePointer vchannel);
@NoException public static native int hdhomerun_device_set_tuner_vchannel(hdhomerun_device_t hd, String vchannel);
@NoException public static native int hdhomerun_device_get_tuner_vchannel(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_vchannel);
@NoException public static native int hdhomerun_device_get_tuner_vchannel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_vchannel);
@NoException public static native int hdhomerun_device_get_tuner_vchannel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_vchannel);
@NoException public static native int hdhomerun_device_get_tuner_vchannel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_vchannel);
/**
 * vstatus is a caller-allocated hdhomerun_tuner_vstatus_t, filled alongside the status string.
 */
@NoException public static native int hdhomerun_device_get_tuner_vstatus(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_status_str, hdhomerun_tuner_vstatus_t vstatus);
@NoException public static native int hdhomerun_device_get_tuner_vstatus(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_status_str, hdhomerun_tuner_vstatus_t vstatus);
@NoException public static native int hdhomerun_device_get_tuner_vstatus(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_status_str, hdhomerun_tuner_vstatus_t vstatus);
@NoException public static native int hdhomerun_device_get_tuner_vstatus(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_status_str, hdhomerun_tuner_vstatus_t vstatus);
@NoException public static native int hdhomerun_device_set_tuner_program(hdhomerun_device_t hd, @Cast("const char*") BytePointer program);
@NoException public static native int hdhomerun_device_set_tuner_program(hdhomerun_device_t hd, String program);
@NoException public static native int hdhomerun_device_get_tuner_program(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_program(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_program(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_program(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native int hdhomerun_device_get_oob_plotsample(hdhomerun_device_t hd, @ByPtrPtr hdhomerun_plotsample_t pp_plotsample, @Cast("size_t*") SizeTPointer valid_count);
/**
 * PointerPointer form: fetch the array afterwards with get(hdhomerun_plotsample_t.class, 0).
 */
@NoException public static native int hdhomerun_device_get_oob_plotsample(hdhomerun_device_t hd, @Cast("hdhomerun_plotsample_t**") PointerPointer pp_plotsample, @Cast("size_t*") SizeTPointer valid_count);
@NoException public static native int hdhomerun_device_get_tuner_plotsample(hdhomerun_device_t hd, @ByPtrPtr hdhomerun_plotsample_t pp_plotsample, @Cast("size_t*") SizeTPointer valid_count);
@NoException public static native int hdhomerun_device_get_tuner_plotsample(hdhomerun_device_t hd, @Cast("hdhomerun_plotsample_t**") PointerPointer pp_plotsample, @Cast("size_t*") SizeTPointer valid_count);
/**
 * ts is a caller-allocated status struct, such as new hdhomerun_tuner_status_t().
 */
@NoException public static native int hdhomerun_device_wait_for_lock(hdhomerun_device_t hd, hdhomerun_tuner_status_t ts);
/**
 * Reads a named variable through the device handle, in the same seven shapes as
 * hdhomerun_control_get: name as BytePointer or String, with pp_value and pp_error as outputs.
 */
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @Cast("char**") PointerPointer pp_value, @Cast("char**") PointerPointer pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") BytePointer pp_value, @ByPtrPtr @Cast("char**") BytePointer pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") ByteBuffer pp_value, @ByPtrPtr @Cast("char**") ByteBuffer pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @ByPtrPtr @Cast("char**") byte[] pp_value, @ByPtrPtr @Cast("char**") byte[] pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, String name, @ByPtrPtr @Cast("char**") BytePointer pp_value, @ByPtrPtr @Cast("char**") BytePointer pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, String name, @ByPtrPtr @Cast("char**") ByteBuffer pp_value, @ByPtrPtr @Cast("char**") ByteBuffer pp_error);
@NoException public static native int hdhomerun_device_get_var(hdhomerun_device_t hd, String name, @ByPtrPtr @Cast("char**") byte[] pp_value, @ByPtrPtr @Cast("char**") byte[] pp_error);
/**
 * Writes a named variable, in the same seven shapes as hdhomerun_control_set; pp_value and
 * pp_error are outputs.
 */
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @Cast("char**") PointerPointer pp_value, @Cast("char**") PointerPointer pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") BytePointer pp_value, @ByPtrPtr @Cast("char**") BytePointer pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") ByteBuffer pp_value, @ByPtrPtr @Cast("char**") ByteBuffer pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, @Cast("const char*") BytePointer name, @Cast("const char*") BytePointer value, @ByPtrPtr @Cast("char**") byte[] pp_value, @ByPtrPtr @Cast("char**") byte[] pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, String name, String value, @ByPtrPtr @Cast("char**") BytePointer pp_value, @ByPtrPtr @Cast("char**") BytePointer pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, String name, String value, @ByPtrPtr @Cast("char**") ByteBuffer pp_value, @ByPtrPtr @Cast("char**") ByteBuffer pp_error);
@NoException public static native int hdhomerun_device_set_var(hdhomerun_device_t hd, String name, String value, @ByPtrPtr @Cast("char**") byte[] pp_value, @ByPtrPtr @Cast("char**") byte[] pp_error);
/**
 * Returns the control and video handles held by a device, so that the control_ and video_
 * functions above can be used on them.
 */
@NoException public static native hdhomerun_control_sock_t hdhomerun_device_get_control_sock(hdhomerun_device_t hd);
@NoException public static native hdhomerun_video_sock_t hdhomerun_device_get_video_sock(hdhomerun_device_t hd);
/**
 * The version string comes back through pp_version_str and the number through version_num. In the
 * int[] form, JavaCPP copies the array back, so version_num[0] holds the number after return.
 */
@NoException public static native int hdhomerun_device_get_version(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_version_str, @Cast("uint32_t*") IntPointer version_num);
@NoException public static native int hdhomerun_device_get_version(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_version_str, @Cast("uint32_t*") IntPointer version_num);
@NoException public static native int hdhomerun_device_get_version(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_version_str, @Cast("uint32_t*") IntBuffer version_num);
@NoException public static native int hdhomerun_device_get_version(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_version_str, @Cast("uint32_t*") int[] version_num);
/**
 * prefix is a non-const char*, so a byte[] or ByteBuffer prefix needs its own trailing 0 byte.
 * This function has no String form.
 */
@NoException public static native int hdhomerun_device_get_supported(hdhomerun_device_t hd, @Cast("char*") BytePointer prefix, @Cast("char**") PointerPointer pp_str);
@NoException public static native int hdhomerun_device_get_supported(hdhomerun_device_t hd, @Cast("char*") BytePointer prefix, @ByPtrPtr @Cast("char**") BytePointer pp_str);
@NoException public static native int hdhomerun_device_get_supported(hdhomerun_device_t hd, @Cast("char*") ByteBuffer prefix, @ByPtrPtr @Cast("char**") ByteBuffer pp_str);
@NoException public static native int hdhomerun_device_get_supported(hdhomerun_device_t hd, @Cast("char*") byte[] prefix, @ByPtrPtr @Cast("char**") byte[] pp_str);
@NoException public static native int hdhomerun_device_set_tuner_from_str(hdhomerun_device_t hd, @Cast("const char*") BytePointer tuner_str);
@NoException public static native int hdhomerun_device_set_tuner_from_str(hdhomerun_device_t hd, String tuner_str);
@NoException public static native int hdhomerun_device_set_tuner_filter_by_array(hdhomerun_device_t hd, @Cast("unsigned char*") BytePointer pid_array);
@NoException public static native int hdhomerun_device_set_tuner_filter_by_array(hdhomerun_device_t hd, @Cast("unsigned char*") ByteBuffer pid_array);
@NoException public static native int hdhomerun_device_set_tuner_filter_by_array(hdhomerun_device_t hd, @Cast("unsigned char*") byte[] pid_array);
@NoException public static native int hdhomerun_device_set_tuner_filter(hdhomerun_device_t hd, @Cast("const char*") BytePointer filter);
@NoException public static native int hdhomerun_device_set_tuner_filter(hdhomerun_device_t hd, String filter);
@NoException public static native int hdhomerun_device_get_tuner_filter(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_filter(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_filter(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_filter(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native int hdhomerun_device_set_tuner_channelmap(hdhomerun_device_t hd, @Cast("const char*") BytePointer channelmap);
@NoException public static native int hdhomerun_device_set_tuner_channelmap(hdhomerun_device_t hd, String channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channelmap(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channelmap(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channelmap(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channelmap(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native int hdhomerun_device_set_tuner_channel(hdhomerun_device_t hd, @Cast("const char*") BytePointer channel);
@NoException public static native int hdhomerun_device_set_tuner_channel(hdhomerun_device_t hd, String channel);
/**
 * tuner is an unsigned int carried in an int, and hdhomerun_device_get_tuner returns it in the
 * same way.
 */
@NoException public static native int hdhomerun_device_set_tuner(hdhomerun_device_t hd, @Cast("unsigned int") int tuner);
@NoException public static native int hdhomerun_device_get_tuner_channel(hdhomerun_device_t hd, @Cast("char**") PointerPointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") BytePointer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") ByteBuffer pp_channelmap);
@NoException public static native int hdhomerun_device_get_tuner_channel(hdhomerun_device_t hd, @ByPtrPtr @Cast("char**") byte[] pp_channelmap);
@NoException public static native @Cast("unsigned int") int hdhomerun_device_get_tuner(hdhomerun_device_t hd);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_device_ip_requested(hdhomerun_device_t hd);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_device_id_requested(hdhomerun_device_t hd);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_device_id(hdhomerun_device_t hd);
/**
 * The hardware model, model and name getters return a const char* as a BytePointer, which is read
 * with getString().
 */
@NoException public static native @Cast("const char*") BytePointer hdhomerun_device_get_hw_model_str(hdhomerun_device_t hd);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_device_ip(hdhomerun_device_t hd);
@NoException public static native @Cast("const char*") BytePointer hdhomerun_device_get_model_str(hdhomerun_device_t hd);
@NoException public static native @Cast("const char*") BytePointer hdhomerun_device_get_name(hdhomerun_device_t hd);
@NoException public static native @Cast("uint32_t") int hdhomerun_device_get_local_machine_addr(hdhomerun_device_t hd);
/**
 * multicast_group is a uint32_t int and multicast_port a uint16_t short. The resulting device
 * handle is released with hdhomerun_device_destroy.
 */
@NoException public static native hdhomerun_device_t hdhomerun_device_create_multicast(@Cast("uint32_t") int multicast_group, @Cast("uint16_t") short multicast_port, hdhomerun_debug_t dbg);
@NoException public static native hdhomerun_device_t hdhomerun_device_create_from_str(@Cast("const char*") BytePointer param, hdhomerun_debug_t dbg);
@NoException public static native hdhomerun_device_t hdhomerun_device_create_from_str(String param, hdhomerun_debug_t dbg);
/**
 * device_id and device_ip are uint32_t ints and tuner is an unsigned int. Devices from any of the
 * three creators are released with hdhomerun_device_destroy.
 */
@NoException public static native hdhomerun_device_t hdhomerun_device_create(@Cast("uint32_t") int device_id, @Cast("uint32_t") int device_ip, @Cast("unsigned int") int tuner, hdhomerun_debug_t dbg);
@NoException public static native void hdhomerun_device_destroy(hdhomerun_device_t hd);
/**
 * A selector is created with a debug handle, filled through the load_from_* functions or
 * add_device, and released with hdhomerun_device_selector_destroy.
 */
@NoException public static native hdhomerun_device_selector_t hdhomerun_device_selector_create(hdhomerun_debug_t dbg);
@NoException public static native void hdhomerun_device_selector_destroy(hdhomerun_device_selector_t ds, @Cast("bool") boolean destroy_hd);
@NoException public static native int hdhomerun_device_selector_get_device_count(hdhomerun_device_selector_t ds);
/**
 * device_id is a uint32_t int and tuner an unsigned int, and the result is a device handle.
 */
@NoException public static native hdhomerun_device_t hdhomerun_device_selector_find_device(hdhomerun_device_selector_t ds, @Cast("uint32_t") int device_id, @Cast("unsigned int") int tuner);
@NoException public static native void hdhomerun_device_selector_add_device(hdhomerun_device_selector_t ds, hdhomerun_device_t hd);
@NoException public static native void hdhomerun_device_selector_remove_device(hdhomerun_device_selector_t ds, hdhomerun_device_t hd);
@NoException public static native hdhomerun_device_t hdhomerun_device_selector_choose_and_lock(hdhomerun_device_selector_t ds, hdhomerun_device_t locked_hd);
@NoException public static native void hdhomerun_device_debug_print_video_stats(hdhomerun_device_t hd);

// Channel list functions
@NoException public static native hdhomerun_channel_list_t hdhomerun_channel_list_create(@Cast("const char*") BytePointer channelmap);
@NoException public static native hdhomerun_channel_list_t hdhomerun_channel_list_create(String channelmap);
@NoException public static native void hdhomerun_channel_list_destroy(hdhomerun_channel_list_t list);
/**
 * first, last, next and prev return entry handles. No destroy function exists here for entries;
 * they come only from these traversal calls on a list.
 */
@NoException public static native hdhomerun_channel_entry_t hdhomerun_channel_list_first(hdhomerun_channel_list_t list);
@NoException public static native hdhomerun_channel_entry_t hdhomerun_channel_list_next(hdhomerun_channel_list_t list, hdhomerun_channel_entry_t entry);
@NoException public static native hdhomerun_channel_entry_t hdhomerun_channel_list_prev(hdhomerun_channel_list_t list, hdhomerun_channel_entry_t entry);
@NoException public static native hdhomerun_channel_entry_t hdhomerun_channel_list_last(hdhomerun_channel_list_t list);
/**
 * The total count and the frequency count are two separate uint32_t values returned as int.
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_list_total_count(hdhomerun_channel_list_t list);
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_list_frequency_count(hdhomerun_channel_list_t list);
/**
 * channel_number is a uint16_t, so channel 40000 would pass as (short)40000 = -25536. The reverse
 * lookup returns a short to mask with & 0xFFFF.
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_number_to_frequency(hdhomerun_channel_list_t list, @Cast("uint16_t") short channel_number);
@NoException public static native @Cast("uint16_t") short hdhomerun_channel_frequency_to_number(hdhomerun_channel_list_t list, @Cast("uint32_t") int frequency);
@NoException public static native @Cast("uint16_t") short hdhomerun_channel_entry_channel_number(hdhomerun_channel_entry_t entry);
/**
 * Entry getters return the number as a uint16_t short, the frequency as a uint32_t int, and the
 * name as a native string read with getString().
 */
@NoException public static native @Cast("uint32_t") int hdhomerun_channel_entry_frequency(hdhomerun_channel_entry_t entry);
@NoException public static native @Cast("const char*") BytePointer hdhomerun_channel_entry_name(hdhomerun_channel_entry_t entry);

// Opaque handles
@Opaque public static class hdhomerun_channel_list_t extends Pointer {
    public hdhomerun_channel_list_t() { super((Pointer)null); }
    public hdhomerun_channel_list_t(Pointer p) { super(p); }
}

/**
 * Entry handle, obtained only from the list traversal calls.
 */
@Opaque public static class hdhomerun_channel_entry_t extends Pointer {
    public hdhomerun_channel_entry_t() { super((Pointer)null); }
    public hdhomerun_channel_entry_t(Pointer p) { super(p); }
}

/**
 * Video socket handle from hdhomerun_video_create or hdhomerun_device_get_video_sock.
 */
@Opaque public static class hdhomerun_video_sock_t extends Pointer {
    public hdhomerun_video_sock_t() { super((Pointer)null); }
    public hdhomerun_video_sock_t(Pointer p) { super(p); }
}

/**
 * Control handle from hdhomerun_control_create or hdhomerun_device_get_control_sock.
 */
@Opaque public static class hdhomerun_control_sock_t extends Pointer {
    public hdhomerun_control_sock_t() { super((Pointer)null); }
    public hdhomerun_control_sock_t(Pointer p) { super(p); }
}

/**
 * Debug handle from hdhomerun_debug_create, accepted as dbg by the creation functions.
 */
@Opaque public static class hdhomerun_debug_t extends Pointer {
    public hdhomerun_debug_t() { super((Pointer)null); }
    public hdhomerun_debug_t(Pointer p) { super(p); }
}

/**
 * Socket handle from the sock creators or hdhomerun_video_get_sock.
 */
@Opaque public static class hdhomerun_sock_t extends Pointer {
    public hdhomerun_sock_t() { super((Pointer)null); }
    public hdhomerun_sock_t(Pointer p) { super(p); }
}

/**
 * Discover handle from hdhomerun_discover_create.
 */
@Opaque public static class hdhomerun_discover_t extends Pointer {
    public hdhomerun_discover_t() { super((Pointer)null); }
    public hdhomerun_discover_t(Pointer p) { super(p); }
}

/**
 * Selector handle from hdhomerun_device_selector_create.
 */
@Opaque public static class hdhomerun_device_selector_t extends Pointer {
    public hdhomerun_device_selector_t() { super((Pointer)null); }
    public hdhomerun_device_selector_t(Pointer p) { super(p); }
}

@Opaque public static class hdhomerun_device_allocation_t extends Pointer {
    public hdhomerun_device_allocation_t() { super((Pointer)null); }
    public hdhomerun_device_allocation_t(Pointer p) { super(p); }
}

/**
 * Device handle passed as hd to the device functions. It comes from hdhomerun_device_create,
 * _create_from_str or _create_multicast, or from the selector lookups.
 */
@Opaque public static class hdhomerun_device_t extends Pointer {
    public hdhomerun_device_t() { super((Pointer)null); }
    public hdhomerun_device_t(Pointer p) { super(p); }
}

// Structures
public static class hdhomerun_video_stats_t extends Pointer {
    static { Loader.load(); }
    /**
     * Unlike the opaque handles, this struct has a known layout. allocate() makes JavaCPP create
     * one native instance and attach a deallocator that frees it when deallocate() runs or the
     * object is collected.
     */
    public hdhomerun_video_stats_t() { super((Pointer)null); allocate(); }
    /**
     * allocateArray(size) creates size contiguous native elements and sets capacity and limit to
     * size.
     */
    public hdhomerun_video_stats_t(long size) { super((Pointer)null); allocateArray(size); }
    /**
     * Wraps memory owned elsewhere without taking ownership of it.
     */
    public hdhomerun_video_stats_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    /**
     * Returns this with the subtype kept so calls can be chained. The field accessors read and
     * write the element at the current position.
     */
    @Override public hdhomerun_video_stats_t position(long position) {
        return (hdhomerun_video_stats_t)super.position(position);
    }
    /**
     * Returns a new wrapper placed i elements beyond this one's position, leaving this object's
     * own position unchanged.
     */
    @Override public hdhomerun_video_stats_t getPointer(long i) {
        return new hdhomerun_video_stats_t(this).position(position + i);
    }

    /**
     * Each field has a getter and a setter, and the setter returns this for chaining. The uint32_t
     * counters arrive as int and need Integer.toUnsignedLong above 2147483647.
     */
    public native @Cast("uint32_t") int packet_count(); public native hdhomerun_video_stats_t packet_count(int setter);
    public native @Cast("uint32_t") int network_error_count(); public native hdhomerun_video_stats_t network_error_count(int setter);
    public native @Cast("uint32_t") int transport_error_count(); public native hdhomerun_video_stats_t transport_error_count(int setter);
    public native @Cast("uint32_t") int sequence_error_count(); public native hdhomerun_video_stats_t sequence_error_count(int setter);
    public native @Cast("uint32_t") int overflow_error_count(); public native hdhomerun_video_stats_t overflow_error_count(int setter);
}

public static class hdhomerun_discover_device_t extends Pointer {
    static { Loader.load(); }
    /**
     * Used as result_list for the discover functions. Allocate it with the long constructor to get
     * an array, then visit the entries with getPointer(i).
     */
    public hdhomerun_discover_device_t() { super((Pointer)null); allocate(); }
    public hdhomerun_discover_device_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_discover_device_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_discover_device_t position(long position) {
        return (hdhomerun_discover_device_t)super.position(position);
    }
    @Override public hdhomerun_discover_device_t getPointer(long i) {
        return new hdhomerun_discover_device_t(this).position(position + i);
    }

    /**
     * ip_addr, device_type and device_id are uint32_t ints; for example, a device_type equal to
     * HDHOMERUN_DEVICE_TYPE_TUNER reads 1.
     */
    public native @Cast("uint32_t") int ip_addr(); public native hdhomerun_discover_device_t ip_addr(int setter);
    public native @Cast("uint32_t") int device_type(); public native hdhomerun_discover_device_t device_type(int setter);
    public native @Cast("uint32_t") int device_id(); public native hdhomerun_discover_device_t device_id(int setter);
    /**
     * tuner_count is a uint8_t held in a signed byte, so & 0xFF gives the count.
     */
    public native @Cast("uint8_t") byte tuner_count(); public native hdhomerun_discover_device_t tuner_count(byte setter);
    public native @Cast("bool") boolean is_legacy(); public native hdhomerun_discover_device_t is_legacy(boolean setter);
    public native @Cast("char") byte device_auth(int i); public native hdhomerun_discover_device_t device_auth(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer device_auth();
    public native @Cast("char") byte base_url(int i); public native hdhomerun_discover_device_t base_url(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer base_url();
}

public static class hdhomerun_local_ip_info_t extends Pointer {
    static { Loader.load(); }
    /**
     * List element for hdhomerun_local_ip_info; allocate as many as local_ip_max.
     */
    public hdhomerun_local_ip_info_t() { super((Pointer)null); allocate(); }
    public hdhomerun_local_ip_info_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_local_ip_info_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_local_ip_info_t position(long position) {
        return (hdhomerun_local_ip_info_t)super.position(position);
    }
    @Override public hdhomerun_local_ip_info_t getPointer(long i) {
        return new hdhomerun_local_ip_info_t(this).position(position + i);
    }

    /**
     * Both fields are uint32_t ints. ip_addr & subnet_mask gives the network part, for example
     * 0xC0A8010A & 0xFFFFFF00 = 0xC0A80100.
     */
    public native @Cast("uint32_t") int ip_addr(); public native hdhomerun_local_ip_info_t ip_addr(int setter);
    public native @Cast("uint32_t") int subnet_mask(); public native hdhomerun_local_ip_info_t subnet_mask(int setter);
}

public static class hdhomerun_pkt_t extends Pointer {
    static { Loader.load(); }
    /**
     * Packet struct with a known layout, so it can be allocated from Java as well as obtained from
     * hdhomerun_pkt_create.
     */
    public hdhomerun_pkt_t() { super((Pointer)null); allocate(); }
    public hdhomerun_pkt_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_pkt_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_pkt_t position(long position) {
        return (hdhomerun_pkt_t)super.position(position);
    }
    @Override public hdhomerun_pkt_t getPointer(long i) {
        return new hdhomerun_pkt_t(this).position(position + i);
    }

    /**
     * pos, start and end are raw uint8_t* fields. Their getters return BytePointers addressing
     * native memory, and their setters store whatever address they receive without checking it
     * against buffer().
     */
    public native @Cast("uint8_t*") BytePointer pos(); public native hdhomerun_pkt_t pos(BytePointer setter);
    public native @Cast("uint8_t*") BytePointer start(); public native hdhomerun_pkt_t start(BytePointer setter);
    public native @Cast("uint8_t*") BytePointer end(); public native hdhomerun_pkt_t end(BytePointer setter);
    // Native field "limit" is exposed as _limit to avoid clashing with Pointer.limit()
    @Name("limit") public native @Cast("uint8_t*") BytePointer _limit(); public native hdhomerun_pkt_t _limit(BytePointer setter);
    public native @Cast("uint8_t") byte buffer(int i); public native hdhomerun_pkt_t buffer(int i, byte setter);
    @MemberGetter public native @Cast("uint8_t*") BytePointer buffer();
}

public static class hdhomerun_plotsample_t extends Pointer {
    static { Loader.load(); }
    /**
     * Sample element handed back through the plotsample getters.
     */
    public hdhomerun_plotsample_t() { super((Pointer)null); allocate(); }
    public hdhomerun_plotsample_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_plotsample_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_plotsample_t position(long position) {
        return (hdhomerun_plotsample_t)super.position(position);
    }
    @Override public hdhomerun_plotsample_t getPointer(long i) {
        return new hdhomerun_plotsample_t(this).position(position + i);
    }

    public native short real(); public native hdhomerun_plotsample_t real(short setter);
    public native short imag(); public native hdhomerun_plotsample_t imag(short setter);
}

public static class hdhomerun_channelscan_result_t extends Pointer {
    static { Loader.load(); }
    /**
     * Filled by hdhomerun_device_channelscan_advance and _detect.
     */
    public hdhomerun_channelscan_result_t() { super((Pointer)null); allocate(); }
    public hdhomerun_channelscan_result_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_channelscan_result_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_channelscan_result_t position(long position) {
        return (hdhomerun_channelscan_result_t)super.position(position);
    }
    @Override public hdhomerun_channelscan_result_t getPointer(long i) {
        return new hdhomerun_channelscan_result_t(this).position(position + i);
    }

    public native @Cast("char") byte channel_str(int i); public native hdhomerun_channelscan_result_t channel_str(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer channel_str();
    public native @Cast("uint32_t") int channelmap(); public native hdhomerun_channelscan_result_t channelmap(int setter);
    public native @Cast("uint32_t") int frequency(); public native hdhomerun_channelscan_result_t frequency(int setter);
    public native @ByRef hdhomerun_tuner_status_t status(); public native hdhomerun_channelscan_result_t status(hdhomerun_tuner_status_t setter);
    public native int program_count(); public native hdhomerun_channelscan_result_t program_count(int setter);
    public native @ByRef hdhomerun_channelscan_program_t programs(int i); public native hdhomerun_channelscan_result_t programs(int i, hdhomerun_channelscan_program_t setter);
    @MemberGetter public native hdhomerun_channelscan_program_t programs();
    public native @Cast("bool") boolean transport_stream_id_detected(); public native hdhomerun_channelscan_result_t transport_stream_id_detected(boolean setter);
    public native @Cast("bool") boolean original_network_id_detected(); public native hdhomerun_channelscan_result_t original_network_id_detected(boolean setter);
    /**
     * transport_stream_id and original_network_id are uint16_t shorts, so use & 0xFFFF for values
     * above 32767.
     */
    public native @Cast("uint16_t") short transport_stream_id(); public native hdhomerun_channelscan_result_t transport_stream_id(short setter);
    public native @Cast("uint16_t") short original_network_id(); public native hdhomerun_channelscan_result_t original_network_id(short setter);
}

public static class hdhomerun_channelscan_program_t extends Pointer {
    static { Loader.load(); }
    /**
     * One program of a scan result, reached through programs(i) or allocated on its own.
     */
    public hdhomerun_channelscan_program_t() { super((Pointer)null); allocate(); }
    public hdhomerun_channelscan_program_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_channelscan_program_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_channelscan_program_t position(long position) {
        return (hdhomerun_channelscan_program_t)super.position(position);
    }
    @Override public hdhomerun_channelscan_program_t getPointer(long i) {
        return new hdhomerun_channelscan_program_t(this).position(position + i);
    }

    public native @Cast("char") byte program_str(int i); public native hdhomerun_channelscan_program_t program_str(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer program_str();
    /**
     * The four uint16_t fields come back as shorts, so mask them with & 0xFFFF; for example, a
     * stored 40000 reads -25536.
     */
    public native @Cast("uint16_t") short program_number(); public native hdhomerun_channelscan_program_t program_number(short setter);
    public native @Cast("uint16_t") short virtual_major(); public native hdhomerun_channelscan_program_t virtual_major(short setter);
    public native @Cast("uint16_t") short virtual_minor(); public native hdhomerun_channelscan_program_t virtual_minor(short setter);
    public native @Cast("uint16_t") short type(); public native hdhomerun_channelscan_program_t type(short setter);
    public native @Cast("char") byte name(int i); public native hdhomerun_channelscan_program_t name(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer name();
}

public static class hdhomerun_tuner_vstatus_t extends Pointer {
    static { Loader.load(); }
    /**
     * Filled by hdhomerun_device_get_tuner_vstatus.
     */
    public hdhomerun_tuner_vstatus_t() { super((Pointer)null); allocate(); }
    public hdhomerun_tuner_vstatus_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_tuner_vstatus_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_tuner_vstatus_t position(long position) {
        return (hdhomerun_tuner_vstatus_t)super.position(position);
    }
    @Override public hdhomerun_tuner_vstatus_t getPointer(long i) {
        return new hdhomerun_tuner_vstatus_t(this).position(position + i);
    }

    public native @Cast("char") byte vchannel(int i); public native hdhomerun_tuner_vstatus_t vchannel(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer vchannel();
    public native @Cast("char") byte name(int i); public native hdhomerun_tuner_vstatus_t name(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer name();
    public native @Cast("char") byte auth(int i); public native hdhomerun_tuner_vstatus_t auth(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer auth();
    public native @Cast("char") byte cci(int i); public native hdhomerun_tuner_vstatus_t cci(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer cci();
    public native @Cast("char") byte cgms(int i); public native hdhomerun_tuner_vstatus_t cgms(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer cgms();
    public native @Cast("bool") boolean not_subscribed(); public native hdhomerun_tuner_vstatus_t not_subscribed(boolean setter);
    public native @Cast("bool") boolean not_available(); public native hdhomerun_tuner_vstatus_t not_available(boolean setter);
    public native @Cast("bool") boolean copy_protected(); public native hdhomerun_tuner_vstatus_t copy_protected(boolean setter);
}

public static class hdhomerun_tuner_status_t extends Pointer {
    static { Loader.load(); }
    /**
     * Filled by get_tuner_status, get_oob_status and wait_for_lock, and embedded by reference
     * inside each channel scan result.
     */
    public hdhomerun_tuner_status_t() { super((Pointer)null); allocate(); }
    public hdhomerun_tuner_status_t(long size) { super((Pointer)null); allocateArray(size); }
    public hdhomerun_tuner_status_t(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    @Override public hdhomerun_tuner_status_t position(long position) {
        return (hdhomerun_tuner_status_t)super.position(position);
    }
    @Override public hdhomerun_tuner_status_t getPointer(long i) {
        return new hdhomerun_tuner_status_t(this).position(position + i);
    }

    /**
     * channel and lock_str are embedded char arrays with byte-wise and pointer access.
     */
    public native @Cast("char") byte channel(int i); public native hdhomerun_tuner_status_t channel(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer channel();
    public native @Cast("char") byte lock_str(int i); public native hdhomerun_tuner_status_t lock_str(int i, byte setter);
    @MemberGetter public native @Cast("char*") BytePointer lock_str();
    /**
     * Three C bool flags exposed as Java booleans.
     */
    public native @Cast("bool") boolean signal_present(); public native hdhomerun_tuner_status_t signal_present(boolean setter);
    public native @Cast("bool") boolean lock_supported(); public native hdhomerun_tuner_status_t lock_supported(boolean setter);
    public native @Cast("bool") boolean lock_unsupported(); public native hdhomerun_tuner_status_t lock_unsupported(boolean setter);
    /**
     * The three quality readings are unsigned int in int form. The *_color getters take this whole
     * struct rather than these numbers.
     */
    public native @Cast("unsigned int") int signal_strength(); public native hdhomerun_tuner_status_t signal_strength(int setter);
    public native @Cast("unsigned int") int signal_to_noise_quality(); public native hdhomerun_tuner_status_t signal_to_noise_quality(int setter);
    public native @Cast("unsigned int") int symbol_error_quality(); public native hdhomerun_tuner_status_t symbol_error_quality(int setter);
    /**
     * Rates stored as uint32_t ints; Integer.toUnsignedLong gives the real value once it passes
     * 2147483647.
     */
    public native @Cast("uint32_t") int raw_bits_per_second(); public native hdhomerun_tuner_status_t raw_bits_per_second(int setter);
    public native @Cast("uint32_t") int packets_per_second(); public native hdhomerun_tuner_status_t packets_per_second(int setter);
}

}
