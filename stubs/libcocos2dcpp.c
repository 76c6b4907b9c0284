/*
 * Stand-in for the game's C++ engine library, libcocos2dcpp. The engine is not part of this
 * build: each J2C native method that the Java side declares prints one line to standard output,
 * the method's name and its arguments, so a run shows what reached native code. The line goes
 * through Java's System.out, so the Java side sees the same standard output.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static __thread char line[8192];
static __thread size_t line_length;

static void out(const char *format, ...) {
    va_list args;
    va_start(args, format);
    int written = vsnprintf(line + line_length, sizeof(line) - line_length, format, args);
    va_end(args);
    if (written > 0) {
        line_length += (size_t) written;
        if (line_length >= sizeof(line)) {
            line_length = sizeof(line) - 1;
        }
    }
}

static void flush_line(JNIEnv *env) {
    if (line_length > 0 && line[line_length - 1] == '\n') {
        line[--line_length] = '\0';
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject stream = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass printStream = (*env)->GetObjectClass(env, stream);
    (*env)->CallVoidMethod(env, stream,
            (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, line));
    line_length = 0;
    line[0] = '\0';
}

static void print_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        out("null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    out("\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void message(JNIEnv *env, const char *method, jstring name, jstring value, int has_value) {
    out("[native] %s(", method);
    print_string(env, name);
    if (has_value) {
        out(", ");
        print_string(env, value);
    }
    out(")\n");
    flush_line(env);
}

static void message_double(JNIEnv *env, const char *method, jstring name, jdouble value) {
    out("[native] %s(", method);
    print_string(env, name);
    out(", %g)\n", value);
    flush_line(env);
}

static void location_changed(JNIEnv *env, const char *method, jint timeHigh, jint timeLow,
        jdouble latitude, jdouble longitude, jboolean hasSpeed, jfloat speed, jboolean hasBearing,
        jfloat bearing, jboolean hasAccuracy, jfloat accuracy, jboolean hasAltitude, jdouble altitude,
        jstring provider, jstring description) {
    out("[native] %s(%d, %d, %f, %f, %d, %g, %d, %g, %d, %g, %d, %g, ", method, timeHigh, timeLow,
            latitude, longitude, hasSpeed, speed, hasBearing, bearing, hasAccuracy, accuracy,
            hasAltitude, altitude);
    print_string(env, provider);
    out(", ");
    print_string(env, description);
    out(")\n");
    flush_line(env);
}

static void connection_failed(JNIEnv *env, const char *method, jint code, jstring description) {
    out("[native] %s(%d, ", method, code);
    print_string(env, description);
    out(")\n");
    flush_line(env);
}

/* tordetix.continental.libappdelegate.LibAppDelegateInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_libappdelegate_LibAppDelegateInvoke_sendMessageDoubleJ2C(
        JNIEnv *env, jclass cls, jstring name, jdouble value) {
    message_double(env, "LibAppDelegateInvoke.sendMessageDoubleJ2C", name, value);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libappdelegate_LibAppDelegateInvoke_sendMessageJ2C(
        JNIEnv *env, jclass cls, jstring name) {
    message(env, "LibAppDelegateInvoke.sendMessageJ2C", name, NULL, 0);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libappdelegate_LibAppDelegateInvoke_sendMessageStringJ2C(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    message(env, "LibAppDelegateInvoke.sendMessageStringJ2C", name, value, 1);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libappdelegate_LibAppDelegateInvoke_sendMessageStringJ2CByLibAppNotification(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    message(env, "LibAppDelegateInvoke.sendMessageStringJ2CByLibAppNotification", name, value, 1);
}

/* tordetix.continental.libapppurchase.LibAppPurchaseInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_libapppurchase_LibAppPurchaseInvoke_sendMessageJ2C(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    message(env, "LibAppPurchaseInvoke.sendMessageJ2C", name, value, 1);
}

/* tordetix.continental.libeveryplay.GalveraInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_libeveryplay_GalveraInvoke_sendMessageJ2C(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    message(env, "GalveraInvoke.sendMessageJ2C", name, value, 1);
}

/* tordetix.continental.libplatformmisc.PlatformMiscInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_libplatformmisc_PlatformMiscInvoke_sendMessageJ2C(
        JNIEnv *env, jclass cls, jstring tag) {
    message(env, "PlatformMiscInvoke.sendMessageJ2C", tag, NULL, 0);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libplatformmisc_PlatformMiscInvoke_sendMessageDoubleJ2C(
        JNIEnv *env, jclass cls, jstring tag, jdouble value) {
    message_double(env, "PlatformMiscInvoke.sendMessageDoubleJ2C", tag, value);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libplatformmisc_PlatformMiscInvoke_sendMessageStringJ2C(
        JNIEnv *env, jclass cls, jstring tag, jstring value) {
    message(env, "PlatformMiscInvoke.sendMessageStringJ2C", tag, value, 1);
}

JNIEXPORT void JNICALL Java_tordetix_continental_libplatformmisc_PlatformMiscInvoke_endianTestOnCallJ2C(
        JNIEnv *env, jclass cls, jlong an_long, jint an_int, jshort a_short, jdouble a_double,
        jfloat a_float, jstring a_string) {
    out("[native] PlatformMiscInvoke.endianTestOnCallJ2C(0x%llx, 0x%x, 0x%hx, %a, %a, ",
            (unsigned long long) an_long, (unsigned int) an_int, (unsigned short) a_short, a_double,
            (double) a_float);
    print_string(env, a_string);
    out(")\n");
    flush_line(env);
}

/* tordetix.continental.location.LocationManagerJNIInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_location_LocationManagerJNIInvoke_onLocationChangedJ2C(
        JNIEnv *env, jclass cls, jint timeHigh, jint timeLow, jdouble latitude, jdouble longitude,
        jboolean hasSpeed, jfloat speed, jboolean hasBearing, jfloat bearing, jboolean hasAccuracy,
        jfloat accuracy, jboolean hasAltitude, jdouble altitude, jstring provider, jstring description) {
    location_changed(env, "LocationManagerJNIInvoke.onLocationChangedJ2C", timeHigh, timeLow, latitude,
            longitude, hasSpeed, speed, hasBearing, bearing, hasAccuracy, accuracy, hasAltitude,
            altitude, provider, description);
}

JNIEXPORT void JNICALL Java_tordetix_continental_location_LocationManagerJNIInvoke_onConnectionFailedJ2C(
        JNIEnv *env, jclass cls, jint code, jstring description) {
    connection_failed(env, "LocationManagerJNIInvoke.onConnectionFailedJ2C", code, description);
}

/* tordetix.continental.location.LocationServicesManagerJNIInvoke */
JNIEXPORT void JNICALL Java_tordetix_continental_location_LocationServicesManagerJNIInvoke_onLocationChangedJ2C(
        JNIEnv *env, jclass cls, jint timeHigh, jint timeLow, jdouble latitude, jdouble longitude,
        jboolean hasSpeed, jfloat speed, jboolean hasBearing, jfloat bearing, jboolean hasAccuracy,
        jfloat accuracy, jboolean hasAltitude, jdouble altitude, jstring provider, jstring description) {
    location_changed(env, "LocationServicesManagerJNIInvoke.onLocationChangedJ2C", timeHigh, timeLow,
            latitude, longitude, hasSpeed, speed, hasBearing, bearing, hasAccuracy, accuracy,
            hasAltitude, altitude, provider, description);
}

JNIEXPORT void JNICALL Java_tordetix_continental_location_LocationServicesManagerJNIInvoke_onConnectionFailedJ2C(
        JNIEnv *env, jclass cls, jint code, jstring description) {
    connection_failed(env, "LocationServicesManagerJNIInvoke.onConnectionFailedJ2C", code, description);
}
