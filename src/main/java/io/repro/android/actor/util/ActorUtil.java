/*
 * Prepares the SDK's on-disk layout at startup. It deletes old legacy directories and makes sure
 * the root, upload-pending and session-recovery directories exist. It then moves files out of a
 * legacy pending-upload directory into the current upload-pending directory under new names.
 * Directory creation goes through vigorouslyCreateDirectory, which falls back to deleting whatever
 * blocks the path. The legacy paths all sit under an 'io.repro.android' directory inside the app's
 * files directory, as built by LegacyStatic.
 */
package io.repro.android.actor.util;

import android.app.Application;

import io.repro.android.Log;
import io.repro.android.Static;

import java.io.File;

public class ActorUtil {

    // Makes sure the Repro directories exist at startup,
    // and moves files over from the legacy directory structure if it existed.
    public static void prepareReproRootDirectoriesAndLegacyCleanup(Application application) {
        // Clean out very ancient legacy directory structure if found.
        FileSystem.remove(LegacyStatic.ancientLegacySessionTopDirectory(application));
        FileSystem.remove(LegacyStatic.ancientLegacyCrashReportTopDirectory(application));
        FileSystem.remove(LegacyStatic.directoryLegacySessionRecovery(application));

        // Prepare current root directory structure properly...
        if (!vigorouslyCreateDirectory(Static.directoryReproRoot(application))) {
            Log.w("Failed to create Repro root directory. Will retry later.");
            // Without the root, the sub-directories and the legacy migration are skipped for this
            // run.
            return;
        }
        // The results of these two calls are ignored here; a failure is only logged inside
        // vigorouslyCreateDirectory.
        vigorouslyCreateDirectory(Static.directoryUploadPending(application));
        vigorouslyCreateDirectory(Static.directorySessionRecovery(application));

        // Move previous root structure into the new one.
        try {
            File previousRoot = LegacyStatic.directoryLegacyUploadPending(application);
            if (FileSystem.directoryExists(previousRoot)) {
                Log.v("Legacy root found, conversion attempt ('io.repro.android')");
                transferLegacyFileStructureToIosStructure(previousRoot, application);
                // Runs after the transfer, so any file that was not renamed, whether its prefix
                // was unknown or its rename failed, is deleted along with the directory.
                FileSystem.remove(previousRoot);
            }
        }
        catch (Throwable e) {
            // Catching Throwable keeps a migration problem from escaping this method; the new
            // directories already exist by this point.
            Log.d("Failed to transpose legacy file structure to new ios like structure", e);
        }
    }

    /**
     * Returns true when the path ends up as a directory. Example: if a plain file occupies the
     * path, directoryExists and the first mkdir both fail, so the file is removed and mkdir is
     * tried once more.
     */
    private static boolean vigorouslyCreateDirectory(File pathname) {
        // Tries to create directory no matter what.
        if (FileSystem.directoryExists(pathname)) {
            // directory exists, creation not necessary.
            return true;
        }

        // we can't find it, try to make a new one with "mkdir"
        if (FileSystem.mkdir(pathname)) {
            // Seemingly succeeded with creating the directory.
            return true;
        }

        // Try bulldoze, since creation failed.
        if (FileSystem.remove(pathname) &&
            FileSystem.mkdir(pathname)) {
            return true;
        }
        Log.e("INIT Failed to create directory: " + pathname);
        return false;
    }

    // legacy compatibility stuff -
    // the former root is 'io.repro.android' in files dir of the app
    private static class LegacyStatic {
        public static final String LEGACY_SDK_FILES_DIR = "io.repro.android";

        public static File directoryReproLegacyRoot(Application application) {
            return new File(Static.applicationFilesDir(application), LEGACY_SDK_FILES_DIR);
        }

        public static File ancientLegacySessionTopDirectory(Application application) {
            return new File (directoryReproLegacyRoot(application), "sessions");
        }

        public static File ancientLegacyCrashReportTopDirectory(Application application) {
            return new File (directoryReproLegacyRoot(application), "crash_reports");
        }

        public static File directoryLegacyUploadPending(Application application) {
            return new File(directoryReproLegacyRoot(application), "pending_upload");
        }

        public static File directoryLegacySessionRecovery(Application application) {
            return new File(directoryReproLegacyRoot(application), "pending_recovery");
        }
    }

    /**
     * Only the top level of legacyRoot is scanned, and each file is renamed into the
     * upload-pending directory according to its prefix. For example, 'event_chunk_7' becomes
     * 'recovered_session_7' and 'crash_9' becomes 'crash_report_9', while 'log_' files keep their
     * name.
     */
    private static void transferLegacyFileStructureToIosStructure(File legacyRoot, Application application) {
        File[] files = legacyRoot.listFiles();
        File currentSessionUploadDirectory = Static.directoryUploadPending(application);

        // listFiles returns null when the path can't be listed, in which case nothing is moved.
        if (files != null) {
            for (File file : files) {
                boolean failed = false;
                String name = file.getName();
                String newName = null;
                if (name.startsWith("log_")) {
                    // should produce the same file name
                    newName = name;
                    failed = !file.renameTo(new File(currentSessionUploadDirectory, newName));
                }
                else if (name.startsWith("event_chunk_")) {
                    newName = name.replaceFirst("event_chunk_", "recovered_session_");
                    failed = !file.renameTo(new File(currentSessionUploadDirectory, newName));
                }
                else if (name.startsWith("crash_")) {
                    newName = name.replaceFirst("crash_", "crash_report_");
                    failed = !file.renameTo(new File(currentSessionUploadDirectory, newName));
                }         

                // Files with any other prefix leave failed false and are not logged; they stay in
                // place until the caller removes the directory.
                if (failed) {
                    Log.v("Failed to move legacy file: '" + file + "' -> '" + new File(currentSessionUploadDirectory, newName) +"'");
                }
            }            
        }
    }
}
