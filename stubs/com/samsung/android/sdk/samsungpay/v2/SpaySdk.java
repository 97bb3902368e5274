/*
 * Stand-in for the Samsung Pay partner SDK (com.samsung.android.sdk.samsungpay.v2), which no
 * registry serves: the status values and keys the project's code reads. The error reasons keep the
 * values of the project's own label table.
 */
package com.samsung.android.sdk.samsungpay.v2;

public abstract class SpaySdk {
    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_NOT_READY = 1;
    public static final int SPAY_READY = 2;

    public static final String EXTRA_ERROR_REASON = "errorReason";

    public static final int ERROR_SPAY_PKG_NOT_FOUND = -351;
    public static final int ERROR_SPAY_SETUP_NOT_COMPLETED = -356;
    public static final int ERROR_SPAY_APP_NEED_TO_UPDATE = -357;

    public enum ServiceType {
        APP2APP
    }
}
