// Stand-in for the Samsung Pass SDK (not served by any registry here): holds the enrolled
// fingers and answers an identify request, as the device would, with the status a run sets
// (nextStatus, STATUS_* below). Called members only.
package com.samsung.android.sdk.pass;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpassFingerprint {
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_USER_CANCELLED = 4;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    /** Indexes of the enrolled fingers on this device. */
    public static final List<Integer> enrolledFingers = new ArrayList<Integer>();

    /** What the sensor reports for the next identification. */
    public static int nextStatus = STATUS_AUTHENTIFICATION_SUCCESS;

    private boolean identifying;
    private int identifiedIndex = -1;
    private String dialogTitle;
    private String standbyString;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return !enrolledFingers.isEmpty();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean standby) {
        if (identifying) {
            throw new IllegalStateException("Identify request already running");
        }
        if (enrolledFingers.isEmpty()) {
            throw new IllegalStateException("No finger enrolled");
        }
        identifying = true;
        listener.onReady();
        listener.onStarted();
        int status = nextStatus;
        identifiedIndex = status == STATUS_AUTHENTIFICATION_SUCCESS ? enrolledFingers.get(0) : -1;
        identifying = false;
        listener.onFinished(status);
        listener.onCompleted();
    }

    public int getIdentifiedFingerprintIndex() {
        if (identifiedIndex < 0) {
            throw new IllegalStateException("No finger identified");
        }
        return identifiedIndex;
    }

    public void cancelIdentify() {
        identifying = false;
    }

    public void setDialogTitle(String title, int color) {
        dialogTitle = title;
    }

    public void changeStandbyString(String text) {
        standbyString = text;
    }
}
