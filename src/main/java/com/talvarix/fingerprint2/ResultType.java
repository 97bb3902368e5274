/*
 * Chooses the session call in finishWithResult: ERROR fails and CANCEL succeeds.
 */
package com.talvarix.fingerprint2;

enum ResultType {
    ERROR,
    CANCEL
}
