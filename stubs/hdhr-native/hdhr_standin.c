/*
 * Stand-in for libhdhomerun as HDHRLib binds it (the app's copy is a modified libhdhomerun that can't be had):
 * the JNI library jnilibhdhomerun (JavaCPP names it after the preset) that HDHRLib's Loader.load() loads. It binds only the natives the app calls
 * and hands each to the Java class com.lanrivik.stubs.hdhr.HdhrNativeStandIn, which answers
 * from the tuner stand-ins; every other native of HDHRLib stays unbound. Built by build.sh.
 */
#include <jni.h>

#define P(name) Java_com_lanrivik_android_hdhr_HDHRLib_##name
#define D(name) Java_com_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1discover_1device_1t_##name
#define O "Ljava/lang/Object;"
/* calls HdhrNativeStandIn.<name><sig> with the native's arguments */
#define LOOKUP(name, sig, fail) \
    jclass c = (*env)->FindClass(env, "com/lanrivik/stubs/hdhr/HdhrNativeStandIn"); \
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig); \
    if (m == NULL) return fail;
#define CALL(type, name, sig) LOOKUP(name, sig, (type) 0)
#define RET(kind, ...) return (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__)

JNIEXPORT jint JNICALL P(hdhomerun_1discover_1find_1devices_1custom_1v3)(JNIEnv *env, jclass k, jint ip, jint type, jint id, jobject list, jint max, jint timeout)
{ CALL(jint, "find", "(III" O "II)I"); RET(Int, ip, type, id, list, max, timeout); }

JNIEXPORT void JNICALL D(allocateArray)(JNIEnv *env, jobject self, jlong size)
{ LOOKUP("allocate", "(" O "J)V", ); (*env)->CallStaticVoidMethod(env, c, m, self, size); }
JNIEXPORT jint JNICALL D(ip_1addr__)(JNIEnv *env, jobject self) { CALL(jint, "ip", "(" O ")I"); RET(Int, self); }
JNIEXPORT jint JNICALL D(device_1id__)(JNIEnv *env, jobject self) { CALL(jint, "id", "(" O ")I"); RET(Int, self); }
JNIEXPORT jbyte JNICALL D(tuner_1count__)(JNIEnv *env, jobject self) { CALL(jbyte, "tuners", "(" O ")B"); RET(Byte, self); }
JNIEXPORT jboolean JNICALL D(is_1legacy__)(JNIEnv *env, jobject self) { CALL(jboolean, "legacy", "(" O ")Z"); RET(Boolean, self); }
JNIEXPORT jobject JNICALL D(device_1auth__)(JNIEnv *env, jobject self) { CALL(jobject, "auth", "(" O ")" O); RET(Object, self); }

JNIEXPORT jobject JNICALL P(hdhomerun_1device_1create_1from_1str__Ljava_lang_String_2Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1debug_1t_2)(JNIEnv *env, jclass k, jstring s, jobject dbg)
{ CALL(jobject, "create", "(" O ")" O); RET(Object, s); }
JNIEXPORT void JNICALL P(hdhomerun_1device_1destroy)(JNIEnv *env, jclass k, jobject hd)
{ LOOKUP("destroy", "(" O ")V", ); (*env)->CallStaticVoidMethod(env, c, m, hd); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1set_1tuner)(JNIEnv *env, jclass k, jobject hd, jint n)
{ CALL(jint, "setTuner", "(" O "I)I"); RET(Int, hd, n); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1tuner_1lockkey_1request__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Lorg_bytedeco_javacpp_BytePointer_2)(JNIEnv *env, jclass k, jobject hd, jobject err)
{ CALL(jint, "lock", "(" O O ")I"); RET(Int, hd, err); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1tuner_1lockkey_1release)(JNIEnv *env, jclass k, jobject hd)
{ CALL(jint, "release", "(" O ")I"); RET(Int, hd); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1set_1tuner_1channel__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Ljava_lang_String_2)(JNIEnv *env, jclass k, jobject hd, jstring s)
{ CALL(jint, "channel", "(" O O ")I"); RET(Int, hd, s); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1set_1tuner_1program__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Ljava_lang_String_2)(JNIEnv *env, jclass k, jobject hd, jstring s)
{ CALL(jint, "program", "(" O O ")I"); RET(Int, hd, s); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1set_1tuner_1target__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Ljava_lang_String_2)(JNIEnv *env, jclass k, jobject hd, jstring s)
{ CALL(jint, "target", "(" O O ")I"); RET(Int, hd, s); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1get_1local_1machine_1addr)(JNIEnv *env, jclass k, jobject hd)
{ CALL(jint, "localAddr", "(" O ")I"); RET(Int, hd); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1upgrade_1filename__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Lorg_bytedeco_javacpp_BytePointer_2)(JNIEnv *env, jclass k, jobject hd, jobject path)
{ CALL(jint, "upgrade", "(" O O ")I"); RET(Int, hd, path); }
JNIEXPORT jint JNICALL P(hdhomerun_1device_1get_1version__Lcom_lanrivik_android_hdhr_HDHRLib_00024hdhomerun_1device_1t_2Lorg_bytedeco_javacpp_BytePointer_2Lorg_bytedeco_javacpp_IntPointer_2)(JNIEnv *env, jclass k, jobject hd, jobject out, jobject num)
{ CALL(jint, "version", "(" O O O ")I"); RET(Int, hd, out, num); }
JNIEXPORT jobject JNICALL P(hdhomerun_1device_1get_1hw_1model_1str)(JNIEnv *env, jclass k, jobject hd)
{ CALL(jobject, "hwModel", "(" O ")" O); RET(Object, hd); }
JNIEXPORT jobject JNICALL P(hdhomerun_1device_1get_1model_1str)(JNIEnv *env, jclass k, jobject hd)
{ CALL(jobject, "model", "(" O ")" O); RET(Object, hd); }
