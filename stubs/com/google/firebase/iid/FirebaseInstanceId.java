/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId). The real one
 * obtains a push token from Google's servers; this one makes a random token once per process and
 * answers it through a completed Task (the Task API is the real play-services-tasks).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }
}
