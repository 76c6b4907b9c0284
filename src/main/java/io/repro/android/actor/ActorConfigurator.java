/*
 * Fetches the SDK's main configuration for a session and passes it to the system monitor, retrying
 * with backoff after failures. A state field moves from DISABLED to CONFIGURING in
 * enableWithSessionToken, to CONFIGURED once a parsed configuration arrives, and back to DISABLED
 * in disableAndUnconfigure. The public reconfigure calls funnel into internalReconfigure, which
 * checks the state and every required input before it sends a JSON POST, or parses
 * Environment.localConfig directly when that is set. Replies carry a callback identifier that must
 * match the stored promise, and failures go to retry(), which arms a timer that calls
 * internalReconfigure again.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.ReproException;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestJsonPost;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.BinaryData;

import org.json.JSONException;
import org.json.JSONObject;

public class ActorConfigurator extends AbstractActor implements ActorConfiguratorInterface {
    /** Mockable delegate providing device values and the retry policy. */
    public interface ActorConfiguratorDelegateInterface {
        /** @returns IDFV string or <code>null</code> if not available yet */
        String getIDFV(Application application);
        /** @returns maximum retry attemps */
        long maxRetryCount();
        /** how long to wait before <retry_num>th retry */
        long retryWaitForFailedAttempt(int retryNum);
        /**
         * Returns the value sent as the "locale" request parameter.
         */
        String getSystemLocale(Application application);
    }

    /**
     * Supplies the device ID from DeviceID, allows five retries, and waits 1, 3, 5 and 15 seconds,
     * then 30 seconds for later retries.
     */
    static class ActorConfiguratorDefaultDelegate implements ActorConfiguratorDelegateInterface {
        @Override
        public String getIDFV(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public long maxRetryCount() {
            // retry() stops only when failedAttempts exceeds this value, so failures 1 to 5 each
            // schedule a retry and the sixth gives up: six attempts in all.
            return 5;
        }

        @Override
        public long retryWaitForFailedAttempt(int retryNum) {
            // retryNum is the failure count, starting at 1. The default branch covers 5 and above,
            // so the fifth retry waits 30000 ms.
            switch (retryNum) {
                case 1:
                    return 1000;
                case 2:
                    return 3000;
                case 3:
                    return 5000;
                case 4:
                    return 15000;
                default:
                    return 30000;
            }
        }

        @Override
        public String getSystemLocale(Application application) {
            return Static.locale(application);
        }
    }

    private enum ConfiguratorState {
        DISABLED,
        CONFIGURING,
        CONFIGURED,
    }

    private ActorConfiguratorDelegateInterface delegate;

    private ConfiguratorState state;
    private SessionToken sessionToken;
    /**
     * Counts failures since the last reset. unconfigure and softReconfigure set it back to zero.
     */
    private int failedAttempts;
    /**
     * Non-null while a configuration request is in flight. It holds the identifier that
     * validateNetworkCall matches against incoming replies.
     */
    private Promise<BinaryData> waitingOnNetworkResponsePromise;
    /**
     * Non-null while a backoff timer is pending. internalReconfigure starts nothing while this or
     * the network promise is set.
     */
    private Callback<Object> waitingOnRetryTimerPromise;

    // MARK: Services
    private String sdkApiAuthToken;
    private String userAnnotation;
    private Application application;

    /**
     * Must run before any other call, because internalReconfigure and retry read the delegate. The
     * actor starts disabled with an empty annotation.
     */
    @Override
    public void debut(ActorConfiguratorDelegateInterface delegate) {
        this.delegate = delegate;
        state = ConfiguratorState.DISABLED;
        userAnnotation = "";
    }

    @Override
    public void injectApplication(Application application) {
        this.application = application;
        // Replaces the empty annotation set in debut with the one loaded from the user profile.
        // This value is sent as "user_annotation".
        userAnnotation = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(application);
    }

    @Override
    public void setAPIToken(String token) {
        sdkApiAuthToken = token;
    }

    @Override
    public void userAnnotationHasChangedTo(String newValue) {
        userAnnotation = newValue;
    }

    @Override
    public void enableWithSessionToken(SessionToken sessionToken) {
        L.Trace("Enabled for session: %s", sessionToken);
        state = ConfiguratorState.CONFIGURING;
        this.sessionToken = sessionToken;
    }

    /**
     * Clears pending work and the failure count but leaves the state as it is.
     */
    private void unconfigure() {
        abortTimerPromise();
        abortNetworkPromise();
        failedAttempts = 0;
    }

    @Override
    public void disableAndUnconfigure() {
        L.Trace("Disable and Unconfigure");
        unconfigure();
        state = ConfiguratorState.DISABLED;
    }

    /** Call when something changed that requires a softer reconfiguration (e.g. more optimized
     *  timing). Configurator may choose not to do anything when appropriate */
    @Override
    public void softReconfigure() {
        L.Trace("Soft reconfigure");
        // If softConfigurate gets called after a configuration attempt has failed a few times, we
        // reset the counter and try again
        failedAttempts = 0;
        // Only the timer is cancelled. A pending backoff retry therefore runs at once, while a
        // request already in flight makes internalReconfigure return early.
        abortTimerPromise();
        internalReconfigure();
    }

    /** Call if configurator needs to be forced to reconfigure immediately. Will only do nothing when
     *  in disable state */
    @Override
    public void forceImmediateReconfigure() {
        L.Trace("Force reconfigure");

        // Also drops the in-flight request, so a new one is sent. A late reply to the old one
        // fails the identifier check in validateNetworkCall.
        unconfigure();
        // A configured session goes back to configuring, so the request is sent again.
        if (state == ConfiguratorState.CONFIGURED) {
            state = ConfiguratorState.CONFIGURING;
        }
        internalReconfigure();
    }

    private void abortTimerPromise() {
        if (waitingOnRetryTimerPromise != null) {
            waitingOnRetryTimerPromise.abort();
            waitingOnRetryTimerPromise = null;
        }
    }

    private void abortNetworkPromise() {
        if (waitingOnNetworkResponsePromise != null) {
            // Abort previous callback
            waitingOnNetworkResponsePromise.abort();
            waitingOnNetworkResponsePromise = null;
        }
    }

    /**
     * Every check returns without scheduling a retry. After any early return, a later reconfigure
     * call is needed to start again.
     */
    private void internalReconfigure() {
        // Check state
        if (state == ConfiguratorState.DISABLED) {
            L.Trace("Won't configure system. Configurator disabled");
            return;
        } else if (state == ConfiguratorState.CONFIGURED) {
            L.Trace("Won't configure system. Already configured");
            return;
        }

        // Check that token is set
        if (this.sdkApiAuthToken == null) {
            L.Trace("Repro token not set. Won't start configuration.");
            return;
        }

        // Check that app object was injected
        if (this.application == null) {
            L.Trace("Can't configure system. Never received application object");
            return;
        }

        // Check token
        if (this.sessionToken == null) {
            L.Trace("Session token not set. Won't start configuration.");
            return;
        }

        // Check IDFV
        String IDFV = delegate.getIDFV(this.application);
        // A null device ID ends the attempt without counting a failure or arming a timer.
        if (IDFV == null) {
            L.Assert("Failed to start configuration: Invalid IDFV");
            return;
        }

        // Check if there's already something waiting on callbacks
        if (waitingOnNetworkResponsePromise != null) {
            L.Trace("Won't reconfigure because waiting on configuration network callback");
            return;
        } else if (waitingOnRetryTimerPromise != null) {
            L.Trace("Won't reconfigure because waiting on configuration timer callback");
            return;
        }

        // Testing. Use local configuration file if present
        if (Environment.localConfig == null) {
            // Perform network request
            performNetworkRequestForConfiguration();
        } else {
            // With a local configuration, a parse failure goes to retry, and each timer firing
            // parses the same object again until the retry limit is reached.
            Log.i("Using local configuration (from: repro.config.json)");
            parseConfigurationResponse(Environment.localConfig);
        }
    }

    private void parseConfigurationResponse(JSONObject json) {
        try {
            // Any exception from building the Configuration counts as a failed attempt.
            final Configuration configuration = new Configuration(json, sdkApiAuthToken);
            configureSdkWithValidConfiguration(configuration);
        } catch (Exception e) {
            L.Warn("Failed to parse previously received configuration. Will retry. Reason: %s", e);
            retry();
        }
    }

    /**
     * CONFIGURED makes later reconfigure calls no-ops until enableWithSessionToken or
     * disableAndUnconfigure changes the state.
     */
    private void configureSdkWithValidConfiguration(Configuration configuration) {
        // We received valid and parsed configuration
        state = ConfiguratorState.CONFIGURED;
        // Not waiting on anything anymore
        abortTimerPromise();
        abortNetworkPromise();
        // Notify configurations are ready
        Stage.stage()
                .systemMonitor()
                .mainConfigurationReceived(sessionToken, configuration);
    }

    private void performNetworkRequestForConfiguration() {
        HttpNetworkRequest request;
        try {
            request = createNetworkRequestForConfiguration();
        } catch (ReproException e) {
            // A failure to build the request ends the attempt without a retry.
            L.Assert("Failed to create Configuration Request. Aborting", e);
            return;
        }
        // Perform network and wait for network to succeed or fail
        waitingOnNetworkResponsePromise = makePromise(
                new PromiseHandler<BinaryData>() {
                    @Override
                    public void onSuccess(CallbackIdentifier identifier, BinaryData value) {
                        receivedNetworkResponseFor(identifier, value);
                    }

                    @Override
                    public void onFailure(CallbackIdentifier identifier, Throwable error) {
                        receivedNetworkErrorFor(identifier, error);
                    }
                });
        // The promise is stored before the request is issued, so any callback can be matched
        // against it.
        Stage.stage().network().request(request, ActorNetwork.NetworkPriority.HIGH, waitingOnNetworkResponsePromise);
    }

    /**
     * Accepts a reply only if it belongs to the stored promise and the state is CONFIGURING.
     * Clearing the promise on success lets retry and internalReconfigure proceed.
     */
    private boolean validateNetworkCall(CallbackIdentifier identifier) {
        if (waitingOnNetworkResponsePromise == null) {
            L.Trace("Received out of sync network callback. Was not waiting anymore. Probably the session just ended");
            // Out of sync network reply. No longer waiting on this callback (eg ActorConfigurator
            // would have been unconfigured and set to .Disabled state).
            return false;
        } else if (!waitingOnNetworkResponsePromise.isIdentifiedBy(identifier)) {
            // Out of sync network reply. Was waiting on different callback
            L.Trace("Received out of sync network callback. Was waiting on different callback. Will ignore.");
            return false;
        }

        // Validate state
        // This should really not happen
        if (state != ConfiguratorState.CONFIGURING) {
            L.Assert("Received configuration with valid callbacks while not in configuring state.");
            return false;
        }

        // Reset waiting state
        waitingOnNetworkResponsePromise = null;

        return true;
    }

    private void receivedNetworkResponseFor(CallbackIdentifier identifier, BinaryData data) {
        if (!validateNetworkCall(identifier)) {
            return;
        }

        // Extract JSONObject
        JSONObject json;
        try {
            json = data.toJsonObject();
        } catch (JSONException e) {
            L.Error("Failed to parse config response to JSON: Invalid JSON. Will retry", e);
            retry();
            return;
        }

        // Check for valid json except if it's an error
        if (json.has("error")) {
            // An error response is not retried
            L.Error("Received error instead of configuration: '%s'", json.optString("error", "(non string error)"));
            // An "error" reply is not retried. The state stays CONFIGURING with nothing pending,
            // so a later reconfigure call can try again.
            return;
        }

        L.Trace("Received configuration. Will parse...");
        parseConfigurationResponse(json);
    }

    private void receivedNetworkErrorFor(CallbackIdentifier identifier, Throwable error) {
        if (!validateNetworkCall(identifier)) {
            return;
        }

        // Retry
        L.Error("Configurator received network error", error);
        retry();
    }

    private void retry() {
        // For example, after the third failure failedAttempts is 3. Since 3 is not above 5, the
        // default delegate waits 5000 ms.
        failedAttempts += 1;
        // Check if we're already over maximum retry count
        if (failedAttempts > delegate.maxRetryCount()) {
            L.Debug("Configuration request retry reached max of '%d' retries.", delegate.maxRetryCount());
            return;
        }
        // Start re-configure (with backoff time given according to retry count)
        long delayForRetry = delegate.retryWaitForFailedAttempt(failedAttempts);
        L.Debug("Configuration request retry '%d' out of '%d'. Next retry in %.1f sec.",
                failedAttempts, delegate.maxRetryCount(), (float) (delayForRetry / 1000.0));
        waitingOnRetryTimerPromise = makeCallback(new CallbackHandler<Object>() {
            @Override
            public void onExecute(CallbackIdentifier identifier, Object value) {
                timerEventCallbackEntry(identifier, value);
            }
        });
        // When the timer fires, timerEventCallbackEntry runs with this callback's identifier.
        Stage.stage().timer().timedCallAfterDelay(delayForRetry ,waitingOnRetryTimerPromise);
    }

    private void timerEventCallbackEntry(CallbackIdentifier identifier, Object data) {
        // Validate callback
        // There are a lot of possible reasons that lead to invalid callbacks, e.g. if the session
        // has ended, the configurator was disabled. Just ignore in this case.
        if (waitingOnRetryTimerPromise == null || !waitingOnRetryTimerPromise.isIdentifiedBy(identifier)) {
            L.Trace("Out of sync configurator timer call detected. Ignoring.");
            return;
        }

        // Must be cleared before internalReconfigure, which refuses to start while a timer promise
        // is set.
        waitingOnRetryTimerPromise = null;

        // Start re-configuration
        internalReconfigure();
    }

    /**
     * Builds the JSON body for the configuration POST from the token, device and locale values,
     * the annotation and the session's first-launch flag.
     */
    private HttpNetworkRequest createNetworkRequestForConfiguration() throws ReproException {
        if (sdkApiAuthToken == null) {
            L.Assert("API token should never be nil when creating a configuration request");
            return null;
        }

        String idfv = delegate.getIDFV(this.application);

        try {
            final JSONObject params = new JSONObject();
            params.put("token", sdkApiAuthToken);
            params.put("os", "android");
            params.put("sdk_version", Static.reproVersion());
            // A missing device ID is sent as an empty string. internalReconfigure has already
            // rejected a null one before reaching here.
            params.put("idfv", idfv != null ? idfv : "");
            params.put("device", Static.device());
            params.put("os_version", Static.osVersionString());
            params.put("locale", delegate.getSystemLocale(this.application));
            params.put("user_annotation", userAnnotation);
            // sessionToken is non-null here because internalReconfigure checks it before sending.
            params.put("is_first_launch", sessionToken.isFirstLaunch());
            L.Debug("Start configuration (retry: %d)", failedAttempts);
            L.Trace("Parameters: %s", params.toString(4));
            return new HttpNetworkRequestJsonPost(Static.endpoint_configuration(), params);
        } catch (JSONException e) {
            L.Assert("Creating json for configuration request should never fail.", e);
            return null;
        }
    }
}
