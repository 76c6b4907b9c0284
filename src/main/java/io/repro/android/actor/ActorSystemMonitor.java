/*
 * Turns activity lifecycle events into app-wide foreground and background moves, and starts and
 * ends tracking sessions from them, driving other actors reached through Stage.stage(). Each
 * foreground move creates a new SessionToken. Configuration and uploader callbacks carrying any
 * other token are ignored, so late signals from an earlier session do nothing. A session that
 * never got configured ends at once on background; a configured, opted-in session keeps its token
 * until the chunk uploader and then the file uploader report back. The expected call order is
 * debut, then injectApplication, then startListeningForSystemEvents.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.repro.android.CrashReporter;
import io.repro.android.DeviceID;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.MessageListFetcher;
import io.repro.android.OptInStatus;
import io.repro.android.PushNotification;
import io.repro.android.Static;
import io.repro.android.User;
import io.repro.android.actor.lifecycle.LifeCycleListener;
import io.repro.android.actor.lifecycle.TaskManager;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.remoteconfig.RemoteConfigStorage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Runs as an actor; ActorSystemMonitorProxy queues each call to it through dispatchAsync.
 */
public class ActorSystemMonitor extends AbstractActor implements ActorSystemMonitorInterface {

    // State ---------------------------------------------------------------------------------------

    private Application application;
    // TODO: lifeCycleListener の delegate を持っていていいのか要検討
    private LifeCycleListener lifeCycleListenerDelegate = null;

    // Session / App-Focus Tracking

    private SessionToken sessionToken;
    // 'inForeground' と 'firstActivityDidResume'は、同期的に変わる
    private boolean inForeground;
    /**
     * Starts true in debut, turns false on the start that enters foreground, and turns true again
     * on the first app-wide resume after that, so appMovedToFOREGROUND runs once per foreground
     * period.
     */
    private boolean firstActivityDidResume;

    // Opt in status

    // TODO: OptIn/Outは非同期にとる.
    private boolean isOptedIn;

    // New session related stuff states

    private boolean sessionGotActiveByConfiguration = false;
    /**
     * Reset on every foreground and set by chunkUploaderFinishedUploadingForSession;
     * fileUploaderFinishedUploadingForSession ends a session only once this is true.
     */
    private boolean chunkUploaderFinishedThisSession = false;

    /**
     * Decides which activity events count as app-wide. It is created in debut, so lifecycle calls
     * must come after debut.
     */
    private TaskManager taskManager;

    /**
     * Supplies the device id, recovery directories and first-launch state; it is used without a
     * null check, so debut must run first.
     */
    private ActorSystemMonitorDelegateInterface delegate;

    // Public Interface implementation -------------------------------------------------------------

    @Override
    public void debut(ActorSystemMonitorDelegateInterface _delegate) {
        // Resets all tracking state; isOptedIn stays at this default until
        // startListeningForSystemEvents reads the stored status.
        delegate = _delegate;

        // TODO: 非同期をやめて、injectで受け取ったタイミングでLifeCycleListenerを呼ばせたい
        taskManager = new TaskManager();

        // A null token means no session is active; the uploader and configuration callbacks
        // compare against it.
        sessionToken = null;
        inForeground = false;
        // With inForeground false, the first app-wide start flips both flags and arms the resume
        // that begins a session.
        firstActivityDidResume = true;
        isOptedIn = true; // Opt in status default: true (opted in)
    }

    @Override
    public void injectApplication(Application application_) {
        // Needed for lifecycle registration and for every delegate call.
        application = application_;
    }

    @Override
    public void startListeningForSystemEvents() {
        // injectApplication must have run before this; otherwise nothing is registered and the
        // call has no effect.
        if (application == null) {
            L.Error("Can't register for lifecycle events'. Application object never received.");
            return;
        }

        // The opt-in status is read again on every call, even when the listener is already
        // registered.
        isOptedIn =  OptInStatus.isOptedIn();

        // The guard keeps repeated calls from registering a second listener with the application.
        if (lifeCycleListenerDelegate == null) {
            // remember to use 'application.unregisterActivityLifecycleCallbacks()' on shutdown.
            lifeCycleListenerDelegate = new LifeCycleListener();
            application.registerActivityLifecycleCallbacks(lifeCycleListenerDelegate);
            L.Trace("Started listening for life-cycle events on main app");

            // Logged only once, when the listener is first registered.
            L.Debug("[idfv] Identifier for Vendor: '%s'", delegate.idfv(application));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        L.Debug("========>  Activity Started: %s (tid: %d) =============================", activity.getLocalClassName(), activity.getTaskId());
        // When already in foreground this does nothing, so a second activity starting does not
        // clear firstActivityDidResume and does not restart the session.
        if (taskManager.onActivityStartedEventIndicatesAppGlobalEvent(activity)) {
            if (!inForeground) {
                inForeground = true;
                firstActivityDidResume = false;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        L.Debug("========>  Activity Resumed: %s (tid: %d) =============================", activity.getLocalClassName(), activity.getTaskId());
        if (taskManager.onActivityResumedEventIndicatesAppGlobalEvent(activity)) {
            // Example: activity A starts, so inForeground becomes true and firstActivityDidResume
            // false; A resumes, so the flag becomes true and a session starts; a later resume of
            // activity B fails this test and changes nothing.
            if (inForeground && !firstActivityDidResume) {
                firstActivityDidResume = true;
                appMovedToFOREGROUND();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        L.Debug("========>  Activity Paused: %s (tid: %d) =============================", activity.getLocalClassName(), activity.getTaskId());
        // The result is ignored; a pause never changes foreground state here.
        taskManager.onActivityPausedEventIndicatesAppGlobalEvent(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        L.Debug("========>  Activity Stopped: %s (tid: %d) =============================", activity.getLocalClassName(), activity.getTaskId());
        // An app-wide stop does not clear inForeground directly; it only schedules the 700 ms
        // check below.
        if (taskManager.onActivityStoppedEventIndicatesAppGlobalEvent(activity)) {
            // If 0.7sec later we are still in background, then we can safely set 'inBackground'.
            Callback callback = makeCallback(new CallbackHandler<Object>() {
                @Override
                public void onExecute(CallbackIdentifier identifier, Object userInfo) {
                    timerEventCallbackForReallyInBackgroundCheck(identifier, userInfo);
                }
            });

            // Because inForeground stays true during the wait, an activity started within these
            // 700 ms is not taken as a new foreground and the current session continues.
            Stage.stage().timer().timedCallAfterDelay(700, callback);
        }
    }

    /** Here we check if we are still 'inBackground': */
    private void timerEventCallbackForReallyInBackgroundCheck(CallbackIdentifier identifier, Object userInfo) {
        // If another activity came up meanwhile, nothing changes. Otherwise inForeground is
        // cleared so the next app-wide start counts as a new foreground.
        if (taskManager.currentTaskDidNotBootAnotherActivity()) {
            inForeground = false;
            appMovedToBACKGROUND();
        }
    }

    private void appMovedToFOREGROUND() {
        // The token marks a first launch only when both tests hold, e.g. first launch but
        // installed ten days ago gives false.
        boolean isFirstLaunch = delegate.isFirstLaunch(application);
        boolean installDateWithinTrackRange = delegate.installDateWithinFirstLaunchTrackRange(application);
        boolean isFirstLaunchInRange = (isFirstLaunch && installDateWithinTrackRange);

        // A new token is made on every foreground, even when opted out, so callbacks tied to the
        // previous token fail their equality checks from here on.
        sessionToken = new SessionToken(isFirstLaunchInRange);

        // start root cycles of the interested actors
        Stage.stage().logger().sessionDidCycle(sessionToken);
        CrashReporter.sessionDidBecomeActive();

        L.Info("========>   FOREGROUND   ========================================================");

        // Both per-session flags are cleared before any callback for the new token can arrive.
        sessionGotActiveByConfiguration = false;
        chunkUploaderFinishedThisSession = false;

        // Unconfigure uploaders in case they were still busy from a previous session.
        // By unconfiguring them, they should just resume their operation into this
        // new session. (Session recovery).
        Stage.stage().chunkUploader().unconfigure();
        Stage.stage().fileUploader().unconfigure();

        // Reevaluated on both foreground and background moves.
        Stage.stage().chunkUploader().notificationAcceptanceReevaluation();

        // When opted out the token exists but no session starts; didOptIn can later start one with
        // this token.
        if (!isOptedIn) {
            L.Info("End user opted out. Won't start session");
            return;
        }
        startSession();
    }

    private void appMovedToBACKGROUND() {
        L.Info("========>   BACKGROUND   ========================================================");

        //
        // Report the session state to modules (important for push notifications)
        //
        PushNotification.propagateSessionStateInactive();
        // The same MessageListFetcher class that is imported, written with its full name.
        io.repro.android.MessageListFetcher.getInstance().propagateSessionStateInactive();

        Stage.stage().chunkUploader().notificationAcceptanceReevaluation();
        Stage.stage().presenter().cancelAllCacheDownloadTasks();

        // Make already-parsed Push-Messages fire a new tracker event next time
        // we open the app (the user might have started a new campaign -- wihich
        // without having this feature could lead to double-tracking)
        if (sessionGotActiveByConfiguration) {
            PushNotification.clearAlreadyTrackedNotificationIDs();
        }

        // Only a configured, opted-in session waits for uploads and keeps its token until the
        // uploader callbacks clear it; every other case clears the token at once.
        if (sessionGotActiveByConfiguration && isOptedIn) {
            endSessionWithUploadingSessionData();
        } else {
            endSessionImmediately();
        }
    }

    /**
     * Called from appMovedToFOREGROUND and didOptIn with the current sessionToken. A configuration
     * later reaches mainConfigurationReceived, which ignores it unless its token equals the
     * current one.
     */
    private void startSession() {
        PushNotification.propagateSessionStateActive();
        io.repro.android.MessageListFetcher.getInstance().propagateSessionStateActive();

        Stage.stage().inAppMsg().notifyAboutSessionStartWithToken(sessionToken);

        //
        // Session recovery
        //
        if (application == null) {
            // Without an application only recovery is skipped; the session still starts.
            L.Assert("Can't recover session since application object was not for. Will skip session recovery.");
        } else {
            List<File> directoriesToRecover = delegate.createListOfSessionDirectoriesThatNeedRecovery(application);
            Stage.stage().fileUploader().trySessionRecoveryForDirectories(directoriesToRecover);
        }
        // Session start is tracked after recovery has been handed to the file uploader.
        Stage.stage().tracker().trackSessionStart(sessionToken);

        //
        // Start loading the session configuration
        //
        Stage.stage().configurator().enableWithSessionToken(sessionToken);
        // The configurator is enabled with the token before the reconfigure is forced.
        Stage.stage().configurator().forceImmediateReconfigure();
    }

    /**
     * sessionToken is deliberately left set here; fileUploaderFinishedUploadingForSession clears
     * it after both uploaders finish.
     */
    private void endSessionWithUploadingSessionData() {
        L.Trace("Will prolong app suspension because uploads are pending");

        //
        // End user session
        // * Session ends now
        // * Pending session data may still be uploading.
        //

        Stage.stage().configurator().disableAndUnconfigure();
        // Queued on the configurator after disableAndUnconfigure has been requested there.
        Stage.stage().configurator().appendDeferBlock(new Runnable() {
            @Override
            public void run() {
                Stage.stage().inAppMsg().resetTriggersAndDisable();
                RemoteConfigStorage.storage.resetFetchCycle();
                Stage.stage().tracker().trackSessionEnd();
            }
        });
    }

    private void endSessionImmediately() {
        L.Trace("Won't prolong app suspension because a configuration was never received.");

        //
        // End user session (without waiting for the Reply data upload)
        //

        final String tokenString = Objects.toString(sessionToken, "<NULL TOKEN>");
        // Both values are captured as finals because the deferred block may run after sessionToken
        // is nulled below or after isOptedIn has changed.
        final boolean isOptOut = !isOptedIn;

        Stage.stage().configurator().disableAndUnconfigure();
        Stage.stage().configurator().appendDeferBlock(new Runnable() {
            @Override
            public void run() {
                Stage.stage().inAppMsg().resetTriggersAndDisable();
                RemoteConfigStorage.storage.resetFetchCycle();
                // isOptOut is true when the user had opted out at the time the session ended.
                Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(isOptOut);
                L.Info("Repro suspended (not configured). Invalidating session token: '%s'", tokenString);
            }
        });

        // Unlike the upload path, the token is cleared right away, so any later uploader or
        // configuration signal for it is ignored.
        CrashReporter.sessionDidBecomeInactive();
        sessionToken = null;
    }

    @Override
    public void mainConfigurationReceived(SessionToken sToken, Configuration configuration) {
        // Protect against out-of-bound signals / from
        // the fast app-in_out-in uppercycle
        if (!Objects.equals(sessionToken, sToken)) {
            L.Trace("Out of bound configurator finished configuring. Ignoring");
            return;
        }

        // From here the configuration belongs to the current session.
        L.Debug("Received %s", configuration);

        // For an untrackable configuration sessionGotActiveByConfiguration stays false, so the
        // next background takes the immediate-end path.
        if (!configuration.getIsTrackable()) {
            L.Warn("Didn't start session because tracking has been disabled by the server");
            // Delete the session recovery data and block further events.
            Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(true);
            return;
        }

        // This flag sends the next background to the upload-and-wait path and makes it clear the
        // tracked push notification ids.
        sessionGotActiveByConfiguration = true;
        L.Trace("Will start session");

        CrashReporter.sessionGotConfigured(
                configuration.getInsightId(),
                configuration.getServerClockOffset(),
                configuration.isAllowDataCompression());

        //
        // Inject configuration into subsystems
        //
        Configuration.LoggerActorConfiguration loggerActorCfg = configuration.generateLoggerActorConfiguration();
        Stage.stage().logger().sessionDidConfigure(sessionToken, loggerActorCfg);

        Stage.stage().tracker().prepareSessionRecoveryMetadataWith(
                configuration.getServerClockOffset(),
                configuration.isAllowDataCompression());

        // The offset is added to epoch milliseconds, e.g. a local time of 1,000,000 with an offset
        // of 5,000 gives 1,005,000.
        Date currentReproDate = new Date(new Date().getTime() + configuration.getServerClockOffset());
        User user = UserProfile.getUser();
        user.setLastSessionDate(currentReproDate);
        user.setLocale();
        user.setTimeZone();

        SilverEggIntegration.setDomain(configuration.getSilverEggDomain());
        SilverEggIntegration.setMerchantId(configuration.getSilverEggMerchantId());

        // 同期的なPresenterに対してタイムアウト値を注入
        Stage.stage().presenter().setAuxiliaryContentDownloadTimeout(configuration.getImageDownloadTimeout());

        // Uses the token's range-checked first-launch flag fixed when the foreground began.
        Configuration.InAppMsgActorConfiguration inAppMsgCfg = configuration.generateInAppMsgActorConfiguration(sessionToken.isFirstLaunch());
        Stage.stage().inAppMsg().startLoadingCampaignsWith(inAppMsgCfg);

        RemoteConfigStorage.storage.handleReceivedRemoteConfig(configuration.getRemoteConfig());

        // One uploader configuration is built and given to both the chunk and file uploaders.
        Configuration.UploaderConfiguration fileUploaderCfg = configuration.generateUploaderConfigurationWithTokens(sessionToken);

        // FIXME: 構造が異なるUploaderConfigurationを、異なる型で受ければ
        Stage.stage().chunkUploader().reconfigureWith(fileUploaderCfg);
        Stage.stage().fileUploader().reconfigureWith(fileUploaderCfg);

        // ???: あまり意味がないかも
        Stage.stage().fileUploader().uploadAllPendingFiles();

        // 配信済み未保存のものについても、pushopenのトラッキングを行う
        // historyStorageのリビルドと直結するため、先に実行する必要がある
        // ???: 先に実行されている必要はある？
        PushNotification.trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved();

        // FIXME: ここでsessionTokenを見るのか??
        if (delegate.isFirstLaunch(application)) {
            // The first launch is marked before the range check, so only the first configured
            // session after install can track it; an install older than the range is still marked
            // but not tracked.
            delegate.markFirstLaunch(application);
            if (delegate.installDateWithinFirstLaunchTrackRange(application)) {
                Stage.stage().tracker().trackInternalEventFirstLaunch();
            } else { L.Debug("Didn't track first launch because install date is out of range."); }
        } else {
            L.Trace("This app already has been launched.");
        }
    }

    @Override
    public void chunkUploaderFinishedUploadingForSession(SessionToken sToken, boolean successfully) {
        // Protect against out-of-bound signals / from
        // the fast app-in_out-in uppercycle
        if (!Objects.equals(sessionToken, sToken)) {
            L.Trace("Out of bound CHUNK Uploader Finished Uploading. Ignoring");
            return;
        }
        // Lets the file uploader's completion end this session.
        chunkUploaderFinishedThisSession = true;

        L.Trace("CHUNK Uploader Finished Uploading. All chunks uploaded? '%s'", successfully ? "YES" : "NO");

        // If all chunks got uploaded successfully, we don't need to keep around
        // the data anymore, so regardless if the chunk uploader is still engaged,
        // or knows about this, we just trash it.
        if (successfully) {
            // Passes true to the tracker only when the user is opted out.
            Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(!isOptedIn);
        }

        // -> Gradually end the logger and wait for FileUploader to finish
        Stage.stage().logger().sessionEndGenerateLogFileAndResetCycleFor(sessionToken);
        Stage.stage().logger().appendDeferBlock(new Runnable() {
            @Override
            public void run() {
                Stage.stage().fileUploader().uploadAllPendingFiles();
            }
        });
    }

    @Override
    public void fileUploaderFinishedUploadingForSession(SessionToken sToken) {

        // Only finish the session once the chunk uploader has finished for this session.
        if (!chunkUploaderFinishedThisSession) {
            // A file-uploader signal that comes before the chunk uploader has finished is dropped
            // without logging.
            return;
        }

        // Protect against out-of-bound signals / from
        // the fast app-in_out-in uppercycle
        if (!Objects.equals(sessionToken, sToken)) {
            L.Trace("Out of bound FILE Uploader Finished Uploading. Ignoring");
            return;
        }

        // This is where a configured session ends: chunk and file uploaders have both finished for
        // the same token.
        CrashReporter.sessionDidBecomeInactive();
        L.Info("Repro suspended. Invalidating session token: '%s'", sessionToken.toString());

        // Later signals for this token are ignored; the next foreground creates a new one.
        sessionToken = null;
    }

    @Override
    public void didOptIn() {
        Log.v("OptInStatus: OPTOUT -> OPTIN");
        isOptedIn = true;
        Stage.stage().logger().startActiveLoggingFromCleanState();
        Stage.stage().tracker().unblockTracking();

        // A session starts only if foreground was entered while opted out, leaving a token without
        // a session; opting in while in background waits for the next foreground.
        if (inForeground && firstActivityDidResume) {
            if (sessionToken != null) {
                startSession();
            }
        }
    }

    @Override
    public void didOptOut() {
        Log.v("OptInStatus: OPTIN -> OPTOUT");
        isOptedIn = false;

        // Cleared so the next background takes the immediate-end path instead of waiting for
        // uploads.
        sessionGotActiveByConfiguration = false;

        // FIXME: これはいらないのかもしれない... Configurator -> FileUploader == RemoteConfigurationStorageOptInManagement 共通化
        Stage.stage().configurator().disableAndUnconfigure();

        Stage.stage().chunkUploader().resetAllPendingUploadsAndGiveUp();
        Stage.stage().fileUploader().resetAllPendingUploadsAndGiveUp();
        Stage.stage().inAppMsg().resetTriggersAndDisable();
        Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(true);
        RemoteConfigStorage.storage.forceReset(false);

        // Active logging stops after the other subsystems have been reset.
        Stage.stage().logger().resetAndStopActiveLogging();
    }

    // Delegate Interface --------------------------------------------------------------------------

    public interface ActorSystemMonitorDelegateInterface {
        /**
         * Called once, for the log line in startListeningForSystemEvents.
         */
        String idfv(Application application);
        /**
         * The returned directories go to the file uploader for session recovery.
         */
        List<File> createListOfSessionDirectoriesThatNeedRecovery(Application application);
        /**
         * Read both when the token is built and again after configuration.
         */
        boolean isFirstLaunch(Application application);
        /**
         * Called after the first configured session, so isFirstLaunch returns false from then on.
         */
        void markFirstLaunch(Application application);
        /**
         * Combined with isFirstLaunch to decide whether a first launch is tracked.
         */
        boolean installDateWithinFirstLaunchTrackRange(Application application);
    }

    // Default Delegate Implementation -------------------------------------------------------------

    static class ActorSystemMonitorDefaultDelegate implements ActorSystemMonitorDelegateInterface {
        @Override
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public List<File> createListOfSessionDirectoriesThatNeedRecovery(Application application) {
            // Lists whatever remains in the session recovery directory.
            return FileSystem.listFilesIn(Static.directorySessionRecovery(application));
        }

        /**
         * The preferences file name and the boolean key that records that a launch has already
         * happened.
         */
        private static final String RPR_SHARED_PREF_MASTER_KEY = "io.repro.tracking";
        private static final String RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY = "haveLaunched";

        @Override
        public boolean isFirstLaunch(Application application) {
            SharedPreferences sharedPreferences = application.getSharedPreferences(RPR_SHARED_PREF_MASTER_KEY, Context.MODE_PRIVATE);
            // A missing key reads as false, so a fresh install reports a first launch.
            return !sharedPreferences.getBoolean(RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY, false);
        }

        @Override
        public void markFirstLaunch(Application application) {
            SharedPreferences sharedPreferences = application.getSharedPreferences(RPR_SHARED_PREF_MASTER_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY, true);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so later reads in this process see true.
            editor.apply();
        }

        @Override
        public boolean installDateWithinFirstLaunchTrackRange(Application application) {
            Date installDate = getInstallDate(application);
            // A failed package lookup counts as out of range, so the first launch is marked but
            // not tracked.
            if (installDate == null) {
                L.Assert("installDate should not be null");
                return false;
            }

            Date now = new Date();
            // True only when the install lies strictly between seven days ago (604,800,000 ms) and
            // now, e.g. installed three days ago gives true, eight days ago false.
            return installDate.after(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7))
                    && installDate.before(now);
        }

        public Date getInstallDate(Application application) {
            PackageInfo packageInfo;
            try {
                // With flags 0 the package info still carries firstInstallTime, in epoch
                // milliseconds.
                packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                L.Warn("Failed to get install Date. error: ", e);
                return null;
            }
            return new Date(packageInfo.firstInstallTime);
        }
    }

}
