/*
 * Stand-in for the game's C++ engine library, libcocos2dcpp. The engine is not part of this
 * build: each J2C native method that the Java side declares prints one line to standard output,
 * the method's name and its arguments, so a run shows what reached native code.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        printf("null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    printf("\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void message(JNIEnv *env, const char *method, jstring name, jstring value, int has_value) {
    printf("[native] %s(", method);
    print_string(env, name);
    if (has_value) {
        printf(", ");
        print_string(env, value);
    }
    printf(")\n");
    fflush(stdout);
}

static void message_double(JNIEnv *env, const char *method, jstring name, jdouble value) {
    printf("[native] %s(", method);
    print_string(env, name);
    printf(", %g)\n", value);
    fflush(stdout);
}

static void location_changed(JNIEnv *env, const char *method, jint timeHigh, jint timeLow,
        jdouble latitude, jdouble longitude, jboolean hasSpeed, jfloat speed, jboolean hasBearing,
        jfloat bearing, jboolean hasAccuracy, jfloat accuracy, jboolean hasAltitude, jdouble altitude,
        jstring provider, jstring description) {
    printf("[native] %s(%d, %d, %f, %f, %d, %g, %d, %g, %d, %g, %d, %g, ", method, timeHigh, timeLow,
            latitude, longitude, hasSpeed, speed, hasBearing, bearing, hasAccuracy, accuracy,
            hasAltitude, altitude);
    print_string(env, provider);
    printf(", ");
    print_string(env, description);
    printf(")\n");
    fflush(stdout);
}

static void connection_failed(JNIEnv *env, const char *method, jint code, jstring description) {
    printf("[native] %s(%d, ", method, code);
    print_string(env, description);
    printf(")\n");
    fflush(stdout);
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
    printf("[native] PlatformMiscInvoke.endianTestOnCallJ2C(0x%llx, 0x%x, 0x%hx, %a, %a, ",
            (unsigned long long) an_long, (unsigned int) an_int, (unsigned short) a_short, a_double,
            (double) a_float);
    print_string(env, a_string);
    printf(")\n");
    fflush(stdout);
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
