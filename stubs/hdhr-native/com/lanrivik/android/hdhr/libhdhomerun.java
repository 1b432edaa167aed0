// Replacement for the JavaCPP preset of libhdhomerun that HDHRLib extends. The app was linked against a
// modified libhdhomerun (six-argument hdhomerun_discover_find_devices_custom_v3, hdhomerun_device_upgrade_filename)
// that can't be had, so this preset names no header and no library: HDHRLib's static Loader.load() loads the
// plain stand-in library jnilibhdhomerun, built from hdhr_standin.c beside it (build.sh), which meets the natives the
// app calls and hands each to com.lanrivik.stubs.hdhr.HdhrNativeStandIn, which answers from
// the running tuner stand-ins (stubs/hdhr-device). Natives the app never calls stay unbound.
package com.lanrivik.android.hdhr;

public class libhdhomerun {
}
