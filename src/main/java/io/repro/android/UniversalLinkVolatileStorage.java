/*
 * Lazily created singleton that holds, in memory only, a set of URL regex patterns, the open-URL
 * callback and the last opened link Bundle. Patterns arrive through addOpenUrlFilterPattern,
 * either directly or from the semicolon-separated manifest meta-data value read by
 * loadUniversalLinkUrlFilterFromManifest. isMatchUniversalLinkUrlPattern later tests URLs against
 * them. Because a HashSet stores the patterns, adding the same one twice keeps a single copy and
 * iteration order is unspecified.
 */
package io.repro.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hold the volatile information such as UniversalLinkUrlPatterns and openUrlCallback.
 * These information will not be stored in SharedPreferences.
 */
public class UniversalLinkVolatileStorage {

    private static final String METADATA_KEY_UNIVERSAL_LINK_URL_FILTER = "io.repro.android.OpenUrlFilterRegExList";
    private static UniversalLinkVolatileStorage sInstance;

    /**
     * Patterns are kept as raw strings and compiled anew on each match call.
     */
    private final Set<String> universalLinkUrlPatterns;
    private Repro.OpenUrlCallback openUrlCallback;
    private Bundle lastOpenedUniversalLinkBundle;

    private UniversalLinkVolatileStorage() {
        universalLinkUrlPatterns = new HashSet<>();
    }

    /**
     * Creates the instance on the first call; each later call returns that same object, so this
     * state lasts for the life of the process.
     */
    public static UniversalLinkVolatileStorage getInstance() {
        if (sInstance == null){
            sInstance = new UniversalLinkVolatileStorage();
        }
        return sInstance;
    }

    public void setLastOpenedUniversalLinkBundle(Bundle lastOpenedUniversalLinkBundle) {
        this.lastOpenedUniversalLinkBundle = lastOpenedUniversalLinkBundle;
    }

    public Bundle getLastOpenedUniversalLinkBundle() {
        return lastOpenedUniversalLinkBundle;
    }

    /**
     * Add a URL pattern to the OpenUrlFilter.
     *
     * @param regex a regular expression for the URL pattern
     */
    public void addOpenUrlFilterPattern(String regex) {
        if (regex == null || regex.isEmpty()) {
            Log.d("OpenUrlFilter cannot be null or empty");
            return;
        }

        Log.i("URL pattern '" + regex + "' is set in OpenUrlFilter.");
        universalLinkUrlPatterns.add(regex);
    }

    /**
     * Load the ';'-separated URL filter patterns defined in AndroidManifest.xml.
     */
    public void loadUniversalLinkUrlFilterFromManifest(Application application) {
        Bundle metaData = getMetaData(application);
        if (metaData == null) {
            return;
        }

        String regExStr = metaData.getString(METADATA_KEY_UNIVERSAL_LINK_URL_FILTER);
        if (regExStr == null) {
            Log.d("OpenUrlFilter is not set in AndroidManifest. Skip loading.");
            return;
        }

        // split drops trailing empty strings but keeps inner ones, so "a;;b" yields "a", "" and
        // "b", and addOpenUrlFilterPattern rejects the empty entry with a debug log.
        String[] regExList = regExStr.split(";");
        for (int i = 0; i < regExList.length; i++) {
            addOpenUrlFilterPattern(regExList[i]);
        }
    }

    /**
     * Returns the app's manifest meta-data Bundle, or null when application is null or the package
     * is not found; ai.metaData itself may also be null, and the caller treats that the same way.
     */
    private Bundle getMetaData(Application application) {
        if (application == null) {
            return null;
        }
        try {
            final String packageName = application.getPackageName();
            final ApplicationInfo ai = application.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setOpenUrlCallback(Repro.OpenUrlCallback openUrlCallback) {
        this.openUrlCallback = openUrlCallback;
    }

    public Repro.OpenUrlCallback getOpenUrlCallback() {
        return openUrlCallback;
    }

    /**
     * Returns true at the first pattern for which Matcher.find() succeeds, so an unanchored
     * pattern matches any substring of the URL; for example "shop/" matches "app/shop/item". A
     * null or empty URL, or an empty pattern set, returns false.
     */
    public boolean isMatchUniversalLinkUrlPattern(String linkUrl) {
        if (linkUrl == null || linkUrl.isEmpty()) {
            return false;
        }

        for (String urlPattern : universalLinkUrlPatterns) {
            Pattern linkUrlPattern = Pattern.compile(urlPattern);
            Matcher m = linkUrlPattern.matcher(linkUrl);
            if (m.find()) {
                Log.d("The executed URL '" + linkUrl + "' matched the URL filter pattern '"
                        + urlPattern + "'.");
                return true;
            }
        }

        Log.d("The URL executed did not match the URL filter.");
        return false;
    }

}
