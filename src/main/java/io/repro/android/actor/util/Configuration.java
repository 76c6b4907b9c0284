/*
 * Parses the server configuration JSON into typed settings and hands subsets of them to the in-app
 * message, logger and uploader components through small holder classes. The constructor parses
 * first and stores the raw object after, so a JSONException from a missing required key means no
 * object is created. Required keys are the 'insight' object with its id, app_id, trackable and
 * in_app_message_refetchable entries, plus a top-level 'responded_at'; the other values fall back
 * to defaults. No setters exist, so parsed values stay fixed for the object's lifetime.
 */
package io.repro.android.actor.util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    private String apiToken;
    private long appId;
    private long insightId;
    private boolean trackable;
    private boolean allowDataCompression;
    private long imageDownloadTimeout;
    private long dataUploadInterval;
    /**
     * Server time minus local time in milliseconds at parse time; positive when the server clock
     * is ahead.
     */
    private long serverClockOffset;
    private String silverEggDomain;
    private String silverEggMerchantId;
    /**
     * Null when the response has no 'remote_config' object.
     */
    private JSONObject remoteConfig;
    private boolean messageRefetchable;
    private long messageRefetchInterval;
    /**
     * The whole response object given to the constructor, including keys this class does not read.
     */
    private JSONObject rawConfiguration;


    // these keys are in the "insight" object in the raw configuration
    private static class DataKeys {
        static final String appId = "app_id";
        static final String insightId = "id";
        static final String trackable = "trackable";
        static final String allowDataCompression = "allow_data_compression";
        static final String imageDownloadTimeout = "image_download_timeout";
        static final String dataUploadInterval = "data_upload_interval";
        static final String messageRefetchInterval = "in_app_message_refetch_interval";
        static final String messageRefetchable = "in_app_message_refetchable";
    }

    /**
     * In-app message settings plus a first-launch flag, which the caller supplies at generation
     * time rather than it being parsed.
     */
    public static class InAppMsgActorConfiguration {
        private String apiToken;
        private boolean messageRefetchable;
        private long messageRefetchInterval;
        private long imageDownloadTimeout;
        private boolean wasFirstLaunch;

        public InAppMsgActorConfiguration(
                String apiToken,
                boolean messageRefetchable,
                long messageRefetchInterval,
                long imageDownloadTimeout,
                boolean wasFirstLaunch) {
            this.apiToken = apiToken;
            this.messageRefetchable = messageRefetchable;
            this.messageRefetchInterval = messageRefetchInterval;
            this.imageDownloadTimeout = imageDownloadTimeout;
            this.wasFirstLaunch = wasFirstLaunch;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean messageRefetchable() {
            return messageRefetchable;
        }

        public long getMessageRefetchInterval() {
            return messageRefetchInterval;
        }

        public long getImageDownloadTimeout() {
            return imageDownloadTimeout;
        }

        public boolean wasFirstLaunch() {
            return wasFirstLaunch;
        }
    }

    /**
     * Its rawConfiguration is filled from the remote_config object, not from the full response.
     */
    public static class LoggerActorConfiguration {
        private long serverClockOffset;
        private boolean allowDataCompression;
        private JSONObject rawConfiguration;

        public LoggerActorConfiguration(
                long serverClockOffset,
                boolean allowDataCompression,
                JSONObject rawConfiguration) {
            this.serverClockOffset = serverClockOffset;
            this.allowDataCompression = allowDataCompression;
            this.rawConfiguration = rawConfiguration;
        }

        public long getServerClockOffset() {
            return serverClockOffset;
        }

        public boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        public JSONObject getRawConfiguration() {
            return rawConfiguration;
        }
    }

    /**
     * Combines parsed upload settings with a SessionToken that the caller supplies at generation
     * time.
     */
    public static class UploaderConfiguration {
        private String apiToken;
        private long insightId;
        private long dataUploadInterval;
        private long serverClockOffset;
        private boolean allowDataCompression;

        private SessionToken sessionToken;

        public UploaderConfiguration(
                String apiToken,
                long insightId,
                long dataUploadInterval,
                long serverClockOffset,
                boolean allowDataCompression,
                SessionToken sessionToken) {
            this.apiToken = apiToken;
            this.insightId = insightId;
            this.dataUploadInterval = dataUploadInterval;
            this.serverClockOffset = serverClockOffset;
            this.allowDataCompression = allowDataCompression;
            this.sessionToken = sessionToken;
        }

        public String getApiToken() {
            return apiToken;
        }
        public long getInsightId() {
            return insightId;
        }
        public long getDataUploadInterval() {
            return dataUploadInterval;
        }
        public long getServerClockOffset() {
            return serverClockOffset;
        }
        public boolean isAllowDataCompression() {
            return allowDataCompression;
        }
        public SessionToken getSessionToken() {
            return sessionToken;
        }
    }

    public Configuration(JSONObject configuration, String apiToken) throws JSONException {
        super();

        // The token is passed in separately; it is not read from the JSON.
        this.apiToken = apiToken;
        parseRawConfiguration(configuration);
        this.rawConfiguration = configuration;
    }

    private void parseRawConfiguration(JSONObject configurations) throws JSONException {
        // getJSONObject throws when 'insight' is missing, so the required keys below are only read
        // if it exists.
        JSONObject insight = configurations.getJSONObject("insight");

        insightId = insight.getLong(DataKeys.insightId);
        appId = insight.getLong(DataKeys.appId);
        trackable = insight.getBoolean(DataKeys.trackable);
        messageRefetchable = insight.getBoolean(DataKeys.messageRefetchable);
        // Optional keys: compression defaults to false, the image timeout and upload interval to
        // 3000, and the refetch interval to 180000.
        allowDataCompression = insight.optBoolean(DataKeys.allowDataCompression, false);
        imageDownloadTimeout = insight.optLong(DataKeys.imageDownloadTimeout, 3000);
        dataUploadInterval = insight.optLong(DataKeys.dataUploadInterval, 3000);
        messageRefetchInterval = insight.optLong(DataKeys.messageRefetchInterval, 180000);

        JSONObject silverEgg = configurations.optJSONObject("silver_egg");
        // Both fields are assigned on either branch, with a fallback for missing keys, so neither
        // is null after parsing.
        if (silverEgg != null) {
            silverEggDomain = silverEgg.optString("domain", "");
            silverEggMerchantId = silverEgg.optString("merchant_id", "");
        } else {
            silverEggDomain = "";
            silverEggMerchantId = "";
        }

        // Offset between the server's response timestamp and the local clock.
        long serverTime = configurations.getLong("responded_at") * 1000;
        long now = System.currentTimeMillis();
        // Example: responded_at 2000 gives serverTime 2000000; with now at 1999250 the offset is
        // 750, meaning the server is 750 ms ahead.
        serverClockOffset = serverTime - now;

        // read remote configurations
        remoteConfig = configurations.optJSONObject("remote_config");
    }

    @Override
    public String toString() {
        // Only whether remote_config exists is printed, not its contents; the API token and the
        // silver egg fields are left out.
        String remoteConfig = (this.remoteConfig != null) ? "present" : "unset";

        // Locale.US keeps number formatting independent of the device locale.
        String str = String.format(
                Locale.US,
                "SDK Configuration:\n" +
                        "    appId: %d\n" +
                        "    insightId: %d\n" +
                        "    trackable: %b\n" +
                        "    imageDownloadTimeout: %d\n" +
                        "    dataUploadInterval: %d\n" +
                        "    serverClockOffset: %d\n" +
                        "    remoteConfig: %s\n" +
                        "    messageRefetchable: %b\n" +
                        "    messageRefetchInterval: %d",
                appId, insightId, trackable,
                imageDownloadTimeout, dataUploadInterval,
                serverClockOffset, remoteConfig,
                messageRefetchable, messageRefetchInterval
        );
        return str;
    }

    /**
     * wasFirstLaunch comes from the caller; the other four values are copied from this object.
     */
    public InAppMsgActorConfiguration generateInAppMsgActorConfiguration(boolean wasFirstLaunch) {
        return new InAppMsgActorConfiguration(
                apiToken,
                messageRefetchable,
                messageRefetchInterval,
                imageDownloadTimeout,
                wasFirstLaunch
        );
    }

    /**
     * Each call builds a new holder from the current values; the token reference is passed through
     * as given.
     */
    public UploaderConfiguration generateUploaderConfigurationWithTokens(SessionToken sessionToken) {
        return new UploaderConfiguration(
                apiToken,
                insightId,
                dataUploadInterval,
                serverClockOffset,
                allowDataCompression,
                sessionToken
        );
    }

    /**
     * Passes remoteConfig, which may be null, as the logger's raw configuration.
     */
    public LoggerActorConfiguration generateLoggerActorConfiguration() {
        return new LoggerActorConfiguration(
                serverClockOffset,
                allowDataCompression,
                remoteConfig
        );
    }

    public long getAppId() {
        return appId;
    }

    public long getInsightId() {
        return insightId;
    }

    public boolean getIsTrackable() {
        return trackable;
    }

    public boolean isAllowDataCompression() {
        return allowDataCompression;
    }

    public long getImageDownloadTimeout() {
        return imageDownloadTimeout;
    }

    public long getDataUploadInterval() {
        return dataUploadInterval;
    }

    public long getServerClockOffset() {
        return serverClockOffset;
    }

    public JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    public JSONObject getRawConfiguration() {
        // Returns the same object passed to the constructor, so any change a caller makes to it is
        // seen by every holder of it.
        return rawConfiguration;
    }

    public String getSilverEggDomain() {
        return silverEggDomain;
    }

    public String getSilverEggMerchantId() {
        return silverEggMerchantId;
    }
}
