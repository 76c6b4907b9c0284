/*
 * Collects SDK log lines, occurred events, the latest user profile and a context object over a
 * session, then writes them as one JSON log through a delegate. Lines go into a RingBuffer with
 * capacity 10000 and are also echoed to logcat according to their level. didWriteLastCycle and
 * didGotConfiguredLastCycle record whether the current cycle was configured and already written;
 * sessionDidCycle, sessionDidConfigure and sessionEndGenerateLogFileAndResetCycleFor use them to
 * decide whether to write. The active flag, toggled by opt-in and opt-out, gates collection and
 * writing. The default delegate saves into the upload-pending directory, deflated when allowed.
 */
package io.repro.android.actor;

import android.app.Application;
import android.util.Log;

import io.repro.android.DataCompression;
import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Static;
import io.repro.android.Utils;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RingBuffer;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActorLogger extends AbstractActor implements ActorLoggerInterface {

    /**
     * The idfv value fills the minimal context, and saveLogFileContent writes the assembled log.
     * The returned boolean is ignored by generateLogFile.
     */
    public interface ActorLoggerDelegateInterface {
        String idfv(Application application);
        boolean saveLogFileContent(JSONObject content, File uploadPendingDirectory, boolean allowCompression);
    }

    private static final String TAG = "Repro";
    /**
     * Capacity passed to the RingBuffer that holds the log lines.
     */
    private static final int MAX_LOG_LINES = 10000;

    private Application application;
    private ActorLoggerDelegateInterface delegate;

    /**
     * When false, putLine and the add methods discard input and generateLogFile writes nothing;
     * logcat echo and the assert flag still work.
     */
    private boolean active;
    /**
     * Affects only logcat echo; every level is still recorded in the buffer.
     */
    private int currentLogLevel;
    private ArrayList<EventProtocol> events;
    private RingBuffer logs;
    private boolean gotAssertThisSession;
    private JSONArray finalUserProfile;
    private Configuration.LoggerActorConfiguration loggerConfiguration;
    private JSONObject chunkContext;
    /**
     * True once the current cycle's log was written or its data discarded at session end.
     */
    private boolean didWriteLastCycle;
    /**
     * True once sessionDidConfigure ran in the current cycle; logs are written at session end only
     * when this is set.
     */
    private boolean didGotConfiguredLastCycle;

    /**
     * Formats line timestamps in UTC, independent of the device time zone.
     */
    private SimpleDateFormat dateFormat; // 2010-05-09 21:50:46.245

    public ActorLogger() {}

    @Override
    public void debut(ActorLoggerDelegateInterface delegate) {
        this.delegate = delegate;

        active = true;
        logs = new RingBuffer(MAX_LOG_LINES);
        events = new ArrayList<>();
        currentLogLevel = Log.INFO;
        didWriteLastCycle = true;
        // On the first sessionDidCycle, didWriteLastCycle is already true, so it only logs the
        // outer else branch and then clears both flags.
        didGotConfiguredLastCycle = true;  // to handle first sessionDidCycle()

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void injectApplication(Application application) {
        this.application = application;
    }

    @Override
    public void resetAndStopActiveLogging() {
        // reset runs before deactivation, so data collected so far is discarded without being
        // written.
        reset();
        active = false;
        L.Trace("Logging active = FALSE (OptOut)");
    }

    @Override
    public void startActiveLoggingFromCleanState() {
        reset();
        active = true;
        L.Trace("Logging active = TRUE (OptIn)");
    }

    @Override
    public void sessionDidCycle(SessionToken newSessionToken) {
        if (!didWriteLastCycle) {
            // If the previous cycle was never written, its log is written here only when it was
            // configured and a context arrived. In the other cases its data stays in the buffers
            // and carries into the new cycle.
            if (didGotConfiguredLastCycle && chunkContext != null) {
                // case expected session-cycle while running
                generateLogFile();
                reset();
                L.Trace("Log START (clean): %s", newSessionToken);
            } else if (didGotConfiguredLastCycle) {
                // sessionDidConfigure() was called before this sessionDidCycle(),
                // but generatedChunkContext didn't yet arrive
                L.Trace("Log START (dirty, prev. session configured but no context): New: %s", newSessionToken);
            } else {
                // generateLogFile() wasn't called before because sessionDidConfigure() wasn't called
                L.Trace("Log START (dirty, prev. session unconfigured): New: %s", newSessionToken);
            }
        } else {
            // unexpected if didWriteLastCycle is already true here
            L.Trace("Log START (dirty, prev. session unfinished): New: %s", newSessionToken);
        }

        // The new cycle starts unwritten and unconfigured until sessionDidConfigure and a session
        // end change that.
        didWriteLastCycle = false;
        didGotConfiguredLastCycle = false;
    }

    @Override
    public void sessionDidConfigure(SessionToken newSessionToken, Configuration.LoggerActorConfiguration configuration) {
        L.Trace("Log CONFIGURE. Session: %s", (newSessionToken == null ? "(configure end not caused by normal session cycle)" : newSessionToken.toString()));
        // The configuration is kept until reset and supplies the clock offset, raw config and
        // compression choice.
        loggerConfiguration = configuration;
        didGotConfiguredLastCycle = true;
    }

    @Override
    public void sessionEndGenerateLogFileAndResetCycleFor(SessionToken oldSessionToken) {
        L.Trace("Log END. Session: %s", (oldSessionToken != null ? oldSessionToken.toString() : "(log end not caused by normal session end)"));
        // The log is written only if the cycle was configured and not yet written. reset runs
        // either way, so data from an unconfigured cycle is discarded.
        if (didGotConfiguredLastCycle && !didWriteLastCycle) {
            // if the logger was configured in this session cycle, it
            // will cause logfile generation
            generateLogFile();
        }

        reset();
        didWriteLastCycle = true;
    }

    @Override
    public void forceLogWriteDueToAbnormalSessionEnd() {
        // Writes whatever has been collected, whatever the cycle flags say. generateLogFile still
        // skips writing when inactive or without an Application.
        generateLogFile();
        reset();
        didWriteLastCycle = true;
    }

    /**
     * Clears collected data only; active, currentLogLevel and the cycle flags keep their values.
     */
    private void reset() {
        L.Trace("Log RESET");
        logs.reset();
        events.clear();
        gotAssertThisSession = false;
        finalUserProfile = null;
        loggerConfiguration = null;
        chunkContext = null;
    }

    @Override
    public void setLogLevel(int logLevel) {
        // to exclude Log.VERBOSE as an possible setting from customers
        if (logLevel <= Log.VERBOSE) {
            return;
        }

        L.Debug("Set Log Level: %s", logLevelToString(logLevel));
        currentLogLevel = logLevel;
    }

    @Override
    public void addMostRecentUserProfile(JSONObject rawUserProfile) {
        if (active) {
            // Becomes null when any property cannot be formatted, which removes an earlier
            // profile.
            finalUserProfile = formatUserProfileForLogFile(rawUserProfile);
        }
    }

    /**
     * Turns a map of properties into a list. For example, {"age":{"type":"int","value":30}}
     * becomes [{"name":"age","type":"int","value":30}]. If any value is not an object or lacks
     * "type" or "value", the whole result is null.
     */
    private static JSONArray formatUserProfileForLogFile(JSONObject rawUserProfile) {
        JSONArray formattedArray = new JSONArray();
        for (Iterator<String> keys = rawUserProfile.keys(); keys.hasNext();) {
            String key = keys.next();
            try {
                JSONObject content = rawUserProfile.getJSONObject(key);
                JSONObject formattedProp = new JSONObject();
                formattedProp.put("name", key);
                formattedProp.put("type", content.get("type"));
                formattedProp.put("value", content.get("value"));
                formattedArray.put(formattedProp);
            } catch (JSONException e) {
                Log.e(TAG, "UserProfile could not be formatted into the log format. Log won't contain user profile.", e);
                return null;
            }
        }
        return formattedArray;
    }

    @Override
    public void addGeneratedChunkContext(JSONObject generatedContext) {
        if (active) {
            chunkContext = generatedContext;
        }
    }

    @Override
    public void addOccurredEvent(EventProtocol event) {
        if (active) {
            events.add(event);
        }
    }

    @Override
    public void logAssert(String text, String fileInfo, int line, Throwable throwable) {
        // The assert flag is set even while inactive, though the line itself is only buffered when
        // active.
        gotAssertThisSession = true;
        putLine(text, "ASSERT", fileInfo, line, throwable);
        // Assert and trace echo depend on Environment.showTraceLog rather than currentLogLevel.
        if (Environment.showTraceLog) {
            if (throwable == null) {
                Log.wtf(TAG, "ASSERT: " + text);
            } else {
                Log.wtf(TAG, "ASSERT: " + text, throwable);
            }
        }
    }

    @Override
    public void logTrace(String text, String fileInfo, int line, Throwable throwable) {
        putLine(text, "VERBOSE", fileInfo, line, throwable);
        if (Environment.showTraceLog) {
            if (throwable == null) {
                Log.v(TAG, text);
            } else {
                Log.v(TAG, text, throwable);
            }
        }
    }

    @Override
    public void logDebug(String text, String fileInfo, int line, Throwable throwable) {
        putLine(text, "DEBUG", fileInfo, line, throwable);
        // With the default level INFO (4), DEBUG (3) lines are buffered but not echoed.
        if (currentLogLevel <= Log.DEBUG) {
            if (throwable == null) {
                Log.d(TAG, text);
            } else {
                Log.d(TAG, text, throwable);
            }
        }
    }

    @Override
    public void logInfo(String text, String fileInfo, int line, Throwable throwable) {
        putLine(text, "INFO", fileInfo, line, throwable);
        if (currentLogLevel <= Log.INFO) {
            if (throwable == null) {
                Log.i(TAG, text);
            } else {
                Log.i(TAG, text, throwable);
            }
        }
    }

    @Override
    public void logWarn(String text, String fileInfo, int line, Throwable throwable) {
        putLine(text, "WARN", fileInfo, line, throwable);
        if (currentLogLevel <= Log.WARN) {
            if (throwable == null) {
                Log.w(TAG, text);
            } else {
                Log.w(TAG, text, throwable);
            }
        }
    }

    @Override
    public void logError(String text, String fileInfo, int line, Throwable throwable) {
        putLine(text, "ERROR", fileInfo, line, throwable);
        if (currentLogLevel <= Log.ERROR) {
            if (throwable == null) {
                Log.e(TAG, text);
            } else {
                Log.e(TAG, text, throwable);
            }
        }
    }

    private void generateLogFile() {
        if (!active) {
            L.Trace("Didn't write sdk log to file: not active (end user opt out)");
            return;
        }

        if (application == null) {
            L.Error("Can't generate log file. Application object never received.");
            return;
        }

        if (loggerConfiguration == null) {
            // A fallback configuration lets the log still be written when sessionDidConfigure
            // never supplied one.
            loggerConfiguration = new Configuration.LoggerActorConfiguration(0, true, new JSONObject());
        }

        // Date.getTime is in milliseconds, so the server clock offset is added in milliseconds; an
        // offset of 1500 moves created_at 1.5 seconds later.
        Date current = new Date(new Date().getTime() + loggerConfiguration.getServerClockOffset());

        JSONObject content = new JSONObject();
        try {
            content.put("created_at", Utils.formatDateInISO8601(current));
            content.put("assert_failed", gotAssertThisSession);
            content.put("events", formatEvents(events, loggerConfiguration.getServerClockOffset()));
            // logs.removeAllElements() supplies the buffered lines for the file.
            content.put("logs", logs.removeAllElements());
            content.put("config", loggerConfiguration.getRawConfiguration());
            // JSONObject.NULL keeps the "user" key present, since putting a Java null would remove
            // the key.
            content.put("user", finalUserProfile == null ? JSONObject.NULL : finalUserProfile);
            // Without a received context, a minimal one with placeholder values stands in.
            content.put("context", chunkContext == null ? generateMinimalContext() : chunkContext);
        } catch (JSONException ex) {
            // On failure the partly filled content is still handed to the delegate below.
            L.Error("Failed to build log data.", ex);
        }

        delegate.saveLogFileContent(
                content,
                Static.directoryUploadPending(application),
                loggerConfiguration.isAllowDataCompression()
        );
    }

    /**
     * Fields not known here get placeholder values such as 0, an empty string or true; only the
     * app, device, OS and idfv values are real.
     */
    private JSONObject generateMinimalContext() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("sdk_version", Static.reproVersion());
        result.put("app_version", Static.trimmedAppVersion(application));
        result.put("bundle_id", Static.bundleId(application));
        result.put("device", Static.device());
        result.put("os_version", Static.osVersionString());
        result.put("os", "android");
        result.put("platform", "android");
        result.put("production", Static.isProductionEnvironment(application));

        result.put("width", 0);
        result.put("height", 0);

        result.put("idfv", delegate.idfv(application));
        result.put("idfa", "");
        result.put("insight_id", 0);
        result.put("session_id", "");
        result.put("user_annotation", UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet());
        result.put("push_token", "");
        result.put("push_enabled", true);

        return new JSONObject(result);
    }

    private String logLevelToString(int logLevel) {
        switch(logLevel) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Lines are dropped while inactive, so nothing from an opted-out period reaches a file.
     */
    private void putLine(String text, String levelString, String fileInfo, int lineNumber, Throwable throwable) {
        if (active) {
            JSONObject line = buildLine(text, levelString, fileInfo, lineNumber, throwable);
            logs.appendElement(line);
        }
    }

    private JSONObject buildLine(String text, String levelString, String fileInfo, int lineNumber, Throwable throwable) {
        JSONObject result = new JSONObject();

        try {
            // Stamped when the line is created, in UTC, to millisecond precision.
            result.put("d", dateFormat.format(new Date()));
            result.put("l", levelString);
            result.put("m", text);
            result.put("f", fileInfo);
            result.put("line", lineNumber);

            // The full stack trace text is stored under "e" only when a throwable is given.
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.flush();
                result.put("e", sw.toString());
            }
        } catch(JSONException ex) {
            // On a JSON error the partly filled line is still returned and buffered, and the text
            // is echoed to logcat.
            android.util.Log.e(TAG, "ERROR: " + text, ex);
        }

        return result;
    }

    /**
     * Each event is stamped with the server clock offset. An event that fails to format is skipped
     * and the rest are kept.
     */
    private JSONArray formatEvents(ArrayList<EventProtocol> events, long offset) {
        JSONArray result = new JSONArray();

        for (EventProtocol e : events) {
            try {
                result.put(e.archivableFormatWithTimeStampOffset(offset));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Writes into the upload-pending directory and returns false on any failure so the caller can
     * tell.
     */
    static class ActorLoggerDefaultDelegate implements ActorLoggerDelegateInterface {
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        public boolean saveLogFileContent(JSONObject content, File uploadPendingDirectory, boolean compressionMayOccur) {
            // Create directory if it doesn't exist.
            if (!FileSystem.mkdir(uploadPendingDirectory)) {
                android.util.Log.e(TAG, "Failed to create upload pending directory after generation log file at: " + uploadPendingDirectory.toString());
                return false;
            }

            // The timestamped name keeps files from separate writes apart, as long as they differ
            // by at least a millisecond.
            String fileName = "log_" + Utils.formatDateInyyyyMMddHHmmssSSS(new Date()) + ".json";

            if (compressionMayOccur) {
                File compressedFile = new File(uploadPendingDirectory, fileName + ".deflate");
                BinaryData data = new BinaryData(content);

                // 1048576 bytes is 1 MiB, checked against the uncompressed size; this limit
                // applies only on the compression path.
                if (data.length() > 1048576) {
                    android.util.Log.w(TAG, "Uncompressed logfile exceeded 1MB. To big to upload. Will be discarded.");
                    return false;
                }

                try {
                    DataCompression.deflate(data, compressedFile);
                } catch(IOException e) {
                    android.util.Log.w(TAG, "Failed to compress the log file. Will retry without compression.", e);

                    // fall back code: retry without compression
                    compressionMayOccur = false;
                    // The retry passes false, so it takes the uncompressed branch and recurses at
                    // most once.
                    return saveLogFileContent(content, uploadPendingDirectory, compressionMayOccur);
                }
            } else {
                File file = new File(uploadPendingDirectory, fileName);

                try {
                    JsonUtil.writeJsonObjectToFile(content, file);
                } catch(IOException e) {
                    android.util.Log.e(TAG, "Failed to create log file at: " + file.toString(), e);
                    return false;
                }
            }

            return true;
        }
    }
}
