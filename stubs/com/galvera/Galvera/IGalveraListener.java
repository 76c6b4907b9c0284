/* Stand-in for the Galvera video SDK's listener. */
package com.galvera.Galvera;

public interface IGalveraListener {
    void onGalveraShown();

    void onGalveraHidden();

    void onGalveraReadyForRecording(int enabled);

    void onGalveraRecordingStarted();

    void onGalveraRecordingStopped();

    void onGalveraFaceCamSessionStarted();

    void onGalveraFaceCamRecordingPermission(int granted);

    void onGalveraFaceCamSessionStopped();

    void onGalveraUploadDidStart(int videoId);

    void onGalveraUploadDidProgress(int videoId, double progress);

    void onGalveraUploadDidComplete(int videoId);

    void onGalveraThumbnailReadyAtTextureId(int textureId, int portraitMode);

    void onGalveraAccountDidChange();
}
