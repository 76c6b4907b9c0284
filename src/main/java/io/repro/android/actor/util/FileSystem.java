/*
 * Wraps java.io.File operations so that failures, chiefly SecurityException, are logged and turned
 * into a false, empty or zero result instead of propagating. It offers existence checks, directory
 * creation with parents, recursive deletion, size, rename, listing, and sorting of files by
 * last-modified time. mkdir and remove both treat an already reached state as success: an existing
 * directory for mkdir, a missing path for remove.
 */
package io.repro.android.actor.util;

import io.repro.android.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSystem {

    public static boolean mkdir(File path) {
        try {
            if (directoryExists(path))
                return true;
            // mkdirs also creates missing parent directories, so a deep path succeeds in one call.
            if (path.mkdirs())
                L.Trace("mkdir succeeded: '%s'", path);
            else {
                L.Error("Failed to create directory '%s'", path);
                return false;
            }
        } catch (SecurityException ex) {
            L.Error("SecurityException while creating directory: " + path, ex);
            return false;
        }
        return true;
    }

    // Safe delete version (empties directory before root-like erasing it) Can delete directory structures
    private static boolean recursive_remove(File path)
    {
        // Children are deleted first because File.delete fails on a non-empty directory. A failed
        // child makes the result false, but the loop continues and the delete of the parent is
        // still attempted.
        boolean success = true;
        if(path.isDirectory()){
            File[] files = path.listFiles();
            if(files != null) {
                for(File file : files){
                    if(!recursive_remove(file)) {
                        success = false;
                    }
                }
            }
        }

        if(!path.delete()) {
            // Retry once before giving up
            if(!path.delete()) {
                L.Error("Failed to delete: '%s'", path);
                return false;
            }
        }
        return success;
    }

    public static boolean remove(File path) {

        try {
            // A path that does not exist counts as already removed.
            if (!path.exists())
                return true;
            if (recursive_remove(path))
                L.Trace("removing succeeded: '%s'", path);
            else {
                L.Error("Failed to remove directory '%s'", path);
                return false;
            }
        } catch (SecurityException ex) {
            L.Error("SecurityException while recursive removing directory: " + path, ex);
            return false;
        }
        return true;
    }

    public static boolean fileExists(File path) {
        try {
            return (path.exists() && path.isFile());
        } catch(SecurityException ex) {
            L.Error("SecurityException while checking if file exists: " + path, ex);
            return false;
        }
    }

    public static boolean directoryExists(File path) {
        try {
            return (path.exists() && path.isDirectory());
        } catch(SecurityException ex) {
            L.Error("SecurityException while checking if directory exists: " + path, ex);
            return false;
        }
    }

    public static long fileSize(File path) {
        try {
            // File.length also reports 0 for a missing file, so 0 does not tell an empty file from
            // an absent one.
            return path.length();
        } catch(SecurityException ex) {
            L.Error("SecurityException while checking file size for: " + path, ex);
            return 0;
        }
    }

    public static boolean move(File path, File path2) {
        try {
            return path.renameTo(path2);
        } catch(SecurityException ex) {
            L.Error(String.format("SecurityException while moving file: '%s' to '%s'", path, path2), ex);
            return false;
        } catch (NullPointerException ex) {
            L.Error("NullPointerException while moving file: " + path, ex);
            return false;
        }
    }

    public static List<File> listFilesIn(File path) {
        try {
            // listFiles returns null both for a path that is not a directory and on an I/O error,
            // and both cases give an empty list. Otherwise the result is a fixed-size list backed
            // by the array.
            File[] files = path.listFiles();
            if (files == null) {
                L.Trace("Can't list files in '%s'. Directory didn't exist.", path);
                return Collections.emptyList();
            }
            else
                return Arrays.asList(files);
        } catch(SecurityException ex) {
            L.Error("SecurityException while listing files in path: " + path, ex);
            return Collections.emptyList();
        }
    }

    public enum OrderMethod {
        Ascending,
        Descending;
    }

    /**
     * Sorts a copy by last-modified time, not creation time, and leaves the input untouched. On
     * SecurityException the input list is returned in its original order.
     */
    public static List<File> orderFilesByCreationDate(List<File> files, OrderMethod method) {
        try {
            List<File> ordered = new ArrayList<>(files);
            Collections.sort(ordered, makeComparatorForFileCreationTime(method));
            return ordered;
        }
        catch (SecurityException ex) {
            L.Error("SecurityException while orderFilesByCreationDate", ex);
            return files;
        }
    }

    private static Comparator<File> makeComparatorForFileCreationTime(OrderMethod method) {
        if (method == OrderMethod.Ascending) {
            return new Comparator<File>() {
                public int compare(File f0, File f1) {
                    // Long.compare avoids the overflow that subtracting two timestamps could
                    // cause; Ascending puts the oldest file first.
                    return Long.compare(f0.lastModified(), f1.lastModified());
                }
            };
        }
        else {
            return new Comparator<File>() {
                public int compare(File f0, File f1) {
                    // Swapping the arguments reverses the order, so the newest file comes first.
                    return Long.compare(f1.lastModified(), f0.lastModified());
                }
            };
        }
    }
}
