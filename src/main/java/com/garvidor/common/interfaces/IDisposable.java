package com.garvidor.common.interfaces;

/**
 * A component that holds subscriptions and releases them on dispose().
 */
public interface IDisposable {
    void dispose();
}
