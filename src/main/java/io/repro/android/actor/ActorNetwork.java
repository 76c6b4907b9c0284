/*
 * Runs HTTP requests for the actor while capping how many run at once and queuing the rest. A
 * request is checked for an HTTP URL, then either started at once or queued, with high priority at
 * the front of the queue and normal at the back. Each started request runs on a thread outside the
 * actor queue, which opens the connection, sends the body, reads the response and settles the
 * promise. Every finished request, success or failure, lowers the running count and starts the
 * first queued task. A timer-based watchdog rejects the promise and interrupts the worker thread
 * if the connection's own timeouts do not end the request.
 */
package io.repro.android.actor;

import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.BinaryData;
import io.repro.android.util.SSLSocketFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class ActorNetwork extends AbstractActor implements ActorNetworkInterface
{
    private ActorNetworkDelegateInterface delegate;
    /**
     * Number of connections started and not yet finished. It goes up in startNetworkConnection and
     * down once per finished request in cycleDownloadTasks.
     */
    private int runningTasks;
    private LinkedList<PendingNetworkTask> pendingNetworkTasks; // We use this as a FIFO
    /**
     * Keyed by a random UUID per running request. An entry present when the watchdog timer fires
     * marks a request that has not yet unregistered.
     */
    private Map<UUID,RunningNetworkTask> timeoutWatchdogTargets; // Map to store objects for watchdog timeouts

    public enum NetworkPriority { NORMAL, HIGH }

    private static class PendingNetworkTask {
        public HttpNetworkRequest request;
        public Promise<BinaryData> promise;

        public PendingNetworkTask(HttpNetworkRequest request, Promise<BinaryData> promise)
        {
            this.request = request;
            this.promise = promise;
        }
    }

    public static class RunningNetworkTask {
        public Thread blockingActiveThread;
        public Promise<BinaryData> promise;

        public RunningNetworkTask(Thread th, Promise<BinaryData> promise) {
            this.blockingActiveThread = th;
            this.promise = promise;
        }
    }

    public interface ActorNetworkDelegateInterface
    {
        int maxSimultaneousNetworkConnections();
        int timeoutForNetworkConnection();
        long secondLevelWatchdogTimeoutAdditionToNormalTimeout();
    }

    /**
     * Must run before request, because the queue, the map and the delegate used there are only set
     * up here.
     */
    public void debut(ActorNetworkDelegateInterface theDelegate)
    {
        this.delegate = theDelegate;
        this.pendingNetworkTasks = new LinkedList<>();
        this.timeoutWatchdogTargets = new HashMap<>();
        this.runningTasks = 0;
    }

    /* ================================================================================================================
     * Actor
     * ================================================================================================================ */

    private void startNetworkConnection(final HttpNetworkRequest request, final Promise<BinaryData> promise) {
        // The delegate's timeout is read on the actor side before going async. The same value
        // drives the connect and read timeouts and the base of the watchdog delay.
        final int timeout = delegate.timeoutForNetworkConnection();

        // Go async.
        runningTasks += 1;
        exitActorQueue(new Runnable() {
            @Override
            public void run() {
                final UUID requestIdentifier = UUID.randomUUID();

                L.Trace("Connecting to: %s  (%s)", request.getRequestUrl(), requestIdentifier);
                // The current worker thread is stored so the watchdog can interrupt it. The read
                // and write loops below check that interrupt between chunks.
                RunningNetworkTask task = new RunningNetworkTask(Thread.currentThread(), promise);
                // The watchdog is registered before the connection starts and removed after it
                // ends. A request that finishes first is no longer in the map when the timer
                // fires.
                Stage.stage().network().registerSecurityTimeout(requestIdentifier, task, timeout);
                doNetworkConnection();
                Stage.stage().network().unregisterSecurityTimeout(requestIdentifier, task);
                L.Trace("Disconnected: %s  (%s)", request.getRequestUrl(), requestIdentifier);
            }

            private void doNetworkConnection() {
                HttpURLConnection connection = null;
                try {
                    connection = createConnectionFromRequest(request, timeout);
                    BinaryData binaryData = trafficHandler(request, connection);
                    Stage.stage().network().networkResponseSuccess(promise, binaryData);
                } catch (Throwable e) {
                    // Any Throwable, including the ClassCastException from a non-HTTP connection,
                    // goes to the failure path so the promise is settled and the running count
                    // still drops.
                    Stage.stage().network().networkResponseFailure(promise, e);
                } finally {
                    // The connection is disconnected whether the exchange succeeded or threw.
                    if(connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    @ActorOnly
    public void registerSecurityTimeout(final UUID networkRequestIdentifier, RunningNetworkTask task, long timeoutMillis) {
        timeoutWatchdogTargets.put(networkRequestIdentifier, task);

        // The callback captures only the identifier and looks the task up when it fires. A request
        // that unregistered in the meantime is skipped without effect.
        Callback watchdogTimerCallback = makeCallback(new CallbackHandler<Object>() {
            @Override
            public void onExecute(CallbackIdentifier ci, Object object) {
                RunningNetworkTask runningTask = timeoutWatchdogTargets.get(networkRequestIdentifier);
                if (runningTask != null) {
                    TimeoutException e = new TimeoutException("Network watchdog timeout reached (Network library timeout failed)");
                    runningTask.promise.rejectWithError(e);
                    runningTask.blockingActiveThread.interrupt();
                }
            }
        });
        // The watchdog fires after the normal timeout plus an extra margin. With the default
        // delegate that is 15000 + 5000 = 20000 ms, so the connection's own timeouts get the first
        // chance to end the request.
        long tm = timeoutMillis + delegate.secondLevelWatchdogTimeoutAdditionToNormalTimeout();
        Stage.stage().timer().timedCallAfterDelay(tm, watchdogTimerCallback);
    }

    @ActorOnly
    public void unregisterSecurityTimeout(UUID networkRequestIdentifier, RunningNetworkTask task)
    {
        RunningNetworkTask removeObject = timeoutWatchdogTargets.remove(networkRequestIdentifier);
        // A missing entry is only logged and causes no other action.
        if(removeObject == null) {
            L.Warn("Did not find associated watchdog thread in network connection timeout map for: " + networkRequestIdentifier.toString());
        }
    }

    public void networkResponseSuccess(Promise<BinaryData> promise, BinaryData binaryData) {
        promise.fulfill(binaryData);
        cycleDownloadTasks();
    }

    public void networkResponseFailure(Promise<BinaryData> promise, Throwable e) {
        // The error is rethrown so each type gets its own log label. Every branch rejects the
        // promise with the same error. SocketTimeoutException is an IOException and must stay
        // ahead of the IOException catch to keep its own branch.
        try {
            throw e;
        } catch (final SocketTimeoutException stex) {
            L.Error("NET SocketTimeoutException", stex);
            promise.rejectWithError(stex);
        } catch (final TimeoutException tex) {
            L.Error("NET TimeoutException", tex);
            promise.rejectWithError(tex);
        } catch (final IOException ioex) {
            L.Error("NET IOException", ioex);
            promise.rejectWithError(ioex);
        } catch (final IllegalStateException isex) {
            L.Error("NET IllegalStateException", isex);
            promise.rejectWithError(isex);
        } catch (final ClassCastException ccex) {
            L.Error("NET ClassCastException", ccex);
            promise.rejectWithError(ccex);
        } catch (Throwable throwable) {
            L.Error("NET ???Exception", throwable);
            promise.rejectWithError(throwable);
        }
        cycleDownloadTasks();
    }

    /**
     * Each finished request frees one slot and starts at most one queued task. That task's start
     * adds one back, so the running count stays at or below the delegate's maximum.
     */
    private void cycleDownloadTasks() {
        runningTasks -= 1;

        // Request waiting requests
        PendingNetworkTask waitingRequestTask = pendingNetworkTasks.pollFirst();
        if (waitingRequestTask != null) {
            this.startNetworkConnection(waitingRequestTask.request, waitingRequestTask.promise);
        }
    }

    /* ================================================================================================================
     * Actor API
     * ================================================================================================================ */

    public void request(final HttpNetworkRequest request, final NetworkPriority priority, final Promise<BinaryData> promise) {
        try {
            request.validateIsHttpUrl();
        } catch(IllegalArgumentException e) {
            // An invalid URL settles the promise at once without taking a slot or entering the
            // queue.
            promise.rejectWithError(e); // Won't do network connections for wrong urls
            return;
        }

        // Under the limit the request starts directly. With the default maximum of 4, a fifth
        // request made while four run is queued.
        if (runningTasks < delegate.maxSimultaneousNetworkConnections()) {
            this.startNetworkConnection(request, promise);
            return;
        }

        // High priority goes to the front of the queue, so it runs before any waiting normal
        // request. Among several high-priority requests, the latest one is taken first.
        if(priority == NetworkPriority.HIGH) {
            this.pendingNetworkTasks.addFirst(new PendingNetworkTask(request, promise));
        }
        else {
            this.pendingNetworkTasks.addLast(new PendingNetworkTask(request, promise));
        }
    }

    /* ================================================================================================================
     * Actor-Helpers
     * ================================================================================================================ */

    public static BinaryData trafficHandler(HttpNetworkRequest request, HttpURLConnection connection) throws IOException, TimeoutException
    {
        // The body is sent only when the request has one and the connection was opened for output.
        // createConnectionFromRequest sets the latter from the same hasRequestBody check.
        if (request.hasRequestBody() && connection.getDoOutput()) {
            InputStream is = request.getRequestBody();
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());

            byte[] buff = new byte[8192];
            for(;;) {
                int read = is.read(buff);
                if (read == -1) break;

                // The interrupt flag is checked between 8192-byte chunks. A watchdog interrupt
                // closes both streams and becomes a TimeoutException rather than continuing the
                // upload.
                if (Thread.currentThread().isInterrupted() == false) {
                    os.write(buff, 0, read);
                } else {
                    L.Trace("Network thread got interrupted P1");
                    try { is.close(); } catch (IOException ioex) { L.Error("IO-close exception after timeout watchdog interrupted network thread (InputSteam.close() p1)", ioex); }
                    try { os.close(); } catch (IOException ioex) { L.Error("IO-close exception after timeout watchdog interrupted network thread (OutputSteam.close())", ioex); }
                    throw new TimeoutException("Internal watchdog timeout will cancel network thread. (writing) (Network library timeout failed!)");
                }
            }

            try { is.close(); } catch (IOException ioex) { L.Error("IO-close exception after network write did complete (InputSteam.close() p2)", ioex); }
            os.close();
        }

        // -1 means the reply was not valid HTTP. Codes outside 200..299, for example 404, become a
        // ReproHttpNetworkException carrying the code plus up to 512 bytes of the error body.
        int responseCode = connection.getResponseCode();
        if(responseCode == -1) {
            throw new IOException("Received non HTTP response from http server. (no http code)");
        }
        else if(responseCode < 200 || responseCode >= 300) {
            String errorDetails = "Received HTTP Error " + responseCode + " code. ";
            String serverResponseBody = saveStreamToStringIgnoringExceptions(connection.getErrorStream());
            throw new ReproHttpNetworkException(responseCode, errorDetails+serverResponseBody);
        }

        InputStream is = connection.getInputStream();
        return streamToBinaryData(is);
    }

    /**
     * Never throws. A null stream, an empty body and a read failure each map to a fixed message,
     * so the HTTP error code is always reported.
     */
    private static String saveStreamToStringIgnoringExceptions(InputStream is)
    {
        String errorBytesDefault = "No server side error message";
        String errorBytesLibraryFailure = "Failed to read server error stream";
        String errorBytesServerFailure = "Server failed to provide an error message";

        if(is == null)
            return errorBytesDefault;

        byte [] buf = new byte[512];
        int bytesRead = 0;
        try {
            // Read at most 512 bytes of the error body
            while(bytesRead < 512) {
                // A single read may return fewer bytes than asked, so reading continues at the
                // offset until 512 bytes are filled or the stream ends. A 1000-byte error body
                // yields its first 512 bytes.
                int lengthRead = is.read(buf, bytesRead, 512-bytesRead);

                if(lengthRead == -1)
                    break; // End of input stream
                bytesRead += lengthRead;
            }

            if(bytesRead == 0)
                return errorBytesServerFailure;

            return new String(buf, 0, bytesRead, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return errorBytesLibraryFailure;
        }
    }

    /**
     * Reads the whole response body into memory in 8192-byte chunks. A null stream is an
     * IOException, and a watchdog interrupt between chunks becomes a TimeoutException.
     */
    private static BinaryData streamToBinaryData(InputStream is) throws IOException, TimeoutException {
        if (is != null) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];

            while(true) {
                int lengthRead = is.read(buf);
                if(lengthRead == -1)
                    break; // End of input stream

                if (Thread.currentThread().isInterrupted() == false) {
                    result.write(buf, 0, lengthRead);
                } else {
                    L.Trace("Network thread got interrupted P2");
                    try { is.close(); } catch (IOException ioex) { L.Error("IO-exception after timeout watchdog interrupted network thread (InputSteam.close() p2)", ioex); }
                    throw new TimeoutException("Internal watchdog timeout will cancel network thread. (reading) (Network library timeout failed!)");
                }
            }

            is.close();

            return new BinaryData(result);
        }
        throw new IOException("Received 2XX HTTP code but InputStream was null");
    }

    /**
     * An IOException subtype that keeps the HTTP status code, so callers can tell HTTP errors
     * apart from other IO failures.
     */
    public static class ReproHttpNetworkException extends IOException {
        int httpCode;
        public ReproHttpNetworkException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }
        public int getHttpCode() {
            return httpCode;
        }
    }

    private static HttpURLConnection createConnectionFromRequest(HttpNetworkRequest request, int timeout) throws IOException, ClassCastException {
        URL javaUrl = new URL(request.getRequestUrl().toString());
        HttpURLConnection connection = null;
        // A proxy set in Environment applies to every connection opened here.
        if(Environment.proxy == null) {
            // The cast throws ClassCastException if the URL yields a non-HTTP connection.
            // networkResponseFailure has a separate branch for that case.
            connection = (HttpURLConnection) javaUrl.openConnection(); //NOT using a proxy.
        }
        else {
            connection = (HttpURLConnection) javaUrl.openConnection(Environment.proxy); //Using a proxy.
        }

        connection.setRequestMethod(request.getRequestMethod().toString());

        // Output is enabled only when there is a body. trafficHandler relies on this flag before
        // writing.
        connection.setDoOutput(request.hasRequestBody());
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        for(Map.Entry<String,String> entry : request.getHeaders().entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        // HTTPS connections get the SSLSocketFactory created here. If it cannot be created the
        // request fails with an IOException instead of going ahead with the default factory.
        if(connection instanceof HttpsURLConnection) { // Use the SDK's own socket factory for HTTPS
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.create();
            if(sslSocketFactory == null) { // Error creating SSL-Factory
                throw new IOException("Failed to set custom SSLSocketFactory. Request URL was: "+javaUrl);
            }
            ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
        }

        return connection;
    }

    static class ActorNetworkDefaultDelegate implements ActorNetworkDelegateInterface {

        @Override
        public int timeoutForNetworkConnection() {
            // Connect and read timeout, in milliseconds.
            return 15000;
        }

        // Second level watchdog timeout addition.
        @Override
        public long secondLevelWatchdogTimeoutAdditionToNormalTimeout() {
            // Added to the connection timeout to get the watchdog delay.
            return 5000;
        }

        @Override
        public int maxSimultaneousNetworkConnections() {
            // Maximum number of requests run at once; requests beyond this wait in the queue.
            return 4;
        }
    }
}
