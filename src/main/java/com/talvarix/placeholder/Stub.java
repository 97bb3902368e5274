/*
 * Placeholder class whose constructor ignores its argument and keeps no state.
 */
package com.talvarix.placeholder;

public class Stub {

    public Stub(String foo) {
    }
}
