/*
 * Declares one no-argument callback, resetRequested(), which returns nothing.
 */
package com.garvidor.library.service;

public interface ServiceResetRequestListener {
    void resetRequested();
}
