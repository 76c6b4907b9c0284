/*
 * Stand-in for the Play Games sample's Cocos2d-x base activity. Play Games sign-in is not part of
 * this build: a sign-in attempt answers "not signed in" through onSignInFailed.
 */
package com.google.example.games.basegameutils;

import android.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class BaseGameCocos2dxActivity extends Cocos2dxActivity {
    private static final String TAG = "BaseGameCocos2dxActivity";
    private GoogleApiClient mClient;
    private GameHelper.SignInFailureReason mSignInFailureReason;
    private boolean mDebugLog;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public GoogleApiClient getApiClient() {
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(this).build();
        }
        return mClient;
    }

    /**
     * Always false here, since sign-in never succeeds.
     */
    public boolean isSignedIn() {
        return false;
    }

    /**
     * Fails at once with SIGN_IN_REQUIRED and calls onSignInFailed, whereas the sample's helper
     * would start the Play Games sign-in flow.
     */
    public void beginUserInitiatedSignIn() {
        if (mDebugLog) {
            Log.d(TAG, "beginUserInitiatedSignIn: no sign-in service");
        }
        mSignInFailureReason = new GameHelper.SignInFailureReason(ConnectionResult.SIGN_IN_REQUIRED);
        onSignInFailed();
    }

    public void signOut() {
        mSignInFailureReason = null;
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public String getInvitationId() {
        return null;
    }

    public void reconnectClient() {
        getApiClient().disconnect();
        getApiClient().connect();
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    public GameHelper.SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }
}
