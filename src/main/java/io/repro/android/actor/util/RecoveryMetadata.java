/*
 * Holds what is needed to resend a recovered chunk, namely the server clock offset and whether to
 * compress it. It converts these to and from a versioned JSON object. Reading accepts any format
 * version from 1000 up and fills only the fields that version has, while writing always produces
 * version 1001.
 */
package io.repro.android.actor.util;

import io.repro.android.ReproException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryMetadata {

    private long serverClockOffset;
    private boolean shouldCompressRecoveredChunk;
    private static final int ENCODE_VERSION = 1001;

    public RecoveryMetadata(JSONObject recoveryMetadataJson) throws ReproException {
        // Default values, kept for fields not present in older format versions.
        serverClockOffset = 0;
        shouldCompressRecoveredChunk = false;

        try {
            // A missing or mistyped key, including a field the stated version should have,
            // surfaces as JSONException and is rethrown below as ReproException.
            int encodedFormatVersion = recoveryMetadataJson.getInt("_encode_version");
            if (encodedFormatVersion < 1000) {
                throw new ReproException(String.format(Locale.US,
                        "Can't recover recovery metadata from disk JSON. Unsupported metadata file format version: %d",
                        encodedFormatVersion));
            }

            // Read the fields that exist in the encoded format version.
            if (encodedFormatVersion >= 1000) {
                serverClockOffset = recoveryMetadataJson.getLong("serverClockOffset");
            }
            // Example: a version-1000 object reads only serverClockOffset and keeps compression
            // false; version 1001 or later must also hold shouldCompressRecoveredChunk.
            if (encodedFormatVersion >= 1001) {
                shouldCompressRecoveredChunk = recoveryMetadataJson.getBoolean("shouldCompressRecoveredChunk");
            }
        } catch (JSONException ex) {
            throw new ReproException(
                    "Can't recover recovery metadata from disk JSON. JSON read failed. " + ex.toString());
        }
    }

    /**
     * Starts from the same defaults as the parsing constructor does.
     */
    public RecoveryMetadata() {
        shouldCompressRecoveredChunk = false;
        serverClockOffset = 0L;
    }

    public void setServerClockOffset(long serverClockOffset) {
        this.serverClockOffset = serverClockOffset;
    }

    public long getServerClockOffset() {
        return this.serverClockOffset;
    }

    public boolean shouldCompressRecoveredChunk() {
        return this.shouldCompressRecoveredChunk;
    }

    public void setShouldUseCompression(boolean compress) {
        this.shouldCompressRecoveredChunk = compress;
    }


    public JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException {
        JSONObject json = new JSONObject();
        // current serialization version
        json.put("_encode_version", ENCODE_VERSION);
        // version 1000
        json.put("serverClockOffset", serverClockOffset);
        // version 1001
        json.put("shouldCompressRecoveredChunk", shouldCompressRecoveredChunk);
        return json;
    }

    @Override
    public String toString() {
        // The offset is shown in seconds, for example 1500 prints as 1.500.
        return String.format(Locale.US,
                "RecoveryMetadata: offset: %.3f, compression: %b",
                (float)serverClockOffset * 0.001f, shouldCompressRecoveredChunk);
    }
}
