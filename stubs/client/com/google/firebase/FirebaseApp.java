// Stand-in for Firebase's FirebaseApp, a push and sign-in service that can't be had here. Its
// options come from the app's resources, as the real one's do.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context) {
        this.context = context;
        int projectId = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
        options = new FirebaseOptions(context.getString(projectId));
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
