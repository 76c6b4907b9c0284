/*
 * Batches tracked events into JSON chunks and uploads them one request at a time, paced by a
 * timer. Events arrive through startCycleWithEvents, uploadInCycleEvent and endCycleWithEvent, and
 * each call arms a timer. When the timer fires, upload checks canUpload, refreshes the context
 * map, builds and optionally deflates the chunk, and attaches the sent events to the request
 * promise. A success deletes the sent event files and rearms the timer; a failure puts those
 * events back ahead of newer ones and decides whether to retry. At most one timer callback and one
 * network promise are live at once; stale callbacks are recognised by identifier and ignored.
 */
package io.repro.android.actor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import io.repro.android.DataCompression;
import io.repro.android.DeviceID;
import io.repro.android.L;
import io.repro.android.PushNotification;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestDeflatableChunk;
import io.repro.android.actor.util.MiscUtil;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActorChunkUploader extends AbstractActor implements ActorChunkUploaderInterface{

    /**
     * Non-null while a delayed upload is scheduled. canUpload refuses while it is set, so upload
     * runs only from the timer, from endCycleWithEvent after it aborts the timer, or from a
     * successful reply to the last chunk.
     */
    private Callback<Object>                            waitingForTimerCallback;
    /**
     * Non-null while a chunk request is in flight; networkCallStillValid compares its identifier
     * with the origin of each reply.
     */
    private Promise<BinaryData>                         waitingForNetworkResponsePromise;
    private ActorChunkUploaderDelegateInterface         delegate;
    private Application                                 application;
    private Configuration.UploaderConfiguration         configuration;
    /**
     * Events not yet handed to a request. When a request starts, the list is replaced rather than
     * cleared, so the promise keeps the list of sent events intact.
     */
    private ArrayList<EventProtocol>                    pendingEvents;
    /**
     * Counts failed attempts at the final chunk; unconfigure resets it to 0.
     */
    private int                                         backgroundRetryCounter;
    /**
     * Set by endCycleWithEvent; after that, new cycle events are ignored until unconfigure clears
     * it.
     */
    private boolean                                     lastChunkThisSession;
    /**
     * Null until the first upload after configuration; rebuilt whenever a tracked value no longer
     * matches it.
     */
    private Map<String, Object>                         context;
    private String                                      pushDeviceToken;
    private boolean                                     pushDeviceTokenWasNeverSet;
    /**
     * Set when a token arrives before any Application, so injectApplication can persist it later.
     */
    private boolean                                     needToSavePushDeviceTokenToDisk;
    private String                                      userAnnotation;
    private JSONObject                                  userProfile;
    /**
     * Tells formatUploadChunk to fetch a fresh profile copy from the delegate.
     */
    private boolean                                     userProfileUpdateNeeded;
    private String                                      androidAAID;
    private boolean                                     appIsAllowingPushNotifications;
    private HashMap<String, Object>                     platformSpecificExtras;
    /**
     * Extras go out with only one successful chunk per session; after that they are stripped from
     * the context.
     */
    private boolean                                     platformExtrasWasUploadedThisSession;

    @Override
    public void debut(ActorChunkUploaderDelegateInterface delegate) {
        this.delegate = delegate;
        pushDeviceTokenWasNeverSet  = true;
        pendingEvents               = new ArrayList<>();
        pushDeviceToken             = "";
        userAnnotation              = "";
        androidAAID                 = "";
        platformSpecificExtras      = new HashMap<>();
    }

    @Override
    public void injectApplication(Application application) {
        this.application = application;
        // SharedPreferences can only be accessed once an Application is available,
        // so a token set earlier is written now, or the stored one is loaded.
        if (needToSavePushDeviceTokenToDisk) {
            needToSavePushDeviceTokenToDisk = false;
            delegate.savePushRegistrationIdFromSharedPreferences(application, pushDeviceToken);
        } else if (pushDeviceTokenWasNeverSet) {
            pushDeviceTokenWasNeverSet = false;
            pushDeviceToken = delegate.loadPushRegistrationIdFromSharedPreferences(application);
            L.Debug("Since push registration ID was never set and Application is available now, it was load from disk and set to: '%s'", pushDeviceToken);
        }
    }

    @Override
    public void unconfigure() {
        configuration = null;
        context = null;
        userProfile = null;
        userProfileUpdateNeeded = false;
        lastChunkThisSession = false;
        backgroundRetryCounter = 0;
        platformExtrasWasUploadedThisSession = false;
    }

    @Override
    public void resetAllPendingUploadsAndGiveUp(){
        unconfigure();
        pendingEvents = new ArrayList<>();
        waitingForTimerCallback = null;
    }

    @Override
    public void reconfigureWith(Configuration.UploaderConfiguration configuration) {
        this.configuration = configuration;
        // startTimer does nothing while configuration is null, so events queued before
        // configuration start moving only here.
        if (pendingEvents.size() > 0) {
            startTimer();
        }
        
    }

    @Override
    public void startCycleWithEvents(java.util.List<EventProtocol> events) {
        if (lastChunkThisSession) {
            return;
        }
        pendingEvents = new ArrayList<>(events);
        userProfileUpdateNeeded = true;
        startTimer();
    }

    @Override
    public void uploadInCycleEvent(EventProtocol event) {
        if (lastChunkThisSession) {
            return;
        }
        pendingEvents.add(event);
        startTimer();
    }

    @Override
    public void endCycleWithEvent(EventProtocol event) {
        lastChunkThisSession = true;
        pendingEvents.add(event);
        if (waitingForTimerCallback != null) {
            waitingForTimerCallback.abort();
            waitingForTimerCallback = null;
        }
        upload();
    }

    /**
     * Builds {schema_version: 1, context, events, user?} from pendingEvents. It returns null if no
     * context exists or JSON building fails, and upload then discards the events.
     */
    private JSONObject formatUploadChunk() {
        if (context == null) {
            L.Assert("Can't format upload chunk without a context.");
            return null;
        }
        try {
            StringBuilder eventNameAndTimeBuffer = new StringBuilder(pendingEvents.size());

            List<JSONObject> jsonEvents = new ArrayList<>(pendingEvents.size());
            int eventIndex = 0;
            for (EventProtocol event : pendingEvents) {
                // Each event's timestamp is shifted by the server clock offset held in the
                // configuration.
                JSONObject eventDict = event.archivableFormatWithTimeStampOffset(configuration.getServerClockOffset());
                jsonEvents.add(eventDict);
                eventIndex++;
                // With 12 events the padding gives "Event  #3" and "Event #12", so the columns
                // line up.
                eventNameAndTimeBuffer.append(String.format(
                        Locale.US, "\n  Event %s#%d: %s: '%s'",
                        pendingEvents.size()>=10 && eventIndex<10 ? " " : "",  // This space is for prettier logging when having both 2 digit and 1 digit index numbers
                        eventIndex,
                        eventDict.optString("tracked_at", "ERROR"),
                        eventDict.optString("name", "ERROR")));
            }

            JSONObject chunk = new JSONObject();
            chunk.put("schema_version", 1);
            chunk.put("context", new JSONObject(context));
            chunk.put("events", new JSONArray(jsonEvents));
            // The fetched profile stays in userProfile and is resent with every chunk until a
            // successful reply clears it.
            if (userProfileUpdateNeeded) {
                userProfile = delegate.getCopyOfContextReadyFormattedUserProfile();
                userProfileUpdateNeeded = false;
            }
            if (userProfile != null) {
                L.Trace("Added user profile to upload chunck");
                chunk.put("user", userProfile);
                Stage.stage().logger().addMostRecentUserProfile(userProfile);
            }
            L.Info("Preparing chunk for upload containing %d events:%s", eventIndex, eventNameAndTimeBuffer);
            return chunk;
        }
        catch (JSONException e) {
            L.Assert("Failed to format JSON for upload chunk.", e);
            return null;
        }
    }

    /**
     * Every condition must hold. The waitingForTimerCallback check is why timerEventCallbackEntry
     * clears that field before calling upload.
     */
    private boolean canUpload() {
        if (application == null) {
            L.Trace("Won't upload. Uploader never received application object");
            return false;
        }
        if (configuration == null) {
            L.Trace("Won't upload. Uploader not configured");
            return false;
        }
        if (waitingForNetworkResponsePromise != null) {
            L.Trace("Won't upload. Already uploading");
            return false;
        }
        if (waitingForTimerCallback != null) {
            L.Trace("Won't upload. Waiting for a timer callback");
            return false;
        }
        if (pendingEvents.isEmpty()) {
            L.Trace("Won't upload. Nothing to upload");
            return false;
        }
        return true;
    }

    private Uri uploadEndpointDependingOn(boolean useDeflate){
        // The same flag is passed to the request, so the compression-method=deflate query
        // parameter and the request body agree.
        if(useDeflate){
            return Static.endpoint_chunks().buildUpon()
                    .appendQueryParameter("compression-method", "deflate")
                    .build();
        }else{
            return Static.endpoint_chunks();
        }
    }

    private void upload() {
        if (!canUpload()) {
            return;
        }

        // formatUploadChunk reads context, so it is created or refreshed first. On the first
        // upload of a session this builds it.
        ensureContextIsUpToDate();
        JSONObject chunk;
        chunk = formatUploadChunk();

        // The events are dropped and their files deleted so the same failing events are not
        // retried forever. If this was the final chunk, the session ends in failure.
        if (chunk == null) {
            L.Error("JSON conversion of upload chunk failed. Must delete in order to continue");
            deleteEventFiles(pendingEvents);
            pendingEvents = new ArrayList<>();
            userProfile = null;
            if (lastChunkThisSession) {
                L.Error("Failed to upload last chunk because of JSON conversion error");
                finishSessionInSuccess(false);
            }
            return;
        }

        String jsonString = chunk.toString();
        BinaryData jsonData = new BinaryData(jsonString);
        boolean useDeflate = false;

        if (configuration.isAllowDataCompression()) {
            int preCompressedLength = jsonData.length();
            jsonData = DataCompression.deflate(jsonData);
            // Post-size as a percentage of pre-size; 2000 bytes deflated to 500 logs 25.0%.
            float preToPostCompressionRatio = (float) jsonData.length() / (float) preCompressedLength * 100.0f;
            L.Trace("Chunk compression: %d -> %d (reduced to: %.1f%%)",
                    preCompressedLength, jsonData.length(), preToPostCompressionRatio);
            useDeflate = true;
        } else {
            L.Trace("Upload data compression not allowed, will upload in plain text");
        }

        L.Trace("Chunk created & ready to upload! (Containing '%d' events, size: '%d' bytes",
                pendingEvents.size(), jsonData.length());

        HttpNetworkRequest request = new HttpNetworkRequestDeflatableChunk(uploadEndpointDependingOn(useDeflate), jsonData, useDeflate);
        // The API token from the current configuration goes in a header on every chunk request.
        request.appendHeaderPair("X-Repro-SDK-Token", configuration.getApiToken());

        // Both outcomes return through the actor's promise, and the origin identifier lets the
        // handlers detect stale replies.
        waitingForNetworkResponsePromise = makePromise(new PromiseHandler<BinaryData>() {
            @Override
            public void onSuccess(CallbackIdentifier origin, BinaryData data) {
                receivedNetworkResponseFor(origin, data);
            }

            @Override
            public void onFailure(CallbackIdentifier origin, Throwable error) {
                receivedNetworkErrorFor(origin, error);
            }
        });
        // The sent list travels with the promise, and a fresh queue collects events that arrive
        // during the request. The handlers use the passthrough to delete or requeue exactly the
        // sent events.
        waitingForNetworkResponsePromise.setPassthroughObject(pendingEvents);
        pendingEvents = new ArrayList<>();
        Stage.stage().network().request(request, ActorNetwork.NetworkPriority.NORMAL, waitingForNetworkResponsePromise);
    }

    @SuppressWarnings("unchecked")
    private void receivedNetworkResponseFor(CallbackIdentifier waitingId, BinaryData response) {
        ArrayList<EventProtocol> sentEvents = (ArrayList<EventProtocol>) waitingId.getPassthroughObject();
        if (sentEvents == null) {
            return;
        }
        L.Trace("Successfully uploaded chunk! (Contained '%d' events)", sentEvents.size());
        deleteEventFiles(sentEvents);

        if (!networkCallStillValid(waitingId)) {
            return;
        }
        waitingForNetworkResponsePromise = null;
        if (configuration == null || context == null) {
            L.Trace("Chunk uploader network call returned after unconfigure. Ignoring.");
            return;
        }
        // The user profile has been delivered, so it does not need to be sent again.
        userProfile = null;
        // The extras went out with this chunk, so the next ensureContextIsUpToDate rebuilds the
        // context without them.
        if(context.containsKey("extras")){
            platformExtrasWasUploadedThisSession = true;
        }
        if (lastChunkThisSession && pendingEvents.isEmpty()) {
            finishSessionInSuccess(true);
        } else if (lastChunkThisSession) {
            upload();
        } else {
            startTimer();
        }
    }

    /**
     * false means the session ends in failure. The system monitor is notified only while a
     * configuration exists, and unconfigure then clears lastChunkThisSession and the retry
     * counter.
     */
    private void finishSessionInSuccess(boolean succeeded) {
        L.Trace("Finished chunk uploading with status: %s",succeeded?"SUCCESS":"FAILURE");
        if(configuration != null){
            Stage.stage().systemMonitor().chunkUploaderFinishedUploadingForSession(configuration.getSessionToken(), succeeded);
        }
        unconfigure();
    }

    /**
     * Events without a file are skipped; a failed removal is only logged, and the loop continues.
     */
    private void deleteEventFiles(List<EventProtocol> events) {
        for (EventProtocol event : events) {
            File eventFile = event.getCorrespondingEventFile();
            if (eventFile != null && !delegate.remove(eventFile)) {
                L.Assert("Failed to remove uploaded event file: '%s'", eventFile);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void receivedNetworkErrorFor(CallbackIdentifier waitingId, Throwable error) {
        if (!networkCallStillValid(waitingId)) {
            return;
        }
        waitingForNetworkResponsePromise = null;
        ArrayList<EventProtocol> failedEvents = (ArrayList<EventProtocol>) waitingId.getPassthroughObject();
        if (failedEvents == null) {
            return;
        }
        L.Trace("Failed to upload chunk! (Contained '" + failedEvents.size() + "' events)");
        // Failed events go back in front of those queued during the request, keeping their order:
        // sent [a,b] plus queued [c] gives [a,b,c].
        failedEvents.addAll(pendingEvents);
        pendingEvents = failedEvents;

        if (lastChunkThisSession) {
            handleNetworkErrorAfterSessionWith(error);
        } else {
            handleNetworkErrorDuringSessionWith(error);
        }
    }

    /**
     * Returns false when no request is outstanding or the reply belongs to a different promise.
     */
    private boolean networkCallStillValid(CallbackIdentifier waitingId) {
        if (waitingForNetworkResponsePromise == null) {
            L.Trace("Received out of sync chunk network callback. Unconfigured. Will ignore.");
            return false;
        }
        else if (!waitingForNetworkResponsePromise.isIdentifiedBy(waitingId)) {
            L.Trace("Received out of sync chunk network callback. Reconfigured. Will ignore.");
            return false;
        }
        return true;
    }

    private void handleNetworkErrorDuringSessionWith(Throwable error) {
        // On a non-retryable error, the events stay queued without a timer. They go out when a
        // later event or reconfigureWith calls startTimer.
        if (networkErrorIndicatesRetry(error)) {
            startTimer();
        }
    }

    private void handleNetworkErrorAfterSessionWith(Throwable error) {
        // The counter is incremented before the comparison. With the default maximum of 3, the
        // first and second failures retry and the third gives up, so the last chunk is attempted
        // three times.
        ++backgroundRetryCounter;
        L.Warn("Chunk uploader received network error on session end:",error);
        if (backgroundRetryCounter < delegate.maxRetriesInBackgroundForTheLastChunk()) {
            L.Warn("Chunk uploader will force an upload retry. (Retry '%d' of '%d')",
                    backgroundRetryCounter, delegate.maxRetriesInBackgroundForTheLastChunk());
            // Retries of the last chunk still wait the configured upload interval.
            startTimer();
        } else {
            L.Warn("Chunk uploader reached max background retry count. Will give up and finish the session in failure mode");
            finishSessionInSuccess(false);
        }
    }

    /**
     * Errors without an HTTP code (treated as 0) are retried, as are 5xx and 429; 503 retries,
     * while 400 or 403 do not.
     */
    private boolean networkErrorIndicatesRetry(Throwable error) {
        int errorCode = 0;
        if(error instanceof ActorNetwork.ReproHttpNetworkException){
            ActorNetwork.ReproHttpNetworkException httpException = (ActorNetwork.ReproHttpNetworkException) error;
            errorCode = httpException.getHttpCode();
        }
        if (errorCode == 0) {
            L.Warn("Chunk uploader received network error (will retry)",error);
            return true;
        }
        if ((errorCode >= 500 && errorCode < 600) || errorCode == 429) {
            L.Warn("Chunk uploader received network error (code: "+errorCode+") (will retry)",error);
            return true;
        }
        L.Error("Chunk uploader received network error (code: "+errorCode+")  (won't retry)",error);
        return false;
    }

    private void startTimer() {
        // All three guards keep to a single pending timer and no timer during a request.
        if (configuration == null) {
            return;
        }
        if (waitingForTimerCallback != null) {
            return;
        }
        // Don't upload data outside of the discipline of waiting for a single network call.
        // The resulting reply will start the timer just as well.
        if (waitingForNetworkResponsePromise != null) {
            return;
        }

        waitingForTimerCallback = makeCallback(new CallbackHandler<Object>() {
            @Override
            public void onExecute(CallbackIdentifier origin, Object data) {
                timerEventCallbackEntry(origin);
            }
        });
        // When the delay elapses, the callback arrives in timerEventCallbackEntry.
        Stage.stage().timer().timedCallAfterDelay(configuration.getDataUploadInterval(), waitingForTimerCallback);
    }

    /**
     * Ignores firings from callbacks that were aborted, forgotten or replaced. The field is
     * cleared before upload because canUpload refuses while it is set.
     */
    private void timerEventCallbackEntry(CallbackIdentifier waitingId) {
        if(waitingForTimerCallback == null){
            return;
        }
        if (!waitingForTimerCallback.isIdentifiedBy(waitingId)) {
            return;
        }
        waitingForTimerCallback = null;
        upload();
    }


    /**
     * Compares each tracked value with the current context, and any mismatch rebuilds the whole
     * map. It does nothing before an Application and configuration exist, and creates the context
     * if none exists yet.
     */
    private void ensureContextIsUpToDate() {
        if (application == null || configuration == null) {
            return;
        }
        if (context == null) {
            L.Trace("Context did not exist, creating new context");
            generateNewContext();
            return;
        }
        boolean doRegenerate = false;

        if (!MiscUtil.containsValueWhichIsEqualTo(context, "idfv", delegate.idfv(application))) {
            doRegenerate = true;
            L.Trace("Context idfv not up to date, regenerating");
        }
        if (!MiscUtil.containsValueWhichIsEqualTo(context, "idfa", androidAAID)) {
            doRegenerate = true;
            L.Trace("Context idfa (on android called AAID) not up to date, regenerating");
        }
        if (!MiscUtil.containsValueWhichIsEqualTo(context, "user_annotation", userAnnotation)) {
            doRegenerate = true;
            L.Trace("Context user_annotation not up to date, regenerating");
        }
        if (!MiscUtil.containsValueWhichIsEqualTo(context, "push_token", pushDeviceToken)) {
            doRegenerate = true;
            L.Trace("Context push_token not up to date, regenerating");
        }
        if (!MiscUtil.containsValueWhichIsEqualTo(context, "push_enabled", appIsAllowingPushNotifications)) {
            doRegenerate = true;
            L.Trace("Context push_enabled not up to date, regenerating");
        }
        // Once extras were uploaded this session, any context still holding them is rebuilt so
        // that generateNewContext strips them. Until then, a change in the extras map triggers a
        // rebuild.
        if(context.containsKey("extras")){
            if(platformExtrasWasUploadedThisSession){
                doRegenerate = true;
                L.Trace("Context regeneration because extras is only uploaded once per session.");
            }else if(!MiscUtil.containsValueWhichIsEqualTo(context, "extras", platformSpecificExtras)){
                doRegenerate = true;
                L.Trace("Context extras Sub-SDK dict not up to date, regenerating");
            }
        }
        if (doRegenerate) {
            generateNewContext();
        }
    }

    /**
     * Callers ensure application and configuration are non-null; the session_id comes from the
     * configuration's session token.
     */
    private void generateNewContext() {
        L.Trace("Generating new context");
        Point displaySize = delegate.getDisplaySize(application);
        context = new HashMap<>();
        context.put("sdk_version",      Static.reproVersion());
        context.put("app_version",      Static.trimmedAppVersion(application));
        context.put("bundle_id",        Static.bundleId(application));
        context.put("device",           Static.device());
        context.put("os_version",       Static.osVersionString());
        context.put("os",               "android");
        context.put("platform",         "android");
        context.put("production",       Static.isProductionEnvironment(application));
        context.put("width",            displaySize.x);
        context.put("height",           displaySize.y);
        context.put("idfv",             delegate.idfv(application));
        context.put("idfa",             androidAAID);
        context.put("insight_id",       configuration.getInsightId());
        context.put("session_id",       configuration.getSessionToken().sessionId().toString());
        context.put("user_annotation",  userAnnotation);
        context.put("push_token",       pushDeviceToken);
        context.put("push_enabled",     appIsAllowingPushNotifications);
        if(!platformSpecificExtras.isEmpty()){
            // The clone keeps later includePlatformIdentifier changes out of the stored map, so
            // the equality check above can spot them.
            context.put("extras", platformSpecificExtras.clone());
        }
        // The tracker and logger receive the full map, extras included, before extras may be
        // stripped from the live context below.
        Stage.stage().tracker().setRecoveryChunkContext(new JSONObject(context));
        Stage.stage().logger().addGeneratedChunkContext(new JSONObject(context));
        if(platformExtrasWasUploadedThisSession){
            context.remove("extras");
        }
    }

    @Override
    public void pushDeviceTokenWasSetTo(String pushDeviceToken) {
        if (pushDeviceToken == null) {
            L.Debug("Push Registration ID was set to: '<null>'.");
            pushDeviceToken = "";
        } else {
            L.Debug("Push Registration ID was set to: '%s'", pushDeviceToken);
        }
        this.pushDeviceToken = pushDeviceToken;
        pushDeviceTokenWasNeverSet = false;
        if(application != null){
            delegate.savePushRegistrationIdFromSharedPreferences(application, pushDeviceToken);
        }else{
            needToSavePushDeviceTokenToDisk = true;
        }
        ensureContextIsUpToDate();
    }

    @Override
    public void userAnnotationChangedTo(String userAnnotation) {
        L.Debug("User Annotation set to: '%s'", userAnnotation);
        this.userAnnotation = userAnnotation;
        userProfileUpdateNeeded = true;
        ensureContextIsUpToDate();
    }

    @Override
    public void aaidHasBeenRetrieved(String aaid) {
        L.Debug("[aaid] Advertising Identifier: '%s'", aaid);
        this.androidAAID = aaid;
        ensureContextIsUpToDate();
    }

    @Override
    public void notificationAcceptanceReevaluation() {
        appIsAllowingPushNotifications = delegate.pushNotificationEnabledCheck(application);
        ensureContextIsUpToDate();
    }

    @Override
    public void notifyAboutUserProfileChange() {
        userProfileUpdateNeeded = true;
    }

    @Override
    public void includePlatformIdentifier(String platform, String platformVersion, String bridgeVersion, String runtimeVersion) {
        if(platform == null){
            platformSpecificExtras.remove("sub_sdk_platform");
        }else{
            platformSpecificExtras.put("sub_sdk_platform", platform);
        }
        if(platformVersion == null){
            platformSpecificExtras.remove("sub_sdk_platform_version");
        }else{
            platformSpecificExtras.put("sub_sdk_platform_version", platformVersion);
        }
        if(bridgeVersion == null){
            platformSpecificExtras.remove("sub_sdk_bridge_version");
        }else{
            platformSpecificExtras.put("sub_sdk_bridge_version", bridgeVersion);
        }
        if(runtimeVersion == null){
            platformSpecificExtras.remove("sub_sdk_runtime_version");
        }else{
            platformSpecificExtras.put("sub_sdk_runtime_version", runtimeVersion);
        }

        L.Info("Sub-Platform values:  Bridge-Version: '"+(bridgeVersion == null ? "<NULL>" : bridgeVersion)+"',  Platform: '"+(platform == null ? "<NULL>" : platform)+"',  Platform-Version: '"+(platformVersion == null ? "<NULL>" : platformVersion)+"',  Runtime-Version: '"+(runtimeVersion == null ? "<NULL>" : runtimeVersion)+"'");
        ensureContextIsUpToDate();
    }

    /**
     * All device, file, preference and profile access in the uploader goes through these methods.
     */
    public interface ActorChunkUploaderDelegateInterface {
        String idfv(Application application);
        boolean remove(File eventFile);
        boolean pushNotificationEnabledCheck(Application application);
        Point getDisplaySize(Application application);
        String loadPushRegistrationIdFromSharedPreferences(Application application);
        void savePushRegistrationIdFromSharedPreferences(Application application, String pushToken);
        JSONObject getCopyOfContextReadyFormattedUserProfile();
        long maxRetriesInBackgroundForTheLastChunk();
    }

    public static class ActorChunkUploaderDefaultDelegate implements ActorChunkUploaderDelegateInterface {
        /**
         * Filled on the first call and returned afterwards; because orientation is normalised, a
         * later rotation would not change it.
         */
        private Point displaySizeBuffer = null;
        private final String REGISTRATION_ID_SHARED_PREFERENCES_NAME = "io.repro.registration_id";
        private final String REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME = "id";

        @Override
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public boolean remove(File eventFile) {
            return FileSystem.remove(eventFile);
        }

        @Override
        public boolean pushNotificationEnabledCheck(Application application) {
            return PushNotification.areNotificationsEnabled(application);
        }

        @Override
        public Point getDisplaySize(Application application) {
            if(displaySizeBuffer != null){
                return displaySizeBuffer;
            }
            WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            // Always report portrait orientation (width smaller than height)
            if (size.x >= size.y) {
                // A 1920×1080 reading becomes 1080×1920.
                int tmp = size.x;
                size.x = size.y;
                size.y = tmp;
            }
            displaySizeBuffer = size;
            return size;
        }

        @Override
        public String loadPushRegistrationIdFromSharedPreferences(Application application) {
            final SharedPreferences sharedPref = application.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Returns an empty string when nothing is stored, the same value the uploader starts
            // with.
            return sharedPref.getString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, "");

        }

        @Override
        public void savePushRegistrationIdFromSharedPreferences(Application application, String pushToken) {
            final SharedPreferences sharedPref = application.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, pushToken);
            // apply writes the change to disk asynchronously and does not report failure.
            editor.apply();
        }

        @Override
        public JSONObject getCopyOfContextReadyFormattedUserProfile(){
            return UserProfile.getCopyOfContextReadyFormattedUserProfile();
        }

        @Override
        public long maxRetriesInBackgroundForTheLastChunk() {
            // With the pre-increment check in handleNetworkErrorAfterSessionWith, this allows
            // three attempts at the final chunk.
            return 3;
        }
    }
}
