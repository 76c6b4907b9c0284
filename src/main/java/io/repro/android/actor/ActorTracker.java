/*
 * Turns tracking requests into events and routes each one by tracker state. While tracking is
 * blocked an event is dropped. While no session token is set it is held in memory. Otherwise it
 * goes to the logger, in-app message and chunk uploader components and is written into a
 * per-session recovery directory. trackSessionStart installs the token, creates a recovery
 * directory through the delegate, and sends the held events plus the session-start event as one
 * upload cycle; trackSessionEnd routes the end event and clears the token. debut must run before
 * any other call, and injectApplication must run before a session starts for recovery and push
 * status to work.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.L;
import io.repro.android.PushNotification;
import io.repro.android.StandardEventBundler;
import io.repro.android.Static;
import io.repro.android.actor.util.DateUtil;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.EventProtocol.EventType;
import io.repro.android.tracking.EventValidator;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActorTracker extends AbstractActor implements ActorTrackerInterface {

    /**
     * Performs every file-system operation and the push-enabled check. It is set only in debut and
     * is never null-checked, so tracking calls made before debut fail.
     */
    private ActorTrackerDelegateInterface delegate;

    /**
     * Needed to create the recovery directory and to query push status. While it is null, sessions
     * start without recovery and push_enabled is reported as false.
     */
    private Application application;

    /**
     * Events that arrive while no session token is set. trackSessionStart flushes them in arrival
     * order ahead of the session-start event. stopTracking and
     * deleteRecoveryDataAndBlockIncomingEvents replace the list, which discards the held events.
     */
    private ArrayList<EventProtocol> backgroundEvents;

    /**
     * Set by trackSessionStart and cleared by trackSessionEnd or a delete. Whether it is null
     * decides between pretracking and live tracking.
     */
    private SessionToken sessionToken;

    /**
     * When true, every routed event and every session-start event is dropped. Only
     * deleteRecoveryDataAndBlockIncomingEvents and unblockTracking change it.
     */
    private boolean blockAllTracking;

    /**
     * Created together with the directory at session start and nulled together by giveUpOnRecovery
     * or a delete. Recovery writes return early while the directory is null.
     */
    private RecoveryMetadata recoveryMetadata;
    private File recoveryDirectory;


    /**
     * Isolates side effects so they can be replaced. A false return from any of the three write
     * methods makes the tracker abandon recovery for the session, while the result of
     * forceRemoveRecoverySessionDirectory is ignored.
     */
    public interface ActorTrackerDelegateInterface {

        boolean forceRemoveRecoverySessionDirectory(File recoverySessionDirectory);

        /**
         * Returns null when the directory cannot be made, and the session then runs without
         * recovery files.
         */
        File createRecoverySessionDirectory(Application application);

        boolean writeEventToFile(File eventFile, EventProtocol event);

        boolean writeMetadataToFile(File metadataFile, RecoveryMetadata metadata);

        boolean writeContextToFile(File contextFile, JSONObject context);

        boolean pushNotificationEnabledCheck(Application application);
    }


    @Override
    public void debut(ActorTrackerDelegateInterface delegate) {
        this.delegate = delegate;
        backgroundEvents = new ArrayList<EventProtocol>();
    }


    @Override
    public void injectApplication(Application application) {
        this.application = application;
    }


    @Override
    public void deleteRecoveryDataAndBlockIncomingEvents(boolean blockIncomingEvents) {
        L.Trace("Will stop tracking and delete recovery data");

        if (recoveryDirectory != null)
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);

        recoveryDirectory = null;
        recoveryMetadata = null;
        sessionToken = null;

        backgroundEvents = new ArrayList<EventProtocol>();
        blockAllTracking = blockIncomingEvents;
    }


    @Override
    public void unblockTracking() {
        blockAllTracking = false;
    }


    /**
     * The token is stored before any check, so the session counts as active even when no recovery
     * directory can be made. Events are then tracked live, just without recovery files.
     */
    private void switchToNewSessionWithToken(SessionToken sessionToken) {
        this.sessionToken = sessionToken;
        L.Trace("Will start new Session with ID: '%s'", sessionToken.sessionId());

        if (application == null) {
            L.Error("Could not create session recovery dir. Application opject never received.");
            return;
        }

        recoveryDirectory = delegate.createRecoverySessionDirectory(application);
        if (recoveryDirectory == null) {
            L.Warn("Could not create session recovery dir. This session won't be able to be recovered if chunk uploading fails.");
            return;
        }

        // Fresh metadata per session. prepareSessionRecoveryMetadataWith fills in its clock offset
        // and compression flag later.
        recoveryMetadata = new RecoveryMetadata();
    }


    @Override
    public void trackPushNotificationWithId(String reproPushId) {
        // internal event
        Map<String, Object> props = Collections.singletonMap("repro", (Object)reproPushId);
        // The push ID travels under the single property key "repro"; unlike the overload below, no
        // time is passed to the event factory.
        L.Info("Push Notification track event for ID: '%s'", reproPushId);

        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalOpenedPushNotification, props));
    }


    @Override
    public void trackPushNotificationWithId(String reproPushId, Date trackedTime) {
        // internal event
        Map<String, Object> props = Collections.singletonMap("repro", (Object)reproPushId);
        L.Info("Push Notification track event for ID: '%s'", reproPushId);

        // Same as the overload above except that trackedTime is handed to the event factory as a
        // fixed time.
        distributeEventDependingOnTrackerState(
            Event.createEventWithFixedTime(EventType.EventTypeInternalOpenedPushNotification, props, trackedTime));
    }


    @Override
    public void trackSessionStart(SessionToken sessionToken) {
        // Switching happens before the block check, so even a blocked tracker holds a token and a
        // recovery directory after this call.
        switchToNewSessionWithToken(sessionToken);

        // Push status is read once per session start and sent as push_enabled.
        Boolean isEnabled = getPushNotificationEnabledStatus();
        Map<String, Object> userProperties = Collections.singletonMap("push_enabled", (Object)isEnabled);

        Event event = Event.createEventWithType(
            EventType.EventTypeInternalSessionStart,
            userProperties);

        // Returning here leaves the pretracked list untouched.
        if (blockAllTracking) {
            L.Debug("Blocked tracking of event: %s", event);
            return;
        }

        // Pretracked events are recorded and persisted before the session-start event, which keeps
        // their order. Unlike live events, they are not passed to the in-app message component.
        for (EventProtocol backgroundEvent : backgroundEvents) {
            L.Debug("Track pretracked background event: %s", backgroundEvent);
            Stage.stage().logger().addOccurredEvent(backgroundEvent);
            preserveEventForRecovery(backgroundEvent);
        }

        L.Debug("Track event: %s", event);
        Stage.stage().logger().addOccurredEvent(event);
        preserveEventForRecovery(event);

        // For example, pretracked events A and B give the cycle list [A, B, session start]. The
        // uploader receives this very list object, so a new list is allocated afterwards instead
        // of clearing it.
        backgroundEvents.add(event);
        Stage.stage().chunkUploader().startCycleWithEvents(backgroundEvents);
        backgroundEvents = new ArrayList<EventProtocol>();
    }


    @Override
    public void trackSessionEnd() {

        // Without an active session the end event is only pretracked, and stopTracking then
        // discards it with everything else held.
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalSessionEnd));

        L.Trace("Session track cycle ended for session: %s", Objects.toString(sessionToken, "<NULL TOKEN>"));
        stopTracking();
    }


    /**
     * Only the token and the pretracked list are reset. The recovery directory and metadata fields
     * keep their values.
     */
    private void stopTracking() {
        L.Trace("Will stop tracking");
        sessionToken = null;
        backgroundEvents = new ArrayList<EventProtocol>();
    }


    @Override
    public void trackInAppMessageWasPresented(InAppMessageProtocol msg, Map<String, Object> customProps) {

        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalInAppMsgPresented, customProps, null, msg.getMetadata())
        );
    }


    @Override
    public void trackInAppMessageWasDismissed(InAppMessageProtocol msg, String buttonId) {

        // Collections.singletonMap accepts a null value, so a dismissal without a button still
        // carries the clicked_button_id key.
        Map<String, Object> clickProp = Collections.singletonMap("clicked_button_id",
            (Object)buttonId);

        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalInAppMsgDismissed, clickProp, null, msg.getMetadata())
        );
    }


    @Override
    public void trackInAppMessageCustomCallToActionEvent(InAppMessageProtocol msg, String actionName) {
        L.Debug("InApp Message custom extra event was tracked. MsgID: '%s', event: '%s'", msg.getId(), actionName);

        // An in-app message's custom call to action is tracked as a custom event carrying the
        // in_app_message_id property of the message
        Map<String, Object> props = Collections.singletonMap("in_app_message_id", (Object)msg.getId());
        // Because it goes through trackCustomEvent, the action name is trimmed and validated like
        // any custom event and can be rejected.
        trackCustomEvent(actionName, props);
    }


    @Override
    public void trackCustomEvent(String name, Map<String, Object> properties) {
        // Trimming happens before validation, so a name that is valid only after trimming is
        // accepted. A null name cannot get past the equals call.
        String originalEventName = name;
        name = WhitespaceRemover.remove(originalEventName, WhitespaceRemover.TargetType.CustomEventName);
        if (!(originalEventName.equals(name))) {
            L.Warn("Event name '%s' prefix & postfix white spaces will be trimmed to: '%s'", originalEventName, name);
        }

        Event event = Event.createCustomEventWithName(name, properties);

        // Validation runs on the built event. A rejected event is logged and dropped, never
        // pretracked.
        EventValidator validator = new EventValidator(event.getName(), event.getProperties(), event.getExtras());
        if (!validator.validateCustomEvent()) {
            L.Error("Didn't track custom event '%s'. Reason: %s", name, validator.getErrorMessage());
            return;
        }

        distributeEventDependingOnTrackerState(event);
    }


    @Override
    public void trackStandardEvent(StandardEventBundler.StandardEventBundle bundle) {
        Event event = Event.createStandardEventWithType(bundle.type, bundle.properties, bundle.extras);

        EventValidator validator = new EventValidator(event.getName(), event.getProperties(), event.getExtras());
        // Same flow as for custom events but with the standard-event rules; only the validator's
        // message is logged.
        if (!validator.validateStandardEvent()) {
            L.Error(validator.getErrorMessage());
            return;
        }

        distributeEventDependingOnTrackerState(event);
    }


    @Override
    public void trackInternalEventFirstLaunch() {
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalFirstLaunch));
    }


    @Override
    public void trackInternalEventGetRemoteConfigWithProperties(Map<String, Object> evtProperties) {
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalRemoteConfigActivated, evtProperties));
    }


    @Override
    public void trackInternalEventSetUserProfileForKey(final String key,
                                                       final String typeName,
                                                       final Object value) {
        trackInternalEventChangeUserProfileSet(key, typeName, value, false);
    }


    @Override
    public void trackInternalEventSetIfAbsentUserProfileForKey(final String key,
                                                       final String typeName,
                                                       final Object value) {
        trackInternalEventChangeUserProfileSet(key, typeName, value, true);
    }


    /**
     * Each profile update gets a fresh random request_id, so two identical calls still yield
     * distinguishable events. ifAbsent selects "set_if_absent" over "set".
     */
    private void trackInternalEventChangeUserProfileSet(final String key,
                                                             final String typeName,
                                                             final Object value,
                                                             final boolean ifAbsent)
    {
        // An anonymous HashMap subclass filled by an instance initializer. Since HashMap allows
        // null values, a null value is sent as a null entry.
        Map<String, Object> evtProperties = new HashMap<String, Object>() {{
                put("request_id", UUID.randomUUID().toString());
                put("update_command", ifAbsent ? "set_if_absent" : "set"  );
                put("key", key);
                put("type", typeName);
                put("value", value);
            }};
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, evtProperties));
    }


    @Override
    public void trackInternalEventDeleteUserProfileForKey(final String key) {
        // A delete carries only request_id, update_command and key, with no type or value.
        Map<String, Object> evtProperties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", "delete"  );
            put("key", key);
        }};
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, evtProperties));
    }


    @Override
    public void trackInternalEventIncrementUserProfileForKey(String key, String typeName, Number incrementValue, Number returnedResult) {
        trackInternalEventChangeUserProfileIncDec(key, typeName, incrementValue, returnedResult, "increment");
    }


    @Override
    public void trackInternalEventDecrementUserProfileForKey(String key, String typeName, Number decValue, Number returnedResult) {
        trackInternalEventChangeUserProfileIncDec(key, typeName, decValue, returnedResult, "decrement");
    }


    private void trackInternalEventChangeUserProfileIncDec(final String key,
                                                                final String typeName,
                                                                final Number value,
                                                                final Number computedResult,
                                                                final String command)
    {
        // command is "increment" or "decrement" from the two public callers. value is the delta,
        // and client_computed_value is the result the caller passed, e.g. value 2 with result 7.
        Map<String, Object> evtProperties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", command );
            put("key", key);
            put("type", typeName);
            put("value", value);
            put("client_computed_value", computedResult);
        }};
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, evtProperties));
    }


    @Override
    public void setRecoveryChunkContext(JSONObject sessionContext) {
        // With no recovery directory this is a no-op. A failed write abandons recovery for the
        // whole session.
        if (recoveryDirectory == null)
            return;

        File contextFile = new File(
            recoveryDirectory,
            Static.fileName_RecoveryContext());

        boolean writeSuccess = delegate.writeContextToFile(contextFile, sessionContext);
        if (!writeSuccess)
            giveUpOnRecovery();
    }


    @Override
    public void prepareSessionRecoveryMetadataWith(long serverClockOffset, boolean useCompression) {
        // Needs both the directory and the metadata. The offset and compression flag are set on
        // the metadata object, which is then written under the fixed metadata file name.
        if (recoveryDirectory == null || recoveryMetadata == null)
            return;

        recoveryMetadata.setServerClockOffset(serverClockOffset);
        recoveryMetadata.setShouldUseCompression(useCompression);

        File metadataFile = new File(
            recoveryDirectory,
            Static.fileName_RecoveryMetadata());

        boolean writeSuccess = delegate.writeMetadataToFile(metadataFile, recoveryMetadata);
        if (!writeSuccess)
            giveUpOnRecovery();
    }


    @Override
    public void trackInternalEventLinkLineId(String lineUserId, String lineChannelId) {
        // Link and unlink send the same two properties and differ only in event type.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("line_provided_user_id", lineUserId);
        props.put("line_provided_channel_id", lineChannelId);
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalLinkLineId, props));
    }


    @Override
    public void trackInternalEventUnlinkLineId(String lineUserId, String lineChannelId) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("line_provided_user_id", lineUserId);
        props.put("line_provided_channel_id", lineChannelId);
        distributeEventDependingOnTrackerState(
            Event.createEventWithType(EventType.EventTypeInternalUnlinkLineId, props));
    }


    private void distributeEventDependingOnTrackerState(EventProtocol event) {

        // Blocking takes precedence over pretracking, so a blocked event is never kept for a later
        // session.
        if (blockAllTracking) {
            L.Debug("Blocked tracking of event: %s", event);
            return;

        } else if (sessionToken == null) {

            // Session not active, pretrack event

            L.Trace("Session not active, will pretrack event in memory: %s", event);
            backgroundEvents.add(event);
            return;
        }

        // Live events go to the logger and the in-app message component first, then are persisted,
        // then handed to the uploader.
        L.Debug("Tracked: %s", event);
        Stage.stage().logger().addOccurredEvent(event);
        Stage.stage().inAppMsg().informAboutEvent(event);

        preserveEventForRecovery(event);

        // The session-end event closes the current upload cycle; every other live event is
        // uploaded within it.
        if (event.getEventType() == EventType.EventTypeInternalSessionEnd) {
            Stage.stage().chunkUploader().endCycleWithEvent(event);
        } else {
            Stage.stage().chunkUploader().uploadInCycleEvent(event);
        }
    }


    private void preserveEventForRecovery(EventProtocol event) {
        if (recoveryDirectory == null)
            return;

        // The name has the form event_<timestamp to the millisecond>_<random UUID>.json, so two
        // events with the same timestamp still get distinct files.
        String fileName = String.format("event_%s_%s.json",
            DateUtil.toyyyyMMddHHmmssSSSString(event.getTimeStamp()),
            UUID.randomUUID().toString()
        );

        File eventFile = new File(recoveryDirectory, fileName);
        boolean writeResult = delegate.writeEventToFile(eventFile, event);
        if (!writeResult) {
            L.Error("Failed to store event '%s' to disk. This session won't be recoverable.", event);
            giveUpOnRecovery();
            return;
        }

        // The event is linked to its file only after a successful write. After a failure the event
        // is still tracked, but with no backing file.
        event.linkWithCorrespondingEventFile(eventFile);
    }


    private void giveUpOnRecovery() {
        L.Warn("File system operation for session recovery failed. This is no problem as long as an internet connection is available.");

        // Nulling both fields afterwards makes every later recovery write a no-op until the next
        // session start creates a new directory.
        if (recoveryDirectory != null)
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);

        recoveryMetadata = null;
        recoveryDirectory = null;
    }


    private boolean getPushNotificationEnabledStatus() {

        if (application == null) {
            L.Warn("Can't determine push notification enabled status. Application object never received. Defaulting to 'false'");
            return false;
        }

        return delegate.pushNotificationEnabledCheck(application);
    }


    /**
     * Default implementation backed by FileSystem, JsonUtil and PushNotification. Each write
     * method catches its JSON and I/O exceptions and returns false instead of throwing.
     */
    static class ActorTrackerDefaultDelegate implements ActorTrackerDelegateInterface {


        @Override
        public boolean forceRemoveRecoverySessionDirectory(File recoverySessionDirectory) {
            return FileSystem.remove(recoverySessionDirectory);
        }


        @Override
        public File createRecoverySessionDirectory(Application application) {
            // The directory name is session_ plus the current time to the millisecond, placed
            // under the application's session recovery directory.
            String recoverySessionName = "session_" + DateUtil.toyyyyMMddHHmmssSSSString(new Date());
            File recoverySessionDirectory = new File(
                Static.directorySessionRecovery(application),
                recoverySessionName
            );

            boolean success = FileSystem.mkdir(recoverySessionDirectory);
            if (!success) {
                L.Error("Failed to create session directory at '%s'", recoverySessionDirectory);
                return null;
            }
            return recoverySessionDirectory;
        }


        @Override
        public boolean writeEventToFile(File eventFile, EventProtocol event) {
            try {
                JSONObject jsonProps = event.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(jsonProps, eventFile);
                return true;
            } catch (JSONException jsEx) {
                // An encoding failure is logged through L.Assert, apart from write failures, which
                // are logged as errors.
                L.Assert("Failed to create archivable JSON for event: " + event.toString(), jsEx);
                return false;
            } catch (IOException writeException) {
                L.Error("Failed to write archive event to disk.", writeException);
                return false;
            }
        }


        @Override
        public boolean writeMetadataToFile(File metadataFile, RecoveryMetadata metadata) {
            try {
                JSONObject jsonProps = metadata.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(jsonProps, metadataFile);
                return true;
            } catch (JSONException jsEx) {
                L.Assert("Failed to create archivable JSON for recovery metadata: " + metadata.toString(), jsEx);
                return false;
            } catch (IOException writeException) {
                L.Error("Failed to write archive recovery metadata to disk.", writeException);
                return false;
            }
        }


        @Override
        public boolean writeContextToFile(File contextFile, JSONObject context) {
            try {
                // The context is written as given, so only I/O failures can occur here.
                JsonUtil.writeJsonObjectToFile(context, contextFile);
                return true;
            } catch (IOException writeException) {
                L.Error("Failed to write archive context to disk.", writeException);
                return false;
            }
        }


        @Override
        public boolean pushNotificationEnabledCheck(Application application) {
            return PushNotification.areNotificationsEnabled(application);
        }
    }
}
