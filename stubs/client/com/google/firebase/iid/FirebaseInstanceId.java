// Stand-in for Firebase's FirebaseInstanceId, a push service that can't be had here. The token is
// made on the device and kept; making it needs a network, as fetching it from the service does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity.getActiveNetworkInfo() == null) {
                return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
            }
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        final String result = token;
        return Tasks.forResult((InstanceIdResult) () -> result);
    }
}
