/*
 * Stand-in for libchannels, the maker's own native library (HLS and HDHomeRun stream providers for mpv) that
 * ChannelsLib and libchannels bind and that can't be had: the JNI library jniChannelsLib (JavaCPP names it after the
 * preset's target, ChannelsLib) that Loader.load() loads. It binds only the natives the app calls and
 * hands each to the Java class com.lanrivik.stubs.channels.ChannelsNativeStandIn; every other native stays unbound.
 * Built by build.sh.
 */
#include <jni.h>

#define L(name) Java_com_lanrivik_android_channels_libchannels_##name
#define C(name) Java_com_lanrivik_android_channels_ChannelsLib_##name
#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"
/* calls ChannelsNativeStandIn.<name><sig> with the native's arguments */
#define LOOKUP(name, sig, fail) \
    jclass c = (*env)->FindClass(env, "com/lanrivik/stubs/channels/ChannelsNativeStandIn"); \
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig); \
    if (m == NULL) return fail;
#define RET(kind, name, sig, ...) LOOKUP(name, sig, 0) return (*env)->CallStatic##kind##Method(env, c, m, ##__VA_ARGS__)
#define DO(name, sig, ...) LOOKUP(name, sig, ) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)

JNIEXPORT jlong JNICALL L(hls_1open)(JNIEnv *env, jclass k, jstring a) { RET(Long, "hls_open", "(" S ")J", a); }
JNIEXPORT jobject JNICALL L(hls_1stream_1for_1url)(JNIEnv *env, jclass k, jstring a) { RET(Object, "hls_stream_for_url", "(" S ")" O, a); }
JNIEXPORT jlong JNICALL L(hdhr_1open)(JNIEnv *env, jclass k, jstring a) { RET(Long, "hdhr_open", "(" S ")J", a); }
JNIEXPORT jobject JNICALL L(hdhr_1stream_1for_1url)(JNIEnv *env, jclass k, jstring a) { RET(Object, "hdhr_stream_for_url", "(" S ")" O, a); }
JNIEXPORT void JNICALL L(hdhr_1set_1cache_1root)(JNIEnv *env, jclass k, jstring a) { DO("hdhr_set_cache_root", "(" S ")V", a); }
JNIEXPORT void JNICALL L(hls_1set_1cache_1root_1parent)(JNIEnv *env, jclass k, jstring a) { DO("hls_set_cache_root_parent", "(" S ")V", a); }
JNIEXPORT void JNICALL L(hls_1set_1user_1agent)(JNIEnv *env, jclass k, jstring a) { DO("hls_set_user_agent", "(" S ")V", a); }
JNIEXPORT void JNICALL L(hls_1log_1to_1directory)(JNIEnv *env, jclass k, jstring a) { DO("hls_log_to_directory", "(" S ")V", a); }

JNIEXPORT void JNICALL C(hls_1init)(JNIEnv *env, jclass k, jobject a) { DO("init", "(" O ")V", a); }
JNIEXPORT void JNICALL C(hdhr_1init)(JNIEnv *env, jclass k, jobject a) { DO("init", "(" O ")V", a); }
JNIEXPORT jobject JNICALL C(hls_1get_1last_1error)(JNIEnv *env, jclass k, jobject a) { RET(Object, "last_error", "(" O ")" O, a); }
JNIEXPORT jobject JNICALL C(hdhr_1get_1last_1error)(JNIEnv *env, jclass k, jobject a) { RET(Object, "last_error", "(" O ")" O, a); }
JNIEXPORT jobject JNICALL C(hls_1stats_1json)(JNIEnv *env, jclass k, jobject a) { RET(Object, "hls_stats_json", "(" O ")" O, a); }
JNIEXPORT jobject JNICALL C(hls_1stack_1trace)(JNIEnv *env, jclass k) { RET(Object, "hls_stack_trace", "()" O); }
JNIEXPORT jlong JNICALL C(hls_1cache_1size)(JNIEnv *env, jclass k) { RET(Long, "hls_cache_size", "()J"); }
JNIEXPORT jboolean JNICALL C(hls_1clean_1old_1cache)(JNIEnv *env, jclass k, jlong a) { RET(Boolean, "hls_clean_old_cache", "(J)Z", a); }
JNIEXPORT void JNICALL C(hls_1clear_1cache)(JNIEnv *env, jclass k) { DO("hls_clear_cache", "()V"); }
JNIEXPORT jlong JNICALL C(hls_1set_1cache_1size)(JNIEnv *env, jclass k, jobject a, jlong b) { RET(Long, "hls_set_cache_size", "(" O "J)J", a, b); }
JNIEXPORT jlong JNICALL C(hls_1set_1mode_1wifi)(JNIEnv *env, jclass k, jobject a) { RET(Long, "set_mode", "(" O "Z)J", a, JNI_FALSE); }
JNIEXPORT jlong JNICALL C(hls_1set_1mode_1cellular)(JNIEnv *env, jclass k, jobject a) { RET(Long, "set_mode", "(" O "Z)J", a, JNI_TRUE); }
JNIEXPORT jlong JNICALL C(hdhr_1available_1time)(JNIEnv *env, jclass k, jobject a) { RET(Long, "hdhr_available_time", "(" O ")J", a); }
JNIEXPORT jobject JNICALL C(hdhr_1last_1signal_1stats)(JNIEnv *env, jclass k, jobject a) { RET(Object, "hdhr_last_signal_stats", "(" O ")" O, a); }
JNIEXPORT jboolean JNICALL C(hdhr_1recent_1signal_1errors)(JNIEnv *env, jclass k, jobject a) { RET(Boolean, "hdhr_recent_signal_errors", "(" O ")Z", a); }
JNIEXPORT jboolean JNICALL C(hdhr_1recent_1network_1errors)(JNIEnv *env, jclass k, jobject a) { RET(Boolean, "hdhr_recent_network_errors", "(" O ")Z", a); }
JNIEXPORT void JNICALL C(hdhr_1register_1buffer_1full_1handler)(JNIEnv *env, jclass k, jobject a) { DO("hdhr_register_buffer_full_handler", "(" O ")V", a); }
JNIEXPORT void JNICALL C(libchannels_1register_1log_1sink)(JNIEnv *env, jclass k, jobject a) { DO("libchannels_register_log_sink", "(" O ")V", a); }
/* the two callbacks are Java objects the stand-in calls directly: no native thunk */
JNIEXPORT void JNICALL C(00024logSink_allocate)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL C(00024hdhrBufferFull_allocate)(JNIEnv *env, jobject self) {}
