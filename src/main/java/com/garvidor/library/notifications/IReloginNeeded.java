/*
 * Declares one no-argument callback, relogin(), which returns nothing.
 */
package com.garvidor.library.notifications;

public interface IReloginNeeded {
    void relogin();
}
