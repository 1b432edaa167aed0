// Stand-in for the libhdhomerun calls the app makes through HDHRLib: hdhr_standin.c binds
// those natives and hands each here. Discovery answers with the running tuner stand-ins (HdhrDeviceStandIn) that
// serve on port 80, at their loopback address; a device handle (from an address, "address:port" or a device ID)
// reaches one stand-in and reads or changes its tuners and firmware. Unknown handles fail as libhdhomerun does (-1).
package com.lanrivik.stubs.hdhr;

import com.lanrivik.android.hdhr.HDHRLib;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;

final class HdhrNativeStandIn {
    private static final class Handle {
        final HdhrDeviceStandIn device;
        int tuner;
        final List<BytePointer> strings = new ArrayList<>();
        Handle(HdhrDeviceStandIn device) { this.device = device; }
    }

    /** Discover lists (hdhomerun_discover_device_t arrays) and device handles, by object. */
    private static final Map<Object, HdhrDeviceStandIn[]> lists = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, Handle> handles = Collections.synchronizedMap(new IdentityHashMap<>());

    // hdhomerun_discover_device_t
    static void allocate(Object list, long size) { lists.put(list, new HdhrDeviceStandIn[(int) size]); }
    private static HdhrDeviceStandIn entry(Object list) { return lists.get(list)[(int) ((Pointer) list).position()]; }
    static int ip(Object list) { return ipOf(entry(list).getHost()); }
    static int id(Object list) { return (int) Long.parseLong(entry(list).getDeviceId(), 16); }
    static byte tuners(Object list) { return (byte) entry(list).getTunerCount(); }
    static boolean legacy(Object list) { return entry(list).getLegacy(); }
    static Object auth(Object list) { return new BytePointer(entry(list).getDeviceAuth()); }

    static int find(int targetIp, int type, int id, Object list, int max, int timeout) {
        HdhrDeviceStandIn[] found = lists.get(list);
        int n = 0;
        for (HdhrDeviceStandIn d : HdhrDeviceStandIn.Companion.getRunning()) {
            if (n == Math.min(max, found.length)) break;
            if (d.getPort() != 80 || (targetIp != 0 && targetIp != ipOf(d.getHost()))) continue;
            if (id != HDHRLib.HDHOMERUN_DEVICE_ID_WILDCARD && id != (int) Long.parseLong(d.getDeviceId(), 16)) continue;
            found[n++] = d;
        }
        return n;
    }

    // hdhomerun_device_t
    static Object create(Object str) {
        if (str == null) return null;
        for (HdhrDeviceStandIn d : HdhrDeviceStandIn.Companion.getRunning()) {
            if (str.equals(d.getAddress()) || str.equals(d.getHost() + ":" + d.getPort()) || ((String) str).equalsIgnoreCase(d.getDeviceId())) {
                HDHRLib.hdhomerun_device_t hd = new HDHRLib.hdhomerun_device_t();
                handles.put(hd, new Handle(d));
                return hd;
            }
        }
        return null;
    }

    static void destroy(Object hd) {
        Handle h = handles.remove(hd);
        if (h != null) h.device.releaseTuner(h.tuner);
    }

    static int setTuner(Object hd, int tuner) { Handle h = handles.get(hd); if (h == null) return -1; h.tuner = tuner; return 1; }
    /**
     * The error out-parameter is never written here. libhdhomerun points it at the device's
     * message when the lock is refused.
     */
    static int lock(Object hd, Object error) { Handle h = handles.get(hd); return h == null ? -1 : h.device.lockTuner(h.tuner) ? 1 : 0; }
    static int release(Object hd) { Handle h = handles.get(hd); if (h == null) return -1; h.device.releaseTuner(h.tuner); return 1; }
    /**
     * A refused value gives -1 here for channel, program and target alike. libhdhomerun gives 0
     * when the device rejects a value, and -1 only when it cannot reach the device.
     */
    static int channel(Object hd, Object s) { Handle h = handles.get(hd); return h != null && h.device.setChannel(h.tuner, (String) s) ? 1 : -1; }
    static int program(Object hd, Object s) { Handle h = handles.get(hd); return h != null && h.device.setProgram(h.tuner, (String) s) ? 1 : -1; }
    static int target(Object hd, Object s) { Handle h = handles.get(hd); return h != null && h.device.setTarget(h.tuner, (String) s) ? 1 : -1; }
    static int localAddr(Object hd) { return handles.containsKey(hd) ? ipOf("127.0.0.1") : 0; }
    static int upgrade(Object hd, Object path) { Handle h = handles.get(hd); return h != null && h.device.upgrade(new File(((BytePointer) path).getString())) ? 1 : -1; }
    static Object hwModel(Object hd) { Handle h = handles.get(hd); return h == null ? null : keep(h, h.device.getModelNumber()); }
    static Object model(Object hd) { Handle h = handles.get(hd); return h == null ? null : keep(h, h.device.getFirmwareName()); }

    /** Points the caller's char* out-parameter at the version string, as the library does. */
    static int version(Object hd, Object out, Object num) {
        Handle h = handles.get(hd);
        if (h == null) return -1;
        BytePointer s = keep(h, h.device.getFirmwareVersion());
        try {
            Field address = Pointer.class.getDeclaredField("address");
            address.setAccessible(true);
            address.setLong(out, s.address());
        } catch (ReflectiveOperationException e) {
            return -1;
        }
        if (num != null) ((IntPointer) num).put(Integer.parseInt(h.device.getFirmwareVersion()));
        return 1;
    }

    /** Strings handed out live as long as the handle (the library's own buffers do too). */
    private static BytePointer keep(Handle h, String s) {
        BytePointer p = new BytePointer(s);
        h.strings.add(p);
        return p;
    }

    private static int ipOf(String host) {
        try {
            byte[] a = InetAddress.getByName(host).getAddress();
            return ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        } catch (java.io.IOException e) {
            return 0;
        }
    }
}
