/* Stand-in for the Play Games sample helper: only the failure reason that the app reads. */
package com.google.example.games.basegameutils;

public class GameHelper {
    public static class SignInFailureReason {
        final int mServiceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            mServiceErrorCode = serviceErrorCode;
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode + ")";
        }
    }
}
