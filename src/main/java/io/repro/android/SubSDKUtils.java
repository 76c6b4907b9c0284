/*
 * Records platform identifiers supplied by a wrapper layer and forwards them to the chunk uploader
 * of the shared Stage. setPlatformSpecificRuntimeValues reads four values by the public key names,
 * stores them in static fields and passes them on immediately, so Stage.stage() must be usable at
 * the time of the call. Missing, null or non-String values become null instead of failing the
 * call.
 */
package io.repro.android;

import io.repro.android.actor.Stage;

import java.util.Map;

public class SubSDKUtils {

    /**
     * Key names looked up in the caller's map; they are non-final static fields, so lookups use
     * whatever value each holds at call time.
     */
    public static String SUB_SDK_PLATFORM_NAME_KEY = "sub_sdk_platform";
    public static String SUB_SDK_PLATFORM_VERSION_KEY = "sub_sdk_platform_version";
    public static String SUB_SDK_RUNTIME_VERSION_KEY = "sub_sdk_runtime_version";
    public static String SUB_SDK_BRIDGE_VERSION_KEY = "sub_sdk_bridge_version";

    private static String sPlatform;
    private static String sPlatformVersion;
    private static String sRuntimeVersion;
    private static String sBridgeVersion;

    /**
     * Set platform-specific values during runtime.
     * @param map map describing the platform-specific values. keys are one of <code>"sub_sdk_platform"</code>, <code>"sub_sdk_platform_version"</code>, <code>"sub_sdk_runtime_version"</code>, <code>"sub_sdk_bridge_version"</code>
     */
    public static void setPlatformSpecificRuntimeValues(Map<String, Object> map) {
        sPlatform = getStringSafely(map, SUB_SDK_PLATFORM_NAME_KEY);
        sPlatformVersion = getStringSafely(map, SUB_SDK_PLATFORM_VERSION_KEY);
        sRuntimeVersion = getStringSafely(map, SUB_SDK_RUNTIME_VERSION_KEY);
        sBridgeVersion = getStringSafely(map, SUB_SDK_BRIDGE_VERSION_KEY);

        // Pass the values to Stage's chunkUploader directly
        Stage.stage().chunkUploader().includePlatformIdentifier(sPlatform, sPlatformVersion, sBridgeVersion, sRuntimeVersion);
    }

    /**
     * Looks up key and casts the value to String. An absent or null value returns null, and a
     * NullPointerException from the lookup (for example a null map) or a ClassCastException from a
     * non-String value is logged and also returns null. An Integer stored under one key, for
     * instance, gives null for that field while the other three keys are still read.
     */
    private static String getStringSafely(Map<String, Object> map, String key) {
        try {
            Object value = map.get(key);
            if (value == null) {
                return null;
            }

            String str = (String)value;
            return str;

        } catch (NullPointerException e) {
            Log.d("setPlatformSpecificRuntimeValues: a null key has received");
            return null;
        }  catch (ClassCastException e){
            Log.d("setPlatformSpecificRuntimeValues: Failed to cast the value for key: " + key);
            return null;
        }
    }
}
