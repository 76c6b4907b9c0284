/*
 * Turns files waiting in the upload-pending directory into HTTP uploads, one at a time, and
 * rebuilds crashed sessions into new upload files for that directory. uploadAllPendingFiles lists
 * the directory oldest first into pendingFilesToUpload. cycleUploadLoop then takes the head, drops
 * it if the queue is too long, the file too large, unreadable or unroutable, and otherwise sends
 * one request. The callbacks match the answer to waitingOnNetworkResponsePromise, clear
 * networkUploadInProgress and call cycleUploadLoop again. Session recovery merges a directory's
 * metadata, context and event files into one "recovered_session_" file, which the same loop later
 * sends to the chunks endpoint. All disk and parsing work goes through the delegate.
 */
package io.repro.android.actor;

import android.app.Application;
import android.net.Uri;

import io.repro.android.DataCompression;
import io.repro.android.L;
import io.repro.android.ReproException;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.DateUtil;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestJsonPost;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model represents the Actor which is responsible for uploading event files to Repro's servers.
 * Communication with the actor should always be done over the actor interface.
 */
public class ActorFileUploader extends AbstractActor implements ActorFileUploaderInterface {

    /**
     * The delegate interface for the File Uploader.
     */
    public interface ActorFileUploaderDelegateInterface {
        /**
         * All disk access and file parsing goes through these methods, so a replacement delegate
         * can change storage without touching the upload loop; the default delegate below reports
         * read failures by returning null.
         */
        boolean remove(File file);
        boolean fileExistAt(File file);
        boolean saveFullyRecoveredSessionAsUploadPending(JSONObject recoveryMetadataJson, File recoveryDir, boolean useCompression);
        EventProtocol readEventFromFile(File file);
        JSONObject readContextFile(File file);
        List<File> listOfEventFilesIn(File dir);
        List<File> orderedListOfFilesIn(File dir);
        long fileSizeForFileAt(File file);
        long maxPendingFilesToUpload();
        /**
         * Implementations may either throw or return null; recoverMetadata treats both outcomes
         * the same way, as a session that can't be recovered.
         */
        RecoveryMetadata readMetadataFile(File file) throws ReproException;
        InputStream openFileAsInputStream(File file);
    }

    /**
     * Encapsulates all core operations that the uploader can perform.
     */
    static class ActorFileUploaderDefaultDelegate implements ActorFileUploaderDelegateInterface {
        @Override
        public boolean remove(File file) {
            return FileSystem.remove(file);
        }

        @Override
        public boolean fileExistAt(File file) {
            return FileSystem.fileExists(file);
        }

        @Override
        public long fileSizeForFileAt(File file) {
            return FileSystem.fileSize(file);
        }

        @Override
        public boolean saveFullyRecoveredSessionAsUploadPending(JSONObject recoveryJson, File uploadPendingDir, boolean useCompression) {
            // Without the directory there is nowhere to write, so the whole save reports failure
            // and recoverSession gives up on that session.
            if (!FileSystem.mkdir(uploadPendingDir)) {
                L.Error("Failed to create upload pending directory after recovering session");
                return false;
            }

            // The millisecond timestamp keeps names of sessions recovered in the same run apart,
            // and the "recovered_session_" prefix is what routes the file to the chunks endpoint
            // when it is uploaded later.
            String dateString = DateUtil.toyyyyMMddHHmmssSSSString(new Date());
            String baseName = String.format("recovered_session_%s.json", dateString);

            if (useCompression) {
                // Attempts to compress and write.
                // If it fails it will retry again without compression.
                File compressedFile = new File(uploadPendingDir, baseName + ".deflate");
                // The ".deflate" suffix is what later makes generateUploadRequestForFile add the
                // compression query parameter and the Content-Encoding header.
                try {
                    BinaryData json = new BinaryData(recoveryJson);
                    DataCompression.deflate(json, compressedFile);
                } catch (IOException e) {
                    L.Warn("Failed to compress the session recovery file. Will retry without compression.", e);
                    // The retry passes false, and the uncompressed branch never recurses, so there
                    // is at most one extra attempt.
                    return saveFullyRecoveredSessionAsUploadPending(recoveryJson, uploadPendingDir, false);
                }
            } else {
                // Plain JSON files keep the ".json" name and are posted without any compression
                // header.
                File file = new File(uploadPendingDir, baseName);
                try {
                    JsonUtil.writeJsonObjectToFile(recoveryJson, file);
                } catch (IOException e) {
                    L.Error("Failed to create recovered session upload file", e);
                    return false;
                }
            }

            // Both branches end here, so true means exactly one of the two files was written.
            L.Trace("Saved recovered session as: '%s'", baseName);
            return true;
        }

        @Override
        public EventProtocol readEventFromFile(File file) {
            try {
                JSONObject json = JsonUtil.readJsonObjectFromFile(file);
                // Only a ReproException is turned into null, and a null result makes
                // recoverEventDataInOrderFrom skip that event.
                return Event.decodeFromJsonObject(json);
            } catch (ReproException e) {
                L.Error("Failed to read event data from file", e);
                return null;
            }
        }

        @Override
        public RecoveryMetadata readMetadataFile(File file) {
            try {
                JSONObject json = JsonUtil.readJsonObjectFromFile(file);
                return new RecoveryMetadata(json);
            } catch (ReproException e) {
                L.Error("Failed to read recover metadata data from file", e);
                return null;
            }
        }

        @Override
        public JSONObject readContextFile(File file) {
            try {
                JSONObject json = JsonUtil.readJsonObjectFromFile(file);

                // A context without a session id is treated as unusable.
                if (!json.has("session_id")) {
                    L.Error("Failed to unarchive session context file. No 'session_id' found in json data.");
                    return null;
                }

                return json;
            } catch (ReproException e) {
                L.Error("Failed to read session context data from file", e);
                return null;
            }
        }

        @Override
        public List<File> orderedListOfFilesIn(File dir) {
            // Returns null both for a missing directory and for an empty one;
            // uploadAllPendingFiles treats null and empty the same way.
            if (FileSystem.directoryExists(dir)) {
                List<File> files = FileSystem.listFilesIn(dir);
                if (files == null || files.isEmpty()) {
                    return null;
                }

                // Files are ordered so that the uploads happen in order of creation date.
                files = FileSystem.orderFilesByCreationDate(files, FileSystem.OrderMethod.Ascending);
                return files;
            }

            return  null;
        }

        @Override
        public List<File> listOfEventFilesIn(File dir) {
            // Never returns null; a failed listing yields an empty list, which recoverSession
            // reports as "no events".
            List<File> events = new ArrayList<>();

            // For recovered session files it's important to not include the metadata or context files.
            List<File> files = FileSystem.listFilesIn(dir);
            if (files != null) {
                for (File file : files) {
                    // Only names starting with "event_" count, so other files in the binding
                    // directory are never decoded as events.
                    if (file.getName().startsWith("event_")) {
                        events.add(file);
                    }
                }
            }

            return events;
        }

        @Override
        public InputStream openFileAsInputStream(File file)
        {
            try {
                // A missing file gives null, which makes cycleUploadLoop delete the entry and move
                // on.
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public long maxPendingFilesToUpload() {
            // Used in cycleUploadLoop as an exclusive bound on how many files may wait behind the
            // one being taken.
            return 20;
        }
    }

    /**
     * Must be set through debut before any method that touches files runs, because every file
     * operation dereferences it.
     */
    private ActorFileUploaderDelegateInterface delegate;
    /**
     * Needed to locate the upload-pending directory; the entry points log and stop while it is
     * null.
     */
    private Application application;
    /**
     * Null means unconfigured: cycleUploadLoop then stops instead of uploading, and cantContinue
     * can't report a session token.
     */
    private Configuration.UploaderConfiguration configuration;

    /**
     * Queue of files still to try this round, oldest first; the head is removed as soon as it is
     * taken, so a file that fails softly stays on disk but waits for the next
     * uploadAllPendingFiles.
     */
    private List<File> pendingFilesToUpload;
    /**
     * Guards against two overlapping loops; it is set right before a request goes out and cleared
     * only by a callback that passed validateNetworkCall.
     */
    private boolean networkUploadInProgress;
    /**
     * Identifies the one request whose answer is still wanted; callbacks from any other promise
     * are ignored.
     */
    private Promise<BinaryData> waitingOnNetworkResponsePromise;

    /* *********************************************************************************************
     * Builder
     * ********************************************************************************************/

    /**
     * Sets the delegate used for all file operations.
     * @param delegate the delegate to use
     */
    @Override
    public void debut(final ActorFileUploaderDelegateInterface delegate) {
        this.delegate = delegate;
    }

    /* *********************************************************************************************
     * External Interface (Vital)
     * ********************************************************************************************/


    /**
     * (see {@link ActorFileUploaderInterface })
     */
    @Override
    public void injectApplication(Application application) {
        // Without it neither uploads nor recoveries can find their directories.
        this.application = application;
    }

    /**
     * Removes all configuration from the Actor.
     * NOTE: this does NOT mean that all uploads the actor sent out will be cancelled! When unconfigured
     * it will just silently ignore some actions or respond to them with errors.
     */
    @Override
    public void unconfigure() {
        configuration = null;
    }

    /**
     * (see {@link ActorFileUploaderInterface })
     */
    @Override
    public void reconfigureWith(final Configuration.UploaderConfiguration config) {
        // The new configuration is stored before the upload starts, so the first request already
        // carries the new API token.
        configuration = config;

        // A re-configuration is a great time to try and upload all pending files.
        uploadAllPendingFiles();
    }

    /**
     * (see {@link ActorFileUploaderInterface })
     */
    @Override
    public void trySessionRecoveryForDirectories(final List<File> directories) {
        // The directory list must not be null; an empty list just returns.
        if (application == null) {
            L.Error("Never received application object. Can't recover sessions.");
            return;
        }

        if (directories.isEmpty()) {
            L.Trace("No sessions pending recovery found");
            return;
        }

        L.Trace("Found '%d' sessions to recover", directories.size());

        for (File bindingDir : directories) {
            L.Trace("Will try to recover: '%s'", bindingDir.getName());
            recoverSession(bindingDir);

            // At the end of the operation we want to make sure we remove session binding directories.
            // Even if errors happened we don't want to try this again.
            delegate.remove(bindingDir);
        }
    }

    /**
     * (see {@link ActorFileUploaderInterface })
     */
    @Override
    public void resetAllPendingUploadsAndGiveUp() {
        L.Trace("File uploader will stop immediately");

        // Unconfiguring makes any further upload attempts only notify the System Monitor that the uploader has finished.
        unconfigure();
        // A request already in flight is not cancelled; if its success arrives later the file is
        // still deleted, and the following cycleUploadLoop stops at the missing configuration.
        pendingFilesToUpload = null;
    }

    /**
     * (see {@link ActorFileUploaderInterface })
     */
    @Override
    public void uploadAllPendingFiles() {
        if (application == null) {
            L.Error("Can't upload any files. Application object never received.");

            // Without the application object the pending directory can't be found.
            cantContinue();
            return;
        }

        // Collects the files that are waiting for upload.
        List<File> files = delegate.orderedListOfFilesIn(Static.directoryUploadPending(application));
        // Both outcomes end the round right away and report it through cantContinue.
        if (files == null || files.isEmpty()) {
            L.Trace("Nothing to upload");

            // Make sure to notify the system monitor that we are done.
            cantContinue();
            return;
        }

        // Builds a comma-separated list of names only for the trace message.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (File file : files) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(file.getName());
            first = false;
        }
        L.Trace("Will upload: " + builder);

        // The list is replaced rather than merged, and a file whose upload is in flight is still
        // on disk, so it can appear here again; the success handler removes it from this new list
        // for that reason.
        pendingFilesToUpload = files;

        // If an upload is running, its callback continues the loop over the new list, so a second
        // loop is never started.
        if (!networkUploadInProgress) {
            cycleUploadLoop();
        }
    }

    /* *********************************************************************************************
     * Helpers to uploading files
     * ********************************************************************************************/

    private void cantContinue() {
        // The finished notice is sent only when both a configuration and a session token exist;
        // otherwise the round ends silently.
        if (configuration != null && configuration.getSessionToken() != null) {
            SessionToken token = configuration.getSessionToken();
            L.Trace("File Uploader Finished Uploading for session: %s", token);
            Stage.stage().systemMonitor().fileUploaderFinishedUploadingForSession(token);
        } else {
            L.Trace("Can't notify system monitor because file uploader has no configuration");
        }
    }

    private void cycleUploadLoop() {
        // Reaching this point with an upload running would mean two requests sharing one promise
        // slot, so it returns without doing anything.
        if (networkUploadInProgress) {
            L.Assert("cycleUploadLoop should not be called while a file uploader network upload is in progress.");
            return;
        }

        // Decides if there is any file to upload
        if (configuration == null) {
            L.Trace("Won't upload. File Uploader not configured");

            cantContinue();
            return;
        }

        if (pendingFilesToUpload == null || pendingFilesToUpload.isEmpty()) {
            L.Trace("Everything uploaded, file uploader stopping");

            cantContinue();
            return;
        }

        // Takes the next file and starts a new single upload.
        File file = pendingFilesToUpload.get(0);
        // The file leaves the queue before any checks, so every branch below either deletes it or
        // leaves it on disk for a later round.
        pendingFilesToUpload.remove(0);

        // When too many other files are still pending, this file is given up on and deleted.
        final long keepFewerFilesThanThis = delegate.maxPendingFilesToUpload();
        // Counts are taken after the head is removed; with 25 listed files and a limit of 20,
        // files 1 to 5 leave 24, 23, 22, 21 and 20 behind and are deleted, then file 6 leaves 19
        // and is uploaded, so the newest 20 survive.
        if (pendingFilesToUpload.size() >= keepFewerFilesThanThis) {
            L.Trace("Upload failed for file: '%s' (too much other files pending upload)", file.getName());
            // It's important that we still continue the loop.
            delegate.remove(file);
            cycleUploadLoop();
            return;
        }

        // Files over 1MB are never uploaded and get deleted.
        long fileSize = delegate.fileSizeForFileAt(file);
        // The limit is 1048576 bytes: a file of exactly 1048576 bytes is sent, one of 1048577
        // bytes is deleted.
        if (fileSize > 1048576L) {
            L.Trace("Upload failed for file: '%s' (over 1MB, too big)", file.getName());
            // It's important that we still continue the loop.
            delegate.remove(file);
            cycleUploadLoop();
            return;
        }

        // An unreadable file can never succeed, so it is deleted just like an oversized one.
        InputStream payloadStream = delegate.openFileAsInputStream(file);
        if (payloadStream == null) {
            L.Error("Failed to open input stream for file pending for upload. Will delete");
            delegate.remove(file);
            cycleUploadLoop();
            return;
        }

        L.Trace("Will upload file: '%s'", file.getName());

        // Null means the file name matched none of the known prefixes.
        HttpNetworkRequest request = generateUploadRequestForFile(file, payloadStream);
        if (request == null) {
            // No endpoint fits this file, so it is deleted and the loop continues.
            delegate.remove(file);
            cycleUploadLoop();
            return;
        }

        // The file is passed as a passthrough value so the callbacks know which file the response belongs to.
        waitingOnNetworkResponsePromise = makePromise(new PromiseHandler<BinaryData>() {
            @Override
            public void onSuccess(CallbackIdentifier callbackIdentifier, BinaryData response) {
                receivedNetworkResponseFor(callbackIdentifier, callbackIdentifier.getPassthroughObject(), response);
            }

            @Override
            public void onFailure(CallbackIdentifier callbackIdentifier, Throwable error) {
                receivedNetworkErrorFor(callbackIdentifier, callbackIdentifier.getPassthroughObject(), error);
            }

        }).setPassthroughObject(file);

        // Starts a network task to do this upload
        networkUploadInProgress = true;
        // The flag is set before the request is handed off, and only a validated callback clears
        // it.
        Stage.stage().network().request(request, ActorNetwork.NetworkPriority.NORMAL, waitingOnNetworkResponsePromise);
    }

    private void receivedNetworkResponseFor(CallbackIdentifier callbackID, Object passthroughObject, BinaryData data) {
        // A stale or foreign callback returns before touching the flag, so the current upload is
        // still treated as running.
        if (!validateNetworkCall(callbackID, passthroughObject)) {
            return;
        }
        File file = (File) passthroughObject;

        networkUploadInProgress = false;

        L.Debug("Successfully uploaded file: '%s' (will delete)", file.getName());

        // A successful upload deletes the file from disk; it was already taken off the queue when
        // the request was built.
        delegate.remove(file);

        // Uploaded files don't have to be tried again.
        if (pendingFilesToUpload != null) {
            // Covers the case where uploadAllPendingFiles refreshed the queue during the upload
            // and listed this file again.
            pendingFilesToUpload.remove(file);
        }

        cycleUploadLoop();
    }

    private void receivedNetworkErrorFor(CallbackIdentifier callbackID, Object passthroughObject, Throwable error) {
        if (!validateNetworkCall(callbackID, passthroughObject)) {
            return;
        }
        File file = (File) passthroughObject;

        networkUploadInProgress = false;

        // A failure that carries no HTTP code keeps the file on disk so a later round can retry
        // it.
        if (!(error instanceof ActorNetwork.ReproHttpNetworkException)) {
            L.Error("Received non network error from network actor", error);
        } else {
            ActorNetwork.ReproHttpNetworkException networkException = (ActorNetwork.ReproHttpNetworkException) error;

            int code = networkException.getHttpCode();
            // Code 0 marks a failure without an HTTP response, such as a connection problem, and
            // the file is kept.
            if (code == 0) {
                L.Warn("File uploader received non-http network error", error);
            } else {
                L.Warn("File uploader received http error (code: " + code + ")", error);

                // A 4XX code (except 429) indicates the file itself is wrong,
                // so it will never succeed and is deleted.
                if (code >= 400 && code < 500 && code != 429) {
                    L.Trace("HTTP 4XX indicates wrong format or similar. Will delete: '%s'", file);
                    delegate.remove(file);

                    // Deleted files don't have to be tried again.
                    if (pendingFilesToUpload != null) {
                        pendingFilesToUpload.remove(file);
                    }
                }
            }
        }

        // The loop goes on after every validated error, so one failure never stops the remaining
        // files.
        cycleUploadLoop();
    }

    private boolean validateNetworkCall(CallbackIdentifier callbackID, Object passthroughObject) {
        // We just make sure that we were indeed waiting for this and didn't silently stop waiting.
        if (waitingOnNetworkResponsePromise == null) {
            L.Trace("Received out of sync network callback. Was not waiting anymore. Probably the session just ended");
            return false;
        }
        if (!waitingOnNetworkResponsePromise.isIdentifiedBy(callbackID)) {
            L.Trace("Received out of sync network callback. Was waiting on different callback. Will ignore.");
            return false;
        }
        // The passthrough object is cast to File right after this check, so any other type is
        // rejected here.
        if (!(passthroughObject instanceof File)) {
            L.Trace("Received out of sync network callback. 'file' was of an unexpected type.");
            return false;
        }
        // Clearing the promise makes a repeated callback for the same request fail the first
        // check.
        waitingOnNetworkResponsePromise = null;
        return true;
    }

    private HttpNetworkRequest generateUploadRequestForFile(File file, InputStream payload) {
        String filename = file.getName();

        // If a compressed file we also need to add that extra header.
        boolean isCompressedFile = filename.endsWith(".deflate");

        // Figures out what endpoint it would have gone to.
        Uri endpoint;

        // The prefixes match the names the rest of the system writes, such as the
        // "recovered_session_" name that saveFullyRecoveredSessionAsUploadPending produces.
        if (filename.startsWith("log_")) {
            endpoint = Static.endpoint_logs();
        } else if (filename.startsWith("recovered_session_")) {
            endpoint = Static.endpoint_chunks();
        } else if (filename.startsWith("crash_report_")) {
            endpoint = Static.endpoint_crashReports();
        } else {
            // Returning null makes cycleUploadLoop delete the file, so unknown names never build
            // up in the directory.
            L.Assert("Failed to generate upload request for file: %s (will delete)", filename);
            return null;
        }

        // Compression is signalled twice, once as a query parameter and once as the
        // Content-Encoding header below.
        if (isCompressedFile) {
            Uri.Builder builder = endpoint.buildUpon();
            builder.appendQueryParameter("compression-method", "deflate");
            endpoint = builder.build();
        }

        HttpNetworkRequest request = new HttpNetworkRequestJsonPost(endpoint, payload);
        // Configuration can't be null here because cycleUploadLoop returns before this call when
        // it is missing.
        request.appendHeaderPair("X-Repro-SDK-Token", configuration.getApiToken());

        if (isCompressedFile) {
            request.appendHeaderPair("Content-Encoding", "deflate");
        }

        return request;
    }

    /* *********************************************************************************************
     * Recovery logic
     * ********************************************************************************************/

    private void recoverSession(File sessionDir) {
        // Picks through all the data it needs and assembles a recovered session when possible.
        RecoveryMetadata metadata = recoverMetadata(sessionDir);
        // Both reads run before the null check, and each deletes its file, so a session missing
        // one file still loses the other.
        JSONObject context = recoverContext(sessionDir);

        // Without both the context and the metadata the session can't be recovered.
        if (metadata == null || context == null) {
            return;
        }

        // Collects all events that have to be recovered, ordered by time stamp.
        List<EventProtocol> events = recoverEventDataInOrderFrom(sessionDir);
        // A session without any decodable event produces no upload file.
        if (events.isEmpty()) {
            L.Trace("No events found that need to be uploaded at: '%s'", sessionDir.getName());
            return;
        }

        // Packs everything into a single json object for upload.
        JSONObject singleObjectRecoveryUploadBuffer = new JSONObject();
        try {
            // The upload body has three keys: "schema_version" set to 1, "events" holding the
            // offset-adjusted array, and "context" holding the session's context object.
            singleObjectRecoveryUploadBuffer.put("schema_version", 1);
            singleObjectRecoveryUploadBuffer.put("events", fixEventTimestampOffsets(events, metadata.getServerClockOffset()));
            singleObjectRecoveryUploadBuffer.put("context", context);
        } catch (JSONException e) {
            L.Error("Failed to load a recovery json: '%s'", sessionDir);
            return;
        }

        File uploadPendingDir = Static.directoryUploadPending(application);
        // The metadata decides whether the recovered chunk is written deflated.
        if (!delegate.saveFullyRecoveredSessionAsUploadPending(singleObjectRecoveryUploadBuffer, uploadPendingDir, metadata.shouldCompressRecoveredChunk())) {
            L.Error("Failed so save recovered session. Will delete recovery data.");
            return;
        }

        L.Debug("Session recovered with '%d' events", events.size());
    }

    private RecoveryMetadata recoverMetadata(File bindingDir) {
        // A missing metadata file means the session has nothing to recover, so it returns null
        // without reading.
        File metadataFile = new File(bindingDir, Static.fileName_RecoveryMetadata());
        if (!delegate.fileExistAt(metadataFile)) {
            L.Trace("Recovery metadata file does not exist. Treated as completed upload. Will ignore.");
            return null;
        }

        try {
            RecoveryMetadata metadata = delegate.readMetadataFile(metadataFile);

            // The finally block below still runs after this return, so the file is removed in
            // every case.
            return metadata;
        } catch (ReproException e) {
            return null;
        } finally {
            // The metadata file is removed whether reading it worked or not.
            delegate.remove(metadataFile);
        }
    }

    private JSONObject recoverContext(File bindingDir) {
        // The variable holds the context file, not the metadata file.
        File metadataFile = new File(bindingDir, Static.fileName_RecoveryContext());
        if (!delegate.fileExistAt(metadataFile)) {
            L.Trace("Recovery context file does not exist. Treated as completed upload. Will ignore.");
            return null;
        }

        // Null comes back when the JSON can't be read or has no "session_id".
        JSONObject contextData = delegate.readContextFile(metadataFile);

        // The context file is removed whether reading it worked or not.
        delegate.remove(metadataFile);

        return contextData;
    }

    private JSONArray fixEventTimestampOffsets(List<EventProtocol> events, long timeOffset) throws JSONException {
        // The builder only collects one log line per event; the size argument just sets its
        // starting capacity.
        final StringBuilder buffer = new StringBuilder(events.size());
        final JSONArray returnData = new JSONArray();

        int eventNum = 0;
        for (EventProtocol event : events) {
            // Embeds the server clock offset into each event's time stamp.
            JSONObject packedData = event.archivableFormatWithTimeStampOffset(timeOffset);
            returnData.put(packedData);
            eventNum++;

            // NOTE: the padding window is just to make the log look nicer.
            int paddingWindow = events.size() >= 10 && eventNum < 10 ? 1 : 0;

            // With 12 events, event 3 is written as "Event  #3" and event 10 as "Event #10", so
            // the numbers line up; with 9 or fewer events there is no padding.
            String paddingString = paddingWindow > 0 ? " " : "";

            // Missing keys show up as "ERROR" only in the log, never in the returned array.
            String timeStr = packedData.optString("tracked_at", "ERROR");
            String nameStr = packedData.optString("name", "ERROR");
            buffer.append(String.format(Locale.US, "\n  Event %s#%d: %s: '%s'", paddingString, eventNum, timeStr, nameStr));
        }

        // After the loop eventNum equals events.size(), since every event is packed.
        L.Info("Preparing single file chunk for upload containing %d events: %s", eventNum, buffer);

        return returnData;
    }

    private List<EventProtocol> recoverEventDataInOrderFrom(File bindingDir) {
        // At the beginning of this step we might have a random orders of events.
        List<File> unorderedEventFiles = delegate.listOfEventFilesIn(bindingDir);

        List<EventProtocol> recoveredEvents = new ArrayList<>();

        for (File file : unorderedEventFiles) {
            // Failed files are skipped, so a session is still recovered from whichever events
            // could be decoded.
            EventProtocol event = delegate.readEventFromFile(file);
            if (event == null) {
                L.Error("Failed to recover one event. Failed file: '%s'", file.getName());

                // Try to recover the other events we can load.
                continue;
            }

            recoveredEvents.add(event);
        }

        // At the end of this step everything will be ordered by date.
        Collections.sort(recoveredEvents, new Comparator<EventProtocol>() {
            @Override
            public int compare(EventProtocol o1, EventProtocol o2) {
                // Collections.sort is stable, so events with equal time stamps keep the order in
                // which the files were listed.
                return o1.getTimeStamp().compareTo(o2.getTimeStamp());
            }
        });

        return recoveredEvents;
    }
}
