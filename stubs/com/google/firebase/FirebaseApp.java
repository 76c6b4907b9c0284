/* Stand-in for Firebase's app registry: the default app, set up once per process. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> sApps = new ArrayList<FirebaseApp>();

    private final Context mContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, FirebaseOptions options) {
        mContext = context;
        mOptions = options;
    }

    /**
     * The list never holds more than the default app, whereas Firebase also allows named apps.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(sApps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!sApps.isEmpty()) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        sApps.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sApps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sApps.get(0);
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
