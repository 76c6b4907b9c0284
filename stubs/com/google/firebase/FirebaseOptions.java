/* Stand-in for Firebase's options: the keys an app is set up with. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String mApiKey;
    private final String mApplicationId;
    private final String mGcmSenderId;

    private FirebaseOptions(Builder builder) {
        mApiKey = builder.mApiKey;
        mApplicationId = builder.mApplicationId;
        mGcmSenderId = builder.mGcmSenderId;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public static final class Builder {
        String mApiKey;
        String mApplicationId;
        String mGcmSenderId;

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            if (mApplicationId == null || mApplicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
