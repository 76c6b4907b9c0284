/*
 * Retrieves the device's advertising ID in the background and hands it to a callback, gated by a
 * static on/off flag that starts false and can only be switched through application manifest
 * metadata. loadAaidCollectionFlagFromManifest must run before asyncRequestAAID for collection to
 * happen at all; otherwise the default false makes every request return at once. The request
 * itself runs on the given executor, checks that the advertising-ID class can be loaded, and
 * queries it. It calls back only with a non-null ID from a user who has not limited ad tracking.
 */
package io.repro.android.actor.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.repro.android.L;
import io.repro.android.Utils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class AAIDUtil {

    private static final String METADATA_KEY_AAID_COLLECTION_FLAG = "io.repro.android.AAIDCollectionEnabled";
    /**
     * Shared by all callers; read by asyncRequestAAID and written only by
     * loadAaidCollectionFlagFromManifest.
     */
    private static boolean aaidCollectionFlag = false;

    public interface Callback {
        void onRetrieveAAID(String aaid);
    }

    /*
    Fire-and-forget async wrapper of requestAAID().
     */
    public static void asyncRequestAAID(final Context context, ExecutorService executor, final Callback callback) {
        // The flag is checked on the caller's thread before queueing, so a later change of the
        // flag does not stop a task already handed to the executor.
        if (!getAaidCollectionFlag()) {
            L.Info("AAID collection has been disabled via manifest flag");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on an executor thread, so the callback is invoked there as well, not on the
                // caller's thread.
                requestAAID(context, callback);
            }
        });
    }

    /*
    NOTE: This call blocks. Make sure to place it off the main thread.
     */
    private static void requestAAID(Context context, Callback callback) {
        if (!isPlayServicesAvailable()) {
            L.Info("AdvertisingIdClient class not found. Unable to retrieve AAID.");
            return;
        }

        // Every failure path below only logs and returns, so the callback is never called with
        // null and is not called at all when no ID is obtained.
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info.isLimitAdTrackingEnabled()) {
                L.Info("Tracking via AAID has been disabled by the end user");
                return;
            }
            String aaid = info.getId();
            if (aaid == null) {
                L.Warn("AAID was null even though AAID seemed enabled");
                return;
            }

            callback.onRetrieveAAID(aaid);
        } catch (IOException | IllegalStateException |
                 GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            L.Trace("Exception while requesting AAID", e);
        } catch (Exception e) {
            L.Error("Unexpected exception while requesting AAID", e);
        } catch (NoClassDefFoundError e) {
            // The "play-services-ads" was seemingly not linked in even though "AdvertisingIdClient" was found.
            L.Warn("The library 'play-services-ads' seems to not be linked in even though 'AdvertisingIdClient' was found. AAID not available.", e);
        }
    }

    private static boolean isPlayServicesAvailable() {
        String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        try {
            // Loading the class by name lets the code run without the Play Services ads library
            // present; a missing class gives false instead of an error.
            Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void loadAaidCollectionFlagFromManifest(Application app) {
        Bundle meta = Utils.getMetaData(app);
        if ((meta == null) || (!meta.containsKey(METADATA_KEY_AAID_COLLECTION_FLAG))) {
            // Not set, keep the current value
            return;
        }

        Object value = meta.get(METADATA_KEY_AAID_COLLECTION_FLAG);
        // Only a real boolean is accepted; a value such as the string "true" is logged and the
        // flag keeps its previous value.
        if (!(value instanceof Boolean)) {
            L.Error("Invalid value set for %s: '%s'", METADATA_KEY_AAID_COLLECTION_FLAG, value);
            return;
        }
        aaidCollectionFlag = ((boolean)value);
        L.Debug("Loaded %s: '%b' from AndroidManifest",
                METADATA_KEY_AAID_COLLECTION_FLAG, aaidCollectionFlag);
    }

    public static boolean getAaidCollectionFlag() {
        return aaidCollectionFlag;
    }
}
